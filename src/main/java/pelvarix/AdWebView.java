/*
 * A WebView subclass that shows ad content. The constructor applies a fixed set of settings and
 * makes the view fill its parent. The data-loading calls and the two-argument loadUrl pass
 * straight through to WebView. The one-argument loadUrl remembers the last URL so that a repeated
 * request gets a timestamp query parameter. getDefaultUserAgent builds a printable-ASCII user
 * agent with an SDK suffix, and runJavascript moves script evaluation onto the main thread.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;

public class AdWebView extends WebView {
    /**
     * Holds the last URL given to loadUrl(String) that differed from the one before it. It starts
     * as about:blank, so the first real load takes the plain branch. The two-argument loadUrl and
     * the loadData methods never update it.
     */
    public String currentUrl = "about:blank";
    public AdWebView(Context context) {
        super(context);
        this.configureSettings();
        this.setContentDescription("VponWebView");
        // -1 is MATCH_PARENT for both width and height, so the view fills its container.
        this.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        // A scale of 0 leaves the initial zoom to WebView's default, which depends on the wide
        // view port and overview mode set in configureSettings.
        this.setInitialScale(0);
        this.setVerticalScrollBarEnabled(false);
        // only a debuggable build lets a debugger inspect the web content
        this.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    }

    public static String getDefaultUserAgent(Context context) {
        String sUserAgent;
        try {
            // If the WebView call throws for any reason, the JVM http.agent property is used
            // instead, and that property may itself be null.
            sUserAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            sUserAgent = System.getProperty("http.agent");
        }

        StringBuilder result = new StringBuilder();
        if(sUserAgent != null) {
            int length = sUserAgent.length();

            for(int i = 0; i < length; ++i) {
                char c = sUserAgent.charAt(i);
                if(c > 31 && c < 127) {
                    result.append(c);
                } else {
                    // escape non-printable and non-ASCII characters
                    result.append(String.format("\\u%04x", new Object[]{Integer.valueOf(c)}));
                }
            }
        }

        // The suffix is appended directly after the escaped agent with no separator. When no agent
        // could be read, the result is the suffix alone.
        result.append("(Mobile; pelvarix-sdk-a-v5.3.6)");
        return result.toString();
    }



    @SuppressLint("SetJavaScriptEnabled")
    public void configureSettings() {

        // 0 is a fully transparent color, so the host layout shows through until the content
        // draws.
        this.setBackgroundColor(0);
        WebSettings settings = this.getSettings();
        if(settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportZoom(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setMixedContentMode(0);

            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            // -1 is LOAD_DEFAULT: cached resources are used according to the normal HTTP cache
            // rules.
            settings.setCacheMode(-1);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setGeolocationEnabled(true);
            settings.setAppCacheEnabled(true);
            settings.setDatabaseEnabled(true);
            // Network images start out blocked. setBlockLoadImage is the switch that turns them
            // back on, and resetView blocks them again.
            settings.setBlockNetworkImage(true);
        }
    }

    /**
     * Clears the disk and memory cache and the back/forward list, then blocks network images as
     * configureSettings does. currentUrl is left unchanged, so loading the same URL afterwards
     * still takes the timestamped branch.
     */
    public void resetView() {

        this.clearCache(true);
        this.clearHistory();
        this.setBlockLoadImage(true);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data,mimeType,encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }

    public void setBlockLoadImage(boolean enable) {
        WebSettings settings = this.getSettings();
        if(settings != null) {
            settings.setBlockNetworkImage(enable);
        }
    }

    @Override
    public void loadUrl(String url) {
        AdLog.debug("VponWebView" , "loadUrl("+url+") invoked!!");
        if(currentUrl.equals(url)) {
            // same url again: append a timestamp parameter
            Uri uri = Uri.parse(url).buildUpon().build();
            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder.appendQueryParameter("_dynamic", String.valueOf(System.currentTimeMillis()));
            String dynamicUrl = uriBuilder.toString();
            super.loadUrl(dynamicUrl);
        } else {
            super.loadUrl(url);
            currentUrl = url;
        }
    }

    public void runJavascript(final String script){
        // evaluateJavascript has to run on the UI thread, so the call is posted to the main
        // looper. This lets any thread call runJavascript, but the method returns before the
        // script has run, and the script's result is discarded.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script,null);
            }
        });


    }
}
