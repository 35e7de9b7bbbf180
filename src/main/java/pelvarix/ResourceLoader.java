package pelvarix;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import okhttp3.ResponseBody;

public final class ResourceLoader {

    /**
     * The text of an asset, or null when it can't be read.
     */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AdLog.warn("ResourceLoader", "asset " + name + " : " + e.getMessage());
            return null;
        }
    }

    /**
     * GETs a text resource; a non-2xx answer throws.
     */
    public static String download(Context context, String url) throws IOException {
        try (ResponseBody body = HttpClient.getInstance(AdWebView.getDefaultUserAgent(context)).execute(url)) {
            return body.string();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * What an ad response is: 1 a JSON envelope, 2 a VAST document, 0 nothing (no fill), -99 no
     * response at all.
     */
    public static int getDocType(String content) {
        if (content == null) {
            return -99;
        }
        String s = content.trim();
        if (s.startsWith("{")) {
            return 1;
        }
        if (s.startsWith("<")) {
            return 2;
        }
        return 0;
    }
}
