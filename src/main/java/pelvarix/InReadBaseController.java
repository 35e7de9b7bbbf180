/*
 * Fetches an in-read video ad and binds it to the controller. loadAdConfig wraps the ad server URL
 * in a first VideoMeta and hands it to an SspAdCallback, and requestAd is the HTTP hook that takes
 * such a callback. Success ends in onAdDataReady and failure in onAdFailed; both post to the main
 * looper, so adData, the ready flags and every listener are touched on one thread. impressionSent,
 * autoPlay and videoView are shared by binding, viewability and playback. Subclasses supply the
 * Open Measurement controller and the full-screen handling.
 */
package pelvarix;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vpon.ads.VponAdRequest;
import com.vpon.view.VponVideoView;

import java.security.GeneralSecurityException;

/**
 * The in-read video flow: loadAdConfig asks the ad server for a VAST ad
 * (GET HttpClient.AD_SERVER/ad?type=vi&unit=..., answered with a JSON envelope or raw VAST);
 * SspAdCallback follows the wrappers, and the finished ad is bound to a VponVideoView on the main
 * thread. The video plays while at least half of it is on screen.
 */
public abstract class InReadBaseController extends AbsVponAdController<Object> implements AdHost {

    /**
     * Set from outside this class; every use checks it for null, so a missing player just skips
     * play and pause.
     */
    public VponVideoView videoView = null;
    /**
     * Null until the first successful load; getAdData and hasMeasureController read it.
     */
    public VastAd adData = null;
    /**
     * Kept so the load result reaches this caller as well as the listeners reached by
     * notifyAdResult.
     */
    public AdLoadCallback loadCallback = null;
    public boolean autoPlay = false;
    /**
     * Allows onImpression to act once per bound ad.
     */
    public boolean impressionSent = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public InReadBaseController(Context context, String licenseKey) {
        super(context, licenseKey);
    }

    @Override
    public void loadAdConfig(ControllerAdRequest request, AdLoadCallback callback) {
        super.loadAdConfig(request, callback);
        // Stored after super.loadAdConfig, so the later result posts see this load's callback.
        loadCallback = callback;

        Uri.Builder builder = Uri.parse(HttpClient.AD_SERVER + "/ad").buildUpon()
                .appendQueryParameter("unit", licenseKey)
                .appendQueryParameter("type", "vi");
        // Device info first, then the request's own targeting, both as query parameters on the
        // same builder.
        AbsAdController.appendDeviceInfo(builder, deviceInfo);
        request.appendTo(builder);

        // The ad server URL goes in as a tag URI, so the first request is handled like any wrapper
        // hop.
        VideoMeta first = new VideoMeta();
        first.setVastAdTagUri(builder.build().toString());
        new SspAdCallback(this).sendAdRequest(first);
    }

    @Override
    public void requestAd(String url, SspAdCallback callback) {
        try {
            // A GeneralSecurityException from building the client is logged and reported as
            // INTERNAL_ERROR through the same posted path as other failures.
            HttpClient.getInstance(AdWebView.getDefaultUserAgent(getContext())).request(url, callback);
        } catch (GeneralSecurityException e) {
            AdLog.error("InReadBaseController", e.getMessage(), e);
            onAdFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onAdDataReady(final VideoMeta videoMeta) {
        // Posting moves the state changes and callbacks onto the main looper, whatever thread
        // delivered the data.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reset before binding, so the new ad can count its own impression.
                impressionSent = false;
                bindAd(new VastAd(videoMeta));
                adReady = true;
                obsReady = true;
                // Observing starts only after adReady and obsReady are set for the new ad.
                setObserving(true);
                notifyAdResult(null);
                if (loadCallback != null) {
                    loadCallback.onAdResult(null);
                }
            }
        });
    }

    @Override
    public void onAdFailed(final VponAdRequest.VponErrorCode errorCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyAdResult(errorCode);
                if (loadCallback != null) {
                    loadCallback.onAdResult(errorCode);
                }
            }
        });
    }

    @Override
    public void onRedirectLimitReached(VideoMeta videoMeta) {
        AdLog.warn("InReadBaseController", "wrapper limit reached after " + videoMeta.getRequestCount() + " requests");
    }

    public void bindAd(VastAd ad) {
        adData = ad;
    }

    @Override
    public Object getAdData() {
        return adData;
    }

    public boolean hasMeasureController() {
        // Measurement needs a bound ad with a non-empty measure config; isTrackingEnabled and
        // getViewabilityTracker both depend on this.
        return adData != null && !adData.getMeasureConfig().isEmpty();
    }

    public abstract MeasureController getOpenMeasureController();

    @Override
    public boolean isTrackingEnabled() {
        return hasMeasureController();
    }

    @Override
    public MeasureController getViewabilityTracker() {
        return hasMeasureController() ? getOpenMeasureController() : null;
    }

    /**
     * The player is ready: it plays now if the ad is on screen enough, else once it is.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // With 40 percent visible nothing plays yet; with 60 percent and a player attached, play
        // starts at once.
        if (autoPlay && videoView != null && viewablePercent >= 50) {
            videoView.play();
        }
    }

    public void onImpression() {
        if (impressionSent) return;
        impressionSent = true;
        // getOpenMeasureController is checked for null because a subclass may return none.
        if (hasMeasureController() && getOpenMeasureController() != null) {
            getOpenMeasureController().fireImpression();
        }
    }

    /**
     * Once the ad is exposed, the viewability check runs; a viewable ad counts its impression.
     */
    @Override
    public void scheduleObsPayload() {
        // Checked before super runs, so it sees obsScheduled as it was before this call.
        if (!obsScheduled) {
            startViewabilityCheck(true);
        }
        super.scheduleObsPayload();
    }

    @Override
    public void onAdViewable() {
        onImpression();
    }

    public void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onAdPause() {
        pauseVideo();
    }

    @Override
    public void onAdClosed() {
        // listenerLock keeps adListener from being swapped while it is being called.
        synchronized (listenerLock) {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        }
    }

    @Override
    public void onLeftApplication() {
        synchronized (listenerLock) {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
        }
    }

    public abstract void exitFullScreen();

    public abstract void openFullScreen();

    public abstract void markClearOnExit();

    public abstract void adjustFullScreenVideoPanelByDirection(VponVideoView videoView, int orientation);
}
