package pelvarix;

import com.vpon.ads.VponAdRequest;

/**
 * The in-read video host: what SspAdCallback and VideoStateDispatcher call.
 */
public interface AdHost extends AdControllerApi<Object> {

    /**
     * Marks the objects that follow one VAST request chain for a host.
     */
    interface Callback {
    }

    void onAdDataReady(VideoMeta videoMeta);

    void requestAd(String url, SspAdCallback callback);

    void onRedirectLimitReached(VideoMeta videoMeta);

    void onAdFailed(VponAdRequest.VponErrorCode errorCode);

    void onAdClosed();

    void onAdPause();

    void exitFullScreen();

    void openFullScreen();
}
