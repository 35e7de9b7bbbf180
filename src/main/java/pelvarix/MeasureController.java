/*
 * Declares one ad's Open Measurement session: preparing it, registering the ad view and
 * obstructions, starting it, signalling load and impression, then finishing and releasing it.
 * Listener carries a video ad's media events.
 */
package pelvarix;

import android.view.View;

import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;
import com.vpon.pojo.VponObstructView;

import java.util.List;

/**
 * Open Measurement session of one ad.
 */
public interface MeasureController {

    /**
     * Media events of a video ad.
     */
    interface Listener {
        /**
         * Receives the duration and the starting volume as floats, while onVolumeChange later
         * takes a long.
         */
        void onStart(float duration, float volume);

        void onFirstQuartile();

        void onMidpoint();

        void onThirdQuartile();

        void onComplete();

        void onPause();

        void onResume();

        void onBufferStart();

        void onBufferFinish();

        void onVolumeChange(long volume);

        void onPlayerStateChange(PlayerState playerState);

        void onUserInteraction(InteractionType interactionType);
    }

    void prepareSession();

    void registerView(View adView);

    /**
     * Replaces the set of views to be reported as obstructions; clearObstructions empties it.
     */
    void setObstructions(List<VponObstructView> obstructions);

    void clearObstructions();

    void startSession();

    void notifyLoaded();

    /**
     * InReadBaseController calls this from onImpression, at most once per bound ad.
     */
    void fireImpression();

    boolean isSessionStarted();

    void finishSession();

    void setStringValid(boolean valid);

    void release();
}
