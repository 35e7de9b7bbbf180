package pelvarix;

import android.content.Context;
import android.webkit.WebView;

/**
 * Open Measurement for a web creative (banner, interstitial): a WebView session over the
 * creative's web view, whose impression the SDK reports.
 */
public class WebOmController extends AbsOmController {
    public WebView webView;

    public WebOmController(Context context, WebView webView, boolean omEnabled) {
        super(context, omEnabled);
        this.webView = webView;
    }

    @Override
    public void prepareSession() {
        if (!omEnabled || adSession != null) return;
        adSession = omHelper.createWebViewSession(webView, false);
    }

    @Override
    public void notifyLoaded() {
    }

    @Override
    public void release() {
        finishSession();
        clearObstructions();
    }
}
