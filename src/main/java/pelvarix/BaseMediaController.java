/*
 * Connects a video template's JavaScript to Open Measurement reporting. Each @JavascriptInterface
 * method is called from the page and forwards to a matching on... method, which reports to the
 * MeasureController.Listener when one is set. getVideoUrl answers the page from the ad URL's
 * cover_url query parameter.
 */
package pelvarix;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;

import java.lang.ref.WeakReference;

/**
 * The native video template's player, seen from the SDK: the template calls the JS methods, which
 * reach the measurement listener.
 */
public class BaseMediaController {
    public WeakReference<Context> contextRef;
    public MeasureController.Listener listener;
    public AdUrl adUrl;

    public BaseMediaController(Context context, MeasureController.Listener listener, AdUrl adUrl) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.adUrl = adUrl;
    }

    /**
     * The video the template plays: the ad's cover_url.
     */
    @JavascriptInterface
    public String getVideoUrl() {
        // Null when adUrl holds a null URL or has no cover_url parameter.
        return adUrl.getParameter("cover_url");
    }

    @JavascriptInterface
    public void playerStateChanged(String state) {
        // Only the exact string "fullscreen" maps to FULLSCREEN; any other value, null included,
        // means NORMAL.
        onPlayerStateChanged("fullscreen".equals(state) ? PlayerState.FULLSCREEN : PlayerState.NORMAL);
    }

    @JavascriptInterface
    public void videoClicked() {
        onVideoClicked();
    }

    @JavascriptInterface
    public void videoStarted(float duration, float volume) {
        onVideoStarted(duration, volume);
    }

    @JavascriptInterface
    public void videoEnded() {
        onVideoEnded();
    }

    /**
     * The on... methods are public and separate from the JS entry points, so a subclass can
     * override what each event reports; each one does nothing when listener is null.
     */
    public void onVideoStarted(float duration, float volume) {
        if (listener != null) listener.onStart(duration, volume);
    }

    public void onVideoEnded() {
        if (listener != null) listener.onComplete();
    }

    public void onPlayerStateChanged(PlayerState playerState) {
        if (listener != null) listener.onPlayerStateChange(playerState);
    }

    public void onVideoClicked() {
        if (listener != null) listener.onUserInteraction(InteractionType.CLICK);
    }
}
