package pelvarix;

import android.content.Context;

import com.iab.omid.library.vpon.adsession.AdEvents;

import java.util.List;

/**
 * Open Measurement for a video ad (native video, in-read): a native session over the ad's
 * verification scripts.
 */
public class VideoOmController extends AbsOmController {
    public List<VerificationResource> verifications;

    public VideoOmController(Context context, List<VerificationResource> verifications, boolean omEnabled) {
        super(context, omEnabled);
        this.verifications = verifications;
    }

    @Override
    public void prepareSession() {
        if (!omEnabled || adSession != null || verifications == null) return;
        adSession = omHelper.createNativeSession(verifications, true);
    }

    @Override
    public void notifyLoaded() {
        if (adSession == null || sessionFinished || adEvents != null) return;
        try {
            adEvents = AdEvents.createAdEvents(adSession);
        } catch (IllegalArgumentException | IllegalStateException e) {
            AdLog.logError("VideoOmController", e.getMessage(), e);
        }
    }

    @Override
    public void release() {
        finishSession();
        clearObstructions();
    }
}
