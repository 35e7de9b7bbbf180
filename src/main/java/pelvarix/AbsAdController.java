/*
 * Requests one web ad, turns the server's answer into AdData on the main thread, and then loads
 * its creative into an AdContentView. PageLifecycleListener reacts when that page finishes. It
 * starts any measurement session, marks the ad ready and wakes a viewability timer thread that may
 * be waiting on waitLock. It then reports the load and counts the impression. Impression and click
 * URLs go out through sendAll, and impressionSent, cleared for each new ad, keeps impressions to
 * one per ad. Subclasses change the request and placement by overriding getAdType, getAdSizeText
 * and getPlacementType.
 */
package pelvarix;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import com.vpon.ads.VponAdRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The web-ad controller (banner, interstitial, native). loadAdConfig asks the ad server:
 * GET HttpClient.AD_SERVER/ad?unit=&type=&size=&sdk=&app=&lang=&orient=&ctid=&net= plus the
 * request's targeting; the answer {"status":"ok","errorMessage":"","ads":[{..AdData..}]} becomes
 * onAdReceived on the main thread, any other status NO_FILL. The creative page's load (through
 * AdWebViewClient) makes the ad ready and loaded, and counts the impression.
 */
public abstract class AbsAdController extends AbsVponAdController<AdData> implements AdLoader {

    public AdContentView webView = null;
    public boolean webViewFailed = false;
    public MeasureController measureController = null;
    public AdLoader.VideoAdListener mraidController = null;
    public AdLoader.VideoAdListener videoAdListener = null;
    public AdPresenter.ShowListener showListener = null;
    /**
     * Defaults to 30 000 ms; onAdReceived replaces it with the ad's refresh time in seconds times
     * 1000 when that time is positive, so a refresh time of 45 gives 45 000.
     */
    public int adTimeout = 30 * 1000;
    public AdData adData = null;
    public ControllerAdRequest request = null;
    public AdLoadCallback loadCallback = null;

    /**
     * Set by onImpression and cleared by onAdReceived, so a page finish and a later viewable
     * callback for the same ad send its impression URLs only once.
     */
    public boolean impressionSent = false;
    public boolean mraidIncluded = false;
    public boolean backButtonEnabled = true;
    public String clickX = "-1";
    public String clickY = "-1";

    /**
     * AdResponseCallback posts through this handler, so onAdReceived, onRequestFailed and the load
     * callback run on the UI thread whatever thread Retrofit answers on.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Follows the creative page: its load makes the ad ready, reports it loaded and counts the
     * impression; a page that doesn't finish in time is a network error.
     */
    public class PageLifecycleListener implements AdLoader.StateListener {

        @Override
        public void onPageStarted(WebView view) {
            AdLog.debug("AbsAdController", "onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view) {
            handlePageFinished(view);
        }

        @Override
        public void onPageTimeout(WebView view) {
            onRequestFailed(VponAdRequest.VponErrorCode.NETWORK_ERROR);
        }

        public void handlePageFinished(WebView view) {
            // A tracker exists only when the ad has OM data and loadAdContent created one; the
            // isSessionStarted check keeps a second page finish from registering and starting the
            // session again.
            MeasureController tracker = isTrackingEnabled() ? getViewabilityTracker() : null;
            if (tracker != null && !tracker.isSessionStarted()) {
                tracker.registerView(view);
                tracker.startSession();
                tracker.notifyLoaded();
            }
            adReady = true;
            // obsReady is set and notified under waitLock. A viewability timer thread that reached
            // its target count before the page finished is blocked in waitLock.wait() and resumes
            // here.
            synchronized (waitLock) {
                obsReady = true;
                waitLock.notifyAll();
            }
            // A null code reports the ad as loaded before the impression goes out; if onAdViewable
            // later calls onImpression too, impressionSent stops a second send.
            notifyAdResult(null);
            onImpression();
        }
    }

    /**
     * Turns the ad server's answer into onAdReceived or onRequestFailed on the main thread.
     */
    public class AdResponseCallback implements Callback<ResponseBody> {

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            AdData data = null;
            VponAdRequest.VponErrorCode code = null;
            // A non-2xx status or a missing body counts as a network error, kept apart from an
            // answer that simply has no ad.
            if (!response.isSuccessful() || response.body() == null) {
                code = VponAdRequest.VponErrorCode.NETWORK_ERROR;
            } else {
                // try-with-resources closes the body once string() has read it.
                try (ResponseBody body = response.body()) {
                    JSONObject root = new JSONObject(body.string());
                    JSONArray ads = root.optJSONArray("ads");
                    // optString gives an empty string for a missing status, so a missing or
                    // non-"ok" status, or a missing or empty ads array, all become NO_FILL. Only
                    // the first ad is used; an array of three entries takes index 0.
                    if (!"ok".equals(root.optString("status")) || ads == null || ads.length() == 0) {
                        code = VponAdRequest.VponErrorCode.NO_FILL;
                    } else {
                        data = AdData.fromJson(ads.getJSONObject(0));
                    }
                } catch (IOException | JSONException e) {
                    // A body that can't be read or parsed becomes INTERNAL_ERROR rather than
                    // NO_FILL.
                    code = VponAdRequest.VponErrorCode.INTERNAL_ERROR;
                }
            }
            deliver(data, code);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            AdLog.error("AbsAdController", t.getMessage(), t);
            deliver(null, VponAdRequest.VponErrorCode.NETWORK_ERROR);
        }

        /**
         * A null code means success and data is used; otherwise data is ignored. The load callback
         * gets the same code after the controller's own handling, so it receives null on success.
         */
        public void deliver(final AdData data, final VponAdRequest.VponErrorCode code) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (code == null) {
                        onAdReceived(data);
                    } else {
                        onRequestFailed(code);
                    }
                    if (loadCallback != null) {
                        loadCallback.onAdResult(code);
                    }
                }
            });
        }
    }

    public AbsAdController(Context context, String licenseKey) {
        super(context, licenseKey);
    }

    @Override
    public void loadAdConfig(ControllerAdRequest request, AdLoadCallback callback) {
        // The superclass resets viewability state and reads the obstruction views before the new
        // request and callback are stored.
        super.loadAdConfig(request, callback);
        this.request = request;
        this.loadCallback = callback;

        // Uri.Builder encodes each value; size is added only when a subclass returns a non-null
        // getAdSizeText.
        Uri.Builder builder = Uri.parse(HttpClient.AD_SERVER + "/ad").buildUpon()
                .appendQueryParameter("unit", licenseKey)
                .appendQueryParameter("type", getAdType());
        if (getAdSizeText() != null) {
            builder.appendQueryParameter("size", getAdSizeText());
        }
        appendDeviceInfo(builder, deviceInfo);
        request.appendTo(builder);

        try {
            HttpClient.getInstance(AdWebView.getDefaultUserAgent(getContext()))
                    .sendRequest(builder.build().toString(), new AdResponseCallback());
        } catch (GeneralSecurityException e) {
            AdLog.error("AbsAdController", e.getMessage(), e);
            onRequestFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Numeric sdk and net values are turned into strings with String.valueOf; the network type is
     * read through the DeviceInfo's own context reference.
     */
    public static void appendDeviceInfo(Uri.Builder builder, DeviceInfo info) {
        builder.appendQueryParameter("sdk", String.valueOf(info.getSdkVersion()))
                .appendQueryParameter("app", info.getAppId())
                .appendQueryParameter("lang", info.getLocale())
                .appendQueryParameter("orient", info.getScreenOrientation())
                .appendQueryParameter("ctid", info.advertisingProvider.getCtid())
                .appendQueryParameter("net", String.valueOf(NetworkInfoManager.getInstance(info.contextRef.get()).getActiveNetType()));
    }

    public void onAdReceived(AdData data) {
        AdLog.debug("AbsAdController", "onAdReceived(" + data.getId() + ")");
        adData = data;
        impressionSent = false;
        // A refresh time of zero or less keeps the previous adTimeout.
        if (data.getRefreshTime() > 0) {
            adTimeout = data.getRefreshTime() * 1000;
        }
    }

    /**
     * null is success.
     */
    public void onRequestFailed(VponAdRequest.VponErrorCode code) {
        // With a null code nothing is logged, but notifyAdResult still reports the ad as loaded.
        if (code != null) {
            AdLog.warn("AbsAdController", "request failed : " + code.getErrorDescription());
        }
        notifyAdResult(code);
    }

    /**
     * Counts the ad's impression once: its impression URLs and the measurement session.
     */
    public void onImpression() {
        // Without an ad nothing is sent; otherwise only the first caller for this ad sends.
        if (adData == null || impressionSent) {
            return;
        }
        impressionSent = true;
        sendAll(adData.getImpressionUrls(), "Impression");
        // The OM impression fires only when the ad carries OM config and loadAdContent created a
        // tracker for it.
        if (isTrackingEnabled() && getViewabilityTracker() != null) {
            getViewabilityTracker().fireImpression();
        }
    }

    /**
     * Each URL goes out as its own asynchronous request, with its status logged at info level
     * under tag. If the client can't be created, none of the URLs is sent and the error is only
     * logged.
     */
    public final void sendAll(List<String> urls, String tag) {
        try {
            HttpClient client = HttpClient.getInstance(AdWebView.getDefaultUserAgent(getContext()));
            for (String url : urls) {
                client.sendRequest(url, new ResponseCallback(tag, true));
            }
        } catch (GeneralSecurityException e) {
            AdLog.error("AbsAdController", e.getMessage(), e);
        }
    }

    @Override
    public void scheduleObsPayload() {
        // The check comes before super sets obsScheduled, so the whole-duration viewability timer
        // starts on the first call of each load, together with the delayed payload.
        if (!obsScheduled) {
            startViewabilityCheck(true);
        }
        super.scheduleObsPayload();
    }

    @Override
    public void onAdViewable() {
        // Shares onImpression's guard, so reaching viewability after the page already counted the
        // impression sends nothing more.
        onImpression();
    }

    /**
     * A click: the ad's click URLs.
     */
    public void onAdClicked() {
        if (adData != null) {
            sendAll(adData.getClickUrls(), "Click");
        }
    }

    @Override
    public void handleClick() {
        onAdClicked();
    }

    @Override
    public void setClickPosition(String x, String y) {
        clickX = x;
        clickY = y;
    }

    @Override
    public void onLeftApplication() {
        // Same lock as setAdListener, so the listener can't be swapped during the callback.
        synchronized (listenerLock) {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
        }
    }

    public void onAdClosed() {
        synchronized (listenerLock) {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }

    public String getAdSizeText() {
        return null;
    }

    public String getAdType() {
        return "mb";
    }

    public String getPlacementType() {
        return "mraid.PLACEMENT_TYPE.INLINE";
    }

    public PageLifecycleListener getPageCallback() {
        return new PageLifecycleListener();
    }

    @Override
    public StateListener getStateListener() {
        return getPageCallback();
    }

    public MeasureController getOpenMeasureController() {
        return getViewabilityTracker();
    }

    @Override
    public MeasureController getViewabilityTracker() {
        return measureController;
    }

    @Override
    public boolean isTrackingEnabled() {
        // Depends on the current ad's OM config, so it is false before any ad is received.
        return adData != null && adData.getOmConfig() != null;
    }

    /**
     * Drops the creative view of the previous ad.
     */
    public void release() {
        // The view is detached from its parent before it is destroyed, and the field is nulled so
        // a second release does nothing.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }

    /**
     * A banner's creative is on screen at once, so its images load at once.
     */
    public void unblockImages(AdContentView view) {
        view.setBlockLoadImage(false);
    }

    /**
     * An ad with OM data gets its measurement session on the creative's web view before the page
     * loads; the page's load starts it.
     */
    public void loadAdContent(AdContentView view, AdData data) {
        // The session is prepared before loadUrl so it already exists when handlePageFinished
        // starts it; the obstruction views come from the last loadAdConfig.
        if (isTrackingEnabled()) {
            measureController = new WebOmController(getContext(), view, true);
            measureController.setObstructions(obstructViews);
            measureController.prepareSession();
        }
        view.loadUrl(data.getBannerUrl());
    }

    public void setShowListener(AdPresenter.ShowListener listener) {
        showListener = listener;
    }

    public void setVideoAdListener(AdLoader.VideoAdListener listener) {
        videoAdListener = listener;
    }

    @Override
    public AdData getAdData() {
        return adData;
    }

    @Override
    public void setAdData(AdData adData) {
        this.adData = adData;
    }

    @Override
    public void notifyError(VponAdRequest.VponErrorCode errorCode) {
        // The flag is set before the failure is reported to the listener.
        webViewFailed = true;
        onRequestFailed(errorCode);
    }

    @Override
    public void setMraidIncluded(boolean included) {
        mraidIncluded = included;
    }

    @Override
    public void close() {
        // clearAd clears adReady and then stops the timer and tracker through destroy.
        clearAd();
    }

    @Override
    public void setBackButtonEnabled(boolean enabled) {
        backButtonEnabled = enabled;
    }

    @Override
    public Rect getCurrentRect() {
        // Returns an empty rect when no ad view is set.
        Rect rect = new Rect();
        if (adView != null) {
            adView.getGlobalVisibleRect(rect);
        }
        return rect;
    }

    @Override
    public void open(String url) {
        // openLandingPage does nothing when the ad view or its parent has alpha below 0.5.
        openLandingPage(url);
    }
}
