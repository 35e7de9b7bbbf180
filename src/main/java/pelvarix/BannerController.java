/*
 * Drives a banner ad. It checks the ad size, loads the ad config, and on each received ad replaces
 * the banner's children with a new content view and starts exposure observation. When refresh is
 * enabled, loadAdConfig schedules a one-shot timer task after adTimeout. That task ends any
 * open-measurement session and calls loadAdConfig again, so refreshes chain one timer at a time.
 * refreshTimer is shared state: it is cancelled and nulled on leaving the application, on clearAd
 * and before each new load. The inner exposure listener writes viewable percent and rectangles
 * back into controller fields, and on scroll forwards them to mraidController.
 */
package pelvarix;

import android.graphics.Rect;
import android.view.View;

import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponBanner;
import com.vpon.pojo.VponObstructView;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class BannerController extends AbsAdController {
    public VponBanner banner;

    /**
     * Created eagerly, but loadAdConfig replaces it and cancelRefreshTimer sets it to null, so any
     * use has to check for null first.
     */
    public Timer refreshTimer = new Timer();

    public BannerController(VponBanner banner) {
        super(banner.getContext(), banner.getLicenseKey());

        this.banner = banner;
        this.setAdView(banner);
    }

    /**
     * Safe to call more than once: a second call finds null and does nothing. cancel stops
     * scheduled tasks and purge drops them from the queue.
     */
    public final void cancelRefreshTimer() {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer.purge();
            this.refreshTimer = null;
        }
    }

    @Override
    public void onLeftApplication() {
        // Stopping the timer first keeps a refresh load from firing while the user is outside the
        // application.
        this.cancelRefreshTimer();

        super.onLeftApplication();
    }

    @Override
    public String getAdSizeText() {
        // Returns null when the banner or its size is missing. The exposure listener reports this
        // text as its ad type.
        String adSize = null;
        if ((banner != null) && (null != banner.getAdSize())) {
            adSize = banner.getAdSize().toString();
        }
        return adSize;
    }

    @Override
    public void clearAd() {
        this.cancelRefreshTimer();

        super.clearAd();
    }

    @Override
    public PageLifecycleListener getPageCallback() {
        return new BannerWebViewHook(this);
    }

    @Override
    public void onImpression() {
        if (null != adView) {
            // An impression is sent only when the ad view and its immediate parent are both fully
            // opaque. For example, an alpha of 0.99 on either one blocks it. Views higher up the
            // hierarchy are not checked.
            if (adView.getAlpha() != 1.0f) {
                AdLog.debug("VponBannerController", "ad view adView.getAlpha() != 1, impression not sent");
                return;
            } else if (adView.getParent() instanceof View
                    && ((View) adView.getParent()).getAlpha() != 1.0f) {
                AdLog.debug("VponBannerController", "ad view adView.parent.getAlpha() != 1, impression not sent");
                return;
            }
        }

        super.onImpression();
    }

    @Override
    public void loadAdConfig(final ControllerAdRequest request, final AdControllerApi.AdLoadCallback callback) {
        // A missing size reports INVALID_REQUEST and skips the load entirely, so no refresh timer
        // is scheduled either.
        if (null == banner.getAdSize()) {
            AdLog.error("VponBannerController", "VponAdSize is null, fail to requestAd");
            notifyAdResult(VponAdRequest.VponErrorCode.INVALID_REQUEST);
            return;
        }

        super.loadAdConfig(request, callback);

        // When the superclass has marked the web view as failed, no new timer is created, which
        // ends the refresh chain.
        if (this.webViewFailed) {
            return;
        }

        this.measureController = null;

        // Cancelling before creating keeps at most one pending refresh per controller.
        if (this.refreshTimer != null) {
            this.cancelRefreshTimer();
        }

        // create ad refresh timer
        this.refreshTimer = new Timer();

        AdLog.debug("VponBannerController", "refreshAdTimer is null ? " + (this.refreshTimer == null));

        if (request.isRefreshEnabled()) {
            if (this.refreshTimer != null) {
                // One-shot task that fires once after adTimeout. Its recursive loadAdConfig call,
                // with the same request and callback, sets up the next timer. It runs on the
                // Timer's background thread, not the UI thread.
                this.refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The current measurement session is finished before reloading so that two
                        // sessions never overlap.
                        MeasureController controller = getOpenMeasureController();
                        if (controller != null) {
                            controller.finishSession();
                        }

                        loadAdConfig(request, callback);
                    }
                }, adTimeout);
            }
        }
    }

    @Override
    public void onAdReceived(AdData data) {
        AdLog.debug("VPON-AD-LIFECYCLE", "onReceived invoked!!");

        super.onAdReceived(data);

        this.release();

        webView = new AdContentView(this);

        this.unblockImages(webView);

        if (webView != null) {
            loadAdContent(webView, data);
            // Removing all children first means the banner holds only the newest content view.
            banner.removeAllViews();
            banner.addView(webView);
            banner.setVisibility(View.VISIBLE);
        } else {
            AdLog.error("VponBannerController", "vponWebView is null");
        }

        // A new exposure listener is built for each received ad, bound to adView, before
        // observation is switched on.
        this.viewTreeListener = new BannerExposureListener(adView);
        this.setObserving(true);
    }

    @Override
    public void onRequestFailed(VponAdRequest.VponErrorCode code) {
        super.onRequestFailed(code);

        // GONE hides the banner and takes it out of layout after a failed request.
        banner.setVisibility(View.GONE);
    }

    /**
     * Exposure listener for the banner. Its getters hand the controller's shared obstruction and
     * overlap lists to the base class.
     */
    public class BannerExposureListener extends AbsExposureListener {
        public BannerExposureListener(View adView) {
            super(adView);
        }

        @Override
        public String getAdType() {
            return getAdSizeText();
        }

        @Override
        public List<VponObstructView> getObstructViews() {
            return obstructViews;
        }

        @Override
        public String getLogPrefix() {
            return licenseKey;
        }

        @Override
        public List<VponObstructView> getCoveredObstructs() {
            return friendlyObstructions;
        }

        @Override
        public List<View> getOverlapViews() {
            return observedViews;
        }

        @Override
        public void onExposed() {
            AdLog.debug("BannerExposureListener", "onAdViewVisible invoked!!");
            // Stored before scheduleObsPayload so the payload sees the current exposure.
            BannerController.this.viewablePercent = getExposurePercent();
            BannerController.this.visibleRect = getExposedRect();

            scheduleObsPayload();
        }

        @Override
        public void onGlobalLayout() {
            // ad view not visible
            if (!isViewOnScreen()) {
                AdLog.debug("BannerExposureListener", "ad view not visible on screen");
                return;
            }

            super.onGlobalLayout();
        }

        @Override
        public void onScrollChanged() {
            // ad view not visible
            if (!isViewOnScreen()) {
                AdLog.debug("BannerExposureListener", "ad view not visible on screen");
                return;
            }

            super.onScrollChanged();

            // Uses controller fields last written by onExposed or onViewablePercentChanged, and
            // passes null for the total rect.
            if (mraidController != null) {
                mraidController.onExposureChanged(viewablePercent, visibleRect, null, clipRect);
            }
        }

        @Override
        public void onViewablePercentChanged(double viewablePercent, Rect exposedRect,
                Rect totalRect, Rect clipRect) {
            // A fixed locale keeps the decimal format stable. For example, 57.3456 is logged as
            // "57.35%".
            AdLog.debug("BannerExposureListener",
                    "viewablePercent : "
                            + String.format(Locale.TAIWAN, "%.2f", viewablePercent) + "%");

            BannerController.this.viewablePercent = viewablePercent;
            BannerController.this.visibleRect = exposedRect;
            // clipRect is only written here, so onScrollChanged forwards the last value from this
            // callback.
            BannerController.this.clipRect = clipRect;

            if (null != exposedRect) {
                AdLog.debug("BannerExposureListener", "rect : (" + exposedRect.left + "/"
                        + exposedRect.top + "/" + exposedRect.right + "/" + exposedRect.bottom
                        + ") ");
            }
        }
    }
}
