// A stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vpon, not served), not the real library:
// what a session measures: a native ad with its verification scripts, or an HTML ad in a WebView.
package com.iab.omid.library.vpon.adsession;

import android.webkit.WebView;

import java.util.List;

public final class AdSessionContext {

    private final String description;

    private AdSessionContext(String description) {
        this.description = description;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
        return new AdSessionContext("native " + partner + " " + verificationScriptResources);
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl,
            String customReferenceData) {
        return new AdSessionContext("html " + partner);
    }

    @Override
    public String toString() {
        return description;
    }
}
