/*
 * Wraps an Open Measurement SDK session for one ad. The inner helper builds either a native
 * session, from verification scripts and the bundled service script, or an HTML session bound to a
 * WebView. Either way it registers any friendly obstructions and stores the session and its
 * configuration in the controller's fields. The controller then drives that session: startSession
 * starts it and, when native code owns media events, creates MediaEvents; registerView attaches
 * the ad view once; fireImpression reports one impression; finishSession ends it. The video
 * callbacks forward to MediaEvents only while it exists and the session is not finished, so calls
 * before startSession or after finishSession do nothing.
 */
package pelvarix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.vpon.Omid;
import com.iab.omid.library.vpon.adsession.AdEvents;
import com.iab.omid.library.vpon.adsession.AdSession;
import com.iab.omid.library.vpon.adsession.AdSessionConfiguration;
import com.iab.omid.library.vpon.adsession.AdSessionContext;
import com.iab.omid.library.vpon.adsession.CreativeType;
import com.iab.omid.library.vpon.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.vpon.adsession.ImpressionType;
import com.iab.omid.library.vpon.adsession.Owner;
import com.iab.omid.library.vpon.adsession.Partner;
import com.iab.omid.library.vpon.adsession.VerificationScriptResource;
import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.MediaEvents;
import com.iab.omid.library.vpon.adsession.media.PlayerState;
import com.vpon.ads.VponAdRequest;
import com.vpon.pojo.VponObstructView;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class AbsOmController implements MeasureController, MeasureController.Listener {

    /**
     * Views handed to each newly built session as friendly obstructions; clearObstructions empties
     * this same list object in place, so the list the caller passed to setObstructions is the one
     * cleared.
     */
    public List<VponObstructView> obstructions;
    /**
     * Accepts only non-empty text made of ASCII letters, digits and spaces: "Close button" passes,
     * while "close-btn" fails and is sent to the SDK as null.
     */
    public static final Pattern DESCRIPTION_PATTERN = Pattern.compile("^[a-zA-Z0-9 ]+$");
    public OmSessionHelper omHelper;
    /**
     * Configuration of the last session built by either helper method; startSession and
     * fireImpression read its ownership flags.
     */
    public AdSessionConfiguration sessionConfig;
    public boolean omEnabled;
    public AdSession adSession;
    public MediaEvents mediaEvents;
    /**
     * Once true it stays true for this instance, because startSession returns early when it is
     * set, so a finished controller cannot be restarted.
     */
    public boolean sessionFinished;
    public boolean videoActive;
    /**
     * Starts true; after setStringValid(false), both session builders return null without
     * activating the SDK.
     */
    public boolean omStringValid;
    public boolean sessionStarted;
    /**
     * Keeps registerView to at most one successful registration per controller.
     */
    public boolean viewRegistered;
    /**
     * Created on the first qualifying fireImpression call and reused afterwards.
     */
    public AdEvents adEvents;
    /**
     * Set as soon as the impression is sent or posted, so later fireImpression calls only log.
     */
    public boolean impressionFired;

    /**
     * Builds sessions and writes the result into the outer controller's adSession and
     * sessionConfig fields, so building a second session replaces the first one in the controller.
     */
    public class OmSessionHelper {

        /**
         * Held weakly and read with get() without a null check, so the context must still be alive
         * whenever a session is built.
         */
        public WeakReference<Context> contextRef;

        public OmSessionHelper(Context context) {
            contextRef = new WeakReference<>(context);
        }

        public final void activateOmid() {
            // Activation uses the application context rather than the context held in the
            // reference.
            Omid.activate(contextRef.get().getApplicationContext());
        }

        /**
         * Turns each resource's script URLs into verification script resources, one per URL, each
         * carrying that resource's vendor key and parameters. A URL is kept only when it parses
         * and both the key and the parameters are non-empty; a malformed URL is logged and skipped
         * without ending the loop. For example, a resource with two URLs, a key and parameters
         * yields two entries, while one with an empty key yields none.
         */
        public final List<VerificationScriptResource> buildVerificationResources(List<VerificationResource> verificationResourceList, boolean forVideo) {
            List<VerificationScriptResource> scriptList = new ArrayList<>();

            for (VerificationResource resource : verificationResourceList) {
                String vendorKey = resource.getVendorKey();
                String params = resource.getVerificationParameters();
                for (String url : resource.getScriptUrls()) {
                    try {
                        URL executionUrl = new URL(url);
                        if (vendorKey != null && !vendorKey.isEmpty()
                                && params != null && !params.isEmpty()) {
                            scriptList.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, executionUrl, params));
                        }
                    } catch (Exception e) {
                        AdLog.logError("OmHelper", e.getMessage(), e);
                    }
                }
            }

            // An empty result becomes null rather than an empty list, and createNativeSession
            // gives up on that null.
            if (scriptList.size() == 0) {
                AdLog.log("OmHelper", "getVerificationScriptResources return null");
                return null;
            }
            return scriptList;
        }

        public final Partner createPartner() {
            // Partner name and version reported to the SDK with every session this helper builds.
            return Partner.createPartner("Vpon", "v5.3.6");
        }

        /**
         * Reads the bundled service script through ResourcesHelper; a null result also stops
         * native session creation.
         */
        public final String getServiceJs() {
            AdLog.log("OmHelper", "getServiceJs invoked!!");
            ResourcesHelper rHelper = new ResourcesHelper(contextRef.get());
            return rHelper.getOpenMeasurementServiceResource();
        }

        /**
         * Checks the OM string flag, activates the SDK, configures ownership, then gathers the
         * partner, the service script and the verification scripts, returning null if either of
         * the last two is missing. For video the native side also owns media events; for display
         * the media-events owner stays null, so startSession creates no MediaEvents.
         */
        public AdSession createNativeSession(List<VerificationResource> vendorItems, boolean forVideo) {
            if (!omStringValid) {
                AdLog.log("OmHelper", "getNativeSession return null, OM string not validate");
                return null;
            }
            activateOmid();
            Owner videoEventsOwner = null;
            Owner owner = Owner.NATIVE;
            if (forVideo) {
                videoEventsOwner = owner;
            }
            AdLog.log("OmHelper",
                    "videoEventsOwner is null ? " + (videoEventsOwner == null));
            // The impression owner is native in both cases, which is what lets fireImpression
            // report impressions for native sessions.
            sessionConfig = AdSessionConfiguration.createAdSessionConfiguration(
                    forVideo ? CreativeType.VIDEO : CreativeType.NATIVE_DISPLAY,
                    ImpressionType.UNSPECIFIED,
                    owner,
                    videoEventsOwner,
                    false
            );

            Partner partner = createPartner();
            String omService = getServiceJs();
            AdLog.logDetail("OmHelper", "omidJs : " + omService);
            List<VerificationScriptResource> scriptList = buildVerificationResources(vendorItems, forVideo);

            if (scriptList == null || omService == null) {
                AdLog.log("OmHelper", "getNativeSession return null");
                return null;
            }

            AdSessionContext context = AdSessionContext.createNativeAdSessionContext(
                    partner,
                    omService,
                    scriptList,
                    null,
                    null);

            adSession = AdSession.createAdSession(sessionConfig, context);

            // Descriptions longer than 50 characters or failing DESCRIPTION_PATTERN are replaced
            // by null instead of being dropped, so every obstruction view is still registered; for
            // example, a 60-character text or "Skip!" is sent as null.
            if (obstructions != null) {
                for (VponObstructView obstruction : obstructions) {
                    String desc = obstruction.getDescription();
                    if (desc != null && desc.length() > 50) {
                        desc = null;
                    } else {
                        if (desc != null && !DESCRIPTION_PATTERN.matcher(desc).matches()) {
                            desc = null;
                        }
                    }
                    adSession.addFriendlyObstruction(obstruction.getObstructView(), toOmPurpose(obstruction.getPurpose()), desc);
                }
            }
            return adSession;
        }

        /**
         * Builds an HTML session for ad markup inside the given WebView and needs no verification
         * resources. For video the page's JavaScript owns both impressions and media events, so
         * fireImpression and the media callbacks stay silent; for display, native code owns
         * impressions and nothing owns media events.
         */
        public AdSession createWebViewSession(WebView webView, boolean forVideo) {
            AdLog.log("OmHelper", "getWebViewAdSession invoked!!");

            AdLog.log("OmHelper", "webView is null ? " + (webView == null));
            if (webView == null) {
                AdLog.log("OmHelper", "getWebViewAdSession return null, webView null");
                return null;
            }

            if (!omStringValid) {
                AdLog.log("OmHelper", "getWebViewAdSession return null, OM string not validate");
                return null;
            }

            activateOmid();
            sessionConfig = AdSessionConfiguration.createAdSessionConfiguration(
                    forVideo ? CreativeType.DEFINED_BY_JAVASCRIPT : CreativeType.HTML_DISPLAY,
                    ImpressionType.UNSPECIFIED,
                    forVideo ? Owner.JAVASCRIPT : Owner.NATIVE,
                    forVideo ? Owner.JAVASCRIPT : Owner.NONE,
                    false
            );

            Partner partner = createPartner();
            AdSessionContext context = AdSessionContext.createHtmlAdSessionContext(partner, webView, null, null);

            adSession = AdSession.createAdSession(sessionConfig, context);

            // Same description filtering as in the native path.
            if (obstructions != null) {
                for (VponObstructView obstruction : obstructions) {
                    String desc = obstruction.getDescription();
                    if (desc != null && desc.length() > 50) {
                        desc = null;
                    } else {
                        if (desc != null && !DESCRIPTION_PATTERN.matcher(desc).matches()) {
                            desc = null;
                        }
                    }
                    adSession.addFriendlyObstruction(obstruction.getObstructView(), toOmPurpose(obstruction.getPurpose()), desc);
                }
            }
            return adSession;
        }
    }

    /**
     * omSessionInitValues must run first, because it sets omEnabled to false and would otherwise
     * overwrite the constructor argument.
     */
    public AbsOmController(Context context, boolean omEnabled) {
        omSessionInitValues();
        omHelper = new OmSessionHelper(context);
        this.omEnabled = omEnabled;
    }

    /**
     * Default state: no session or event objects, nothing started, finished or registered, and the
     * OM string treated as valid.
     */
    private void omSessionInitValues() {
        this.omEnabled = false;
        this.adSession = null;
        this.mediaEvents = null;
        this.sessionFinished = false;
        this.videoActive = false;
        this.omStringValid = true;
        this.sessionStarted = false;
        this.viewRegistered = false;
        this.adEvents = null;
        this.impressionFired = false;
    }

    @Override
    public void onPause() {
        // Every media callback has this shape: ignored after finishSession, and a no-op until
        // startSession has created MediaEvents, which happens only when native code owns media
        // events.
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.pause();
        }
    }

    @Override
    public void onResume() {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.resume();
        }
    }

    @Override
    public void onBufferStart() {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.bufferStart();
        }
    }

    @Override
    public void onMidpoint() {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.midpoint();
        }
    }

    @Override
    public void onFirstQuartile() {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.firstQuartile();
        }
    }

    @Override
    public void onComplete() {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.complete();
        }
    }

    @Override
    public void onBufferFinish() {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.bufferFinish();
        }
    }

    @Override
    public void onThirdQuartile() {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.thirdQuartile();
        }
    }

    /**
     * Reports the impression only when the session has started, is not finished, exists, and its
     * configuration makes native code the impression owner. If the SDK rejects AdEvents creation
     * with either exception, nothing is sent and impressionFired stays false, so a later call
     * retries. The impression call itself always runs on the main thread, either directly or
     * posted.
     */
    @Override
    public void fireImpression() {
        if (sessionStarted && !sessionFinished && adSession != null
                && sessionConfig != null && sessionConfig.isNativeImpressionOwner()) {
            try {
                if (adEvents == null)
                    adEvents = AdEvents.createAdEvents(adSession);
            } catch (IllegalArgumentException e) {
                return;
            } catch (IllegalStateException e) {
                return;
            }

            if (!impressionFired) {
                AdLog.log("OPEN-MEASUREMENT", "adSession(" + adSession.getAdSessionId() + ").impressionOccurred !!!");
                // impressionFired is set before a posted call runs, so a second fireImpression
                // arriving in between cannot post a second impression.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    try {
                        adEvents.impressionOccurred();
                    } catch (IllegalStateException e) {
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adEvents.impressionOccurred();
                            } catch (IllegalStateException e) {
                            }
                        }
                    });
                }
                impressionFired = true;
            } else {
                AdLog.log("AbsOmController", "adSession(" + adSession.getAdSessionId() + ") impression fired !!!");
            }
            return;
        }

        // Only a missing session or configuration is logged; a session that is unstarted, finished
        // or not natively owned is skipped without a message.
        if (adSession == null) {
            AdLog.log("AbsOmController", "adSession null, impression not fired");
        } else if (sessionConfig == null) {
            AdLog.log("AbsOmController", "adSessionConfiguration null, impression not fired");
        }
    }

    @Override
    public boolean isSessionStarted() {
        return sessionStarted;
    }

    @Override
    public void clearObstructions() {
        if (obstructions != null) {
            obstructions.clear();
        }
    }

    /**
     * Needs a session from one of the helper builders and must run before fireImpression and the
     * media callbacks, since it creates MediaEvents and sets sessionStarted. MediaEvents is
     * created on the calling thread, before start is called or posted, and sessionStarted becomes
     * true immediately even when start is only posted.
     */
    @Override
    public void startSession() {
        if (adSession == null) return;
        if (sessionFinished) return;

        if (sessionConfig.isNativeMediaEventsOwner()) {
            mediaEvents = MediaEvents.createMediaEvents(adSession);
        }

        if (Looper.getMainLooper() == Looper.myLooper()) {
            adSession.start();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adSession.start();
                }
            });
        }
        AdLog.log("OPEN-MEASUREMENT", "adSession(" + adSession.getAdSessionId() + ").start !!");
        sessionFinished = false;
        sessionStarted = true;
    }

    /**
     * On the main thread the session is finished and dropped at once; from any other thread the
     * finish is posted, and the posted task checks the field again, so a second posted finish does
     * nothing. sessionFinished is set right away in both cases, so callbacks stop even before a
     * posted finish runs.
     */
    @Override
    public void finishSession() {
        AdLog.log("AbsOmController", "adSession is null ? " + (adSession == null));
        if (adSession != null) {
            AdLog.log("OPEN-MEASUREMENT", "adSession(" + adSession.getAdSessionId() + ").finish invoked!!");
            if (Looper.getMainLooper() == Looper.myLooper()) {
                adSession.finish();
                adSession = null;
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (adSession != null) {
                            adSession.finish();
                            adSession = null;
                        }
                    }
                });
            }
            sessionFinished = true;
        }
    }

    @Override
    public void onPlayerStateChange(PlayerState playerState) {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.playerStateChange(playerState);
        }
    }

    @Override
    public void onStart(float duration, float volume) {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.start(duration, volume);
        }
    }

    @Override
    public void onUserInteraction(InteractionType interactionType) {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.adUserInteraction(interactionType);
        }
    }

    @Override
    public void onVolumeChange(long volume) {
        if (sessionFinished) return;

        if (mediaEvents != null) {
            mediaEvents.volumeChange(volume);
        }
    }

    @Override
    public void registerView(View adView) {
        AdLog.log("AbsOmController", new StringBuilder().append("adView is null ? ").append(adView == null).toString());
        // A call made before any session exists is ignored without setting viewRegistered, so it
        // can be repeated once a session is built.
        if (!viewRegistered) {
            if (adSession != null) {
                AdLog.log("OPEN-MEASUREMENT", "adSession(" + adSession.getAdSessionId() + ").registerAdView");
                adSession.registerAdView(adView);
                viewRegistered = true;
            }
        }
    }

    @Override
    public void setObstructions(List<VponObstructView> obstructions) {
        this.obstructions = obstructions;
    }

    /**
     * Maps the ad request's obstruction purpose to the SDK enum; any value other than the three
     * named ones becomes OTHER.
     */
    public final FriendlyObstructionPurpose toOmPurpose(VponAdRequest.FriendlyObstructionPurpose purpose) {
        switch (purpose) {
            case VIDEO_CONTROLS:
                return FriendlyObstructionPurpose.VIDEO_CONTROLS;
            case CLOSE_AD:
                return FriendlyObstructionPurpose.CLOSE_AD;
            case NOT_VISIBLE:
                return FriendlyObstructionPurpose.NOT_VISIBLE;
            default:
                return FriendlyObstructionPurpose.OTHER;
        }
    }

    /**
     * Passing false makes both helper builders return null for later sessions; a session that
     * already exists is left untouched.
     */
    @Override
    public void setStringValid(boolean validate) {
        AdLog.log("OPEN-MEASUREMENT", "OMStringValidate : " + validate);
        this.omStringValid = validate;
    }
}
