/*
 * Fetches a stream in the background and stores it in a CacheDataStore. doInBackground gets the
 * stream from the subclass's openStream, saves it under String.valueOf(params[0]) and closes it
 * when done. Any exception is logged and turned into false. fetchResponse lets subclasses run a
 * blocking GET through the shared HttpClient for the context's User-Agent.
 */
package pelvarix;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.ResponseBody;

/**
 * Downloads params[0] in the background into the cache under that key; onPostExecute tells
 * whether it was stored.
 */
public abstract class AbstractVponDownloadTask extends AsyncTask<Object, Void, Boolean> {

    /**
     * Held weakly so a running task does not keep the Context alive; get() may return null by the
     * time fetchResponse reads it.
     */
    public WeakReference<Context> contextRef;
    public CacheDataStore cacheDataStore;

    public AbstractVponDownloadTask(Context context, CacheDataStore cacheDataStore) {
        this.contextRef = new WeakReference<>(context);
        this.cacheDataStore = cacheDataStore;
    }

    public abstract InputStream openStream(Object... params) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException;

    public ResponseBody fetchResponse(String url) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return HttpClient.getInstance(AdWebView.getDefaultUserAgent(contextRef.get())).execute(url);
    }

    @Override
    public Boolean doInBackground(Object... params) {
        try (InputStream in = openStream(params)) {
            // params[0] is read only after openStream succeeds, and an empty params array also
            // ends in the catch and false.
            cacheDataStore.save(String.valueOf(params[0]), in);
            return true;
        } catch (Exception e) {
            AdLog.error("AbstractVponDownloadTask", e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean success) {
    }
}
