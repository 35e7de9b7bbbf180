package pelvarix;

import android.net.Uri;

/**
 * A native ad's URL and its query parameters.
 */
public class AdUrl {
    public final String url;

    public AdUrl(String url) {
        this.url = url;
    }

    public String getParameter(String name) {
        return url == null ? null : Uri.parse(url).getQueryParameter(name);
    }
}
