package pelvarix;

import android.content.Context;

/**
 * The web view of a native video ad: it shows the native video template, whose player talks to
 * the SDK through the media controller.
 */
public class NativeWebView extends AdWebView {

    public NativeWebView(Context context) {
        super(context);
    }

    public void bind(NativeAdController controller, BaseMediaController mediaController) {
        addJavascriptInterface(mediaController, "VponMediaController");
        String html = new ResourcesHelper(getContext()).getNativeVideoHtmlResource();
        loadDataWithBaseURL(HttpClient.AD_SERVER + "/", html == null ? "" : html, "text/html", "UTF-8", null);
    }
}
