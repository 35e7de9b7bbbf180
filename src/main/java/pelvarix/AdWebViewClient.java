/*
 * Watches an ad page loading in a WebView and reports to the loader's state listener. It reports a
 * start for each non-blank page, and a finish only when the finished URL equals the banner URL
 * over https and no timeout has been reported. It reports a timeout when, three seconds after the
 * latest start, no https page has finished and no banner error has arrived, and a network error
 * when the banner URL itself fails. It also serves the bundled mraid.js when the page requests a
 * file by that name, and tells the loader MRAID is in use. The flags and the start counter are
 * shared between the page callbacks and the delayed timeout task.
 */
package pelvarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vpon.ads.VponAdRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class AdWebViewClient extends WebViewClient {

    public AdLoader adController;
    /**
     * Cleared by an https page finish or a banner-URL error; the timeout task reports only while
     * this is still true.
     */
    public boolean awaitingLoad = true;
    /**
     * Once the timeout has fired for the current load, a later finish of the banner page is no
     * longer reported.
     */
    public boolean timedOut = false;
    /**
     * Counts page starts so each timeout task can tell whether it belongs to the latest start.
     */
    public int pageStarts = 0;
    public AdLoader.StateListener stateListener;

    public AdWebViewClient(AdLoader adController) {
        this.adController = adController;
        // Read once here and used for every later callback.
        this.stateListener = adController.getStateListener();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        AdLog.log("VponWebViewClient", "onLoadResource(" + url + ")");
    }

    /**
     * Requests with a last path segment are checked for mraid.js, and any other file gets null,
     * which lets the WebView load it normally; requests without a segment get the default
     * handling.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        WebResourceResponse response = null;

        if (request.getUrl() != null
                && request.getUrl().getLastPathSegment() != null) {
            response = interceptMraid(request.getUrl().getLastPathSegment());
        } else {
            return super.shouldInterceptRequest(view, request);
        }

        return response;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // This string-based overload never intercepts; mraid.js is served only through the
        // request-based overload above.
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        AdLog.log("VponWebViewClient", "onPageFinished(" + url + ") invoked!!");
        super.onPageFinished(view, url);

        // Each of the three checks below returns before awaitingLoad is cleared, so a finish that
        // fails them leaves the timeout armed.
        if (adController.getAdData() == null) {
            AdLog.log("VponWebViewClient", "getAdData null, WebViewStateListener.onPageFinished skipped");
            return;
        }

        if (adController.getAdData().getBannerUrl() == null) {
            AdLog.log("VponWebViewClient", "getAdData().getBannerUrl() null, WebViewStateListener.onPageFinished skipped");
            return;
        }

        // For example, an http URL fails here even when it equals the banner URL.
        if (view.getUrl() == null || url == null || !url.contains("https")) {
            AdLog.log("VponWebViewClient", "url null or doesn't contains https, WebViewStateListener.onPageFinished skipped");
            return;
        }

        awaitingLoad = false;

        String bannerUrl = adController.getAdData().getBannerUrl();
        // Only the exact banner URL is reported, but any other https page that got this far has
        // already cleared awaitingLoad and so disarmed the pending timeout.
        if (bannerUrl.equals(url) && !timedOut) {
            stateListener.onPageFinished(view);
        }
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        AdLog.log("VponWebViewClient", "onPageStarted(" + url + ") invoked!!");
        super.onPageStarted(view, url, favicon);

        // Blank pages are not reported as starts, but they still re-arm the timeout below.
        if (!"about:blank".equals(url)) {
            stateListener.onPageStarted(view);
        }

        // Every page start re-arms the timeout flags. A runnable left from an earlier start is no
        // longer the latest one, so it reports nothing for the newer load.
        awaitingLoad = true;
        timedOut = false;
        final int start = ++pageStarts;
        // Reports a timeout when the page has not finished loading after three seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (awaitingLoad && start == pageStarts) {
                    AdLog.log("VponWebViewClient", "onPageStarted load page timeout");
                    stateListener.onPageTimeout(view);
                    timedOut = true;
                }
            }
        }, 3000L);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        AdLog.log("VponWebViewClient", "onReceivedError:" + description);
        // Only a failure of the banner URL itself counts; it disarms the pending timeout and
        // reports a network error to the loader.
        if (adController.getAdData() != null && adController.getAdData().getBannerUrl() != null && adController.getAdData().getBannerUrl().equals(failingUrl)) {
            awaitingLoad = false;
            adController.notifyError(VponAdRequest.VponErrorCode.NETWORK_ERROR);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        AdLog.log("VponWebViewClient", "onReceivedError:" + error);
        // The request-based overload applies the same rule, comparing the request URL's string
        // form with the banner URL.
        if (adController.getAdData() != null && request.getUrl().toString().equals(adController.getAdData().getBannerUrl())) {
            awaitingLoad = false;
            adController.notifyError(VponAdRequest.VponErrorCode.NETWORK_ERROR);
        }
    }

    /**
     * For a file named exactly mraid.js, the loader is marked as using MRAID before the stream is
     * built, so the mark stays even if building fails and null lets the WebView fetch the file
     * itself.
     */
    public final WebResourceResponse interceptMraid(String file) {
        AdLog.log("VponWebViewClient", ">>>>>>> shouldInterceptRequest " + file);
        if ("mraid.js".equals(file)) {
            AdLog.log("VponWebViewClient", "include mraid.js");
            adController.setMraidIncluded(true);
            try {
                return new WebResourceResponse("text/html", "UTF-8", openMraidStream());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    // Copies the bundled mraid.js content into a new stream
    public final ByteArrayInputStream openMraidStream() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ByteArrayInputStream srcStream = null;
        try {
            WeakReference<Context> cRef = new WeakReference<>(adController.getContext());
            ResourcesHelper rHelper = new ResourcesHelper(cRef.get());
            // getBytes uses the platform default charset, which is UTF-8 on Android, matching the
            // encoding declared in the response.
            srcStream =
                    new ByteArrayInputStream(rHelper.getMraidJsResource().getBytes());
            byte[] buffer = new byte[1024];
            int i;
            // read returns -1 once the source is exhausted, which ends the copy.
            while ((i = srcStream.read(buffer)) > -1) {
                bos.write(buffer, 0, i);
            }
            bos.flush();
            return new ByteArrayInputStream(bos.toByteArray());
        } catch (IOException e) {
            AdLog.logError("VponWebViewClient", e.getMessage(), e);
            throw e;
        } finally {
            try {
                bos.close();
            } catch (IOException ignored) {
            }
            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
