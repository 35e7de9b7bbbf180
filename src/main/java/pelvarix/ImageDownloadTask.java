/*
 * Downloads an image stream for a URL through the inherited download machinery and reports the
 * outcome to an optional listener. The URL to fetch arrives as the first parameter of openStream.
 * The url and source fields reported on success are separate and must be set through the setters
 * before the task finishes.
 */
package pelvarix;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.ResponseBody;

public class ImageDownloadTask extends AbstractVponDownloadTask {

    public interface ImageLoadListener {
        void onImageLoaded(String url, ImageSource source);

        void onImageUnavailable();

        void onDownloadFailed();
    }

    public enum ImageSource {
        ONLINE,
        LOCAL
    }

    public final ImageLoadListener callback;
    public ImageSource source;
    public String url;

    public ImageDownloadTask(Context mContext, ImageLoadListener callback, CacheDataStore cacheDataStore) {
        super(mContext, cacheDataStore);
        this.callback = callback;
    }

    public void setSource(ImageSource source) {
        this.source = source;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void onPostExecute(Boolean success) {

        // A successful download without both source and url set is reported as unavailable rather
        // than loaded. A null callback drops every outcome.
        if (success) {

            if (callback != null) {
                if (source != null && url != null) {
                    callback.onImageLoaded(url, source);
                } else {
                    callback.onImageUnavailable();
                }
            }
        } else {
            if (callback != null) callback.onDownloadFailed();
        }
    }


    @Override
    public InputStream openStream(Object... params) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        String url = (String) params[0];

        ResponseBody responseBody = fetchResponse(url);
        if (responseBody != null) {

            return responseBody.byteStream();
        } else {

            // A null body is turned into an IOException rather than returned as a null stream.
            throw new IOException("Obtained null response from image url: " + url);
        }
    }
}
