/*
 * Runs a native ad. When the ad response arrives, onAdReceived parses the ad URL's query
 * parameters into the caller's NativeAdData, the click-through link and a list of third-party
 * tracking URLs, then tells the loaded listener. When the publisher supplies its ad view,
 * setAdView finds the media view, routes clicks to onAdClicked and starts exposure tracking
 * through ExposureTracker. These two calls can arrive in either order; each checks what the other
 * has set (adReady, adView, mediaView, nativeAdData) before starting observation, the video cover
 * and the measurement session. For video covers, FullscreenPlayerListener hands the web view to a
 * full-screen activity on FULLSCREEN and finishes that activity on NORMAL; restoreStoredView puts
 * a stored view back into the media view.
 */
package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.iab.omid.library.vpon.adsession.media.PlayerState;
import com.vpon.ads.ViewManager;
import com.vpon.ads.VponAdActivity;
import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponMediaView;
import com.vpon.ads.VponNativeAd;
import com.vpon.pojo.VponObstructView;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAdController extends AbsAdController {
    /**
     * The first VponMediaView found under the ad view. It holds the NativeWebView for video covers
     * and is the region ExposureTracker measures for the video listener.
     */
    public VponMediaView mediaView;

    /**
     * Shared by the root ad view and every VponMediaView inside it, so a tap that reaches any of
     * them ends in onAdClicked.
     */
    public View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NativeAdController.this.onAdClicked();
        }
    };

    /**
     * Makes the third-party trackers fire only on the first impression; cleared by reset.
     */
    public boolean trackersFired  = false;
    public VponNativeAd.NativeAdData nativeAdData = null;
    /**
     * Click-through target taken from the "lnk" query parameter; stays null if the ad URL has
     * none.
     */
    public String linkUrl = null;
    /**
     * Filled by parseNativeAdData from thr_track, tr0 to tr9 and thr_track_array, in that order,
     * and sent in onImpression; duplicates are kept, so a URL given twice is requested twice.
     */
    public List<String> thirdPartyTrackingUrls = new ArrayList<>();

    /**
     * Set through setOnNativeAdLoadedListener; while it is null, onAdReceived skips parsing the ad
     * URL entirely.
     */
    public VponNativeAd.OnNativeAdLoadedListener adLoadedListener = null;

    /**
     * True between the FULLSCREEN and NORMAL player states; while true, the media exposure rate is
     * reported as 100.
     */
    public boolean fullscreen = false;

    /**
     * Clears the one-shot flag and swaps in an empty tracker list, so trackers from an earlier ad
     * are not sent again with the next one.
     */
    @Override
    public void reset() {
        super.reset();
        trackersFired  = false;
        thirdPartyTrackingUrls = new ArrayList<>();
    }

    @Override
    public String getAdType() {
        return "na";
    }

    /**
     * Copies each query parameter of the ad URL into a flat JSON object of string values, after
     * "isIOS": false, skipping the display and rating keys listed below. Example:
     * "?title=A&lnk=B&x=1" gives {"isIOS":false,"lnk":"B","x":"1"}. A repeated key keeps its first
     * value, and with no ad data or URL the result is "{}".
     */
    public String toJsonParams() {
        JSONObject j = new JSONObject();
        List<String> keys2Exclude = Arrays.asList("icon_url", "title", "icon_w", "icon_h",
                "cover_w", "cover_h", "social_c", "body", "r_s", "r_v", "ad_label","om");

        if (adData != null && adData.getUrl() != null) {
            Uri u = Uri.parse(adData.getUrl());

            try {
                j.put("isIOS", false);
                for (String key : u.getQueryParameterNames()) {
                    if (keys2Exclude.contains(key))
                        continue;
                    j.put(key, u.getQueryParameter(key));
                }
            }
            catch (JSONException jsonE) {

            }
        }

        return j.toString();
    }

    public NativeAdController(Context context, String licenseKey) {
        super(context, licenseKey);
    }

    /**
     * Forwards playback start to the video listener, if one is set.
     */
    public void notifyAdStarted() {
        if (videoAdListener != null) {
            videoAdListener.onAdStarted();
        }
    }

    public void notifyAdEnded() {
        if (videoAdListener != null) {
            videoAdListener.onAdEnded();
        }
    }

    /**
     * Puts the view held by ViewManager back into the media view, but only if the media view is
     * empty, then resumes observing. Nothing happens unless adView is a ViewGroup.
     */
    public void restoreStoredView() {
        if (adView != null && adView instanceof ViewGroup) {
            ViewGroup viewGroup = findMediaView((ViewGroup) adView);

            if (viewGroup != null) {
                View view = ViewManager.getStoredView();
                if (viewGroup.getChildCount() == 0 && view != null) {
                    // moveView detaches the view from its current parent first, since a view can
                    // have only one parent.
                    moveView(view, viewGroup);
                }
            }

            setObserving(true);
        }
    }

    @Override
    public void onAdClicked() {
        // This click carries no touch coordinates, so -1, -1 is recorded before the base click
        // handling.
        setClickPosition("-1", "-1");
        super.onAdClicked();

        AdLog.debug("VponNativeAdController", "linkUrl : " + linkUrl);
        // linkUrl is whatever the last parsed "lnk" parameter was, or null.
        openLandingPage(linkUrl);
    }

    @Override
    public void clearAd() {
        super.clearAd();
    }

    @Override
    public void onImpression() {
        super.onImpression();

        // The flag is set after the loop whatever the outcome, so a tracker whose request could
        // not be set up is not retried on later impressions.
        if (!trackersFired) {
            for (String url : thirdPartyTrackingUrls) {
                try {
                    // Each request is sent with the default web-view user agent for the
                    // controller's context.
                    HttpClient.getInstance(AdWebView.getDefaultUserAgent(contextRef.get())).sendRequest(url,
                            new AbsVponAdController.ResponseCallback("ThirdPartyTracking", true));
                } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    AdLog.error("VponNativeAdController", e.getMessage(), e);
                }
            }

            trackersFired = true;
        }
    }

    @Override
    public MeasureController getViewabilityTracker() {
        // A video measurement controller is built only when none exists yet, the measurement
        // config type is "n" and the cover URL contains ".mp4". It is stored in measureController,
        // so later calls fall through to the base method.
        if (this.measureController == null && "n".equals(adData.getOmConfig().getType())) {
            if ( (nativeAdData != null)
                    && (nativeAdData.getCoverUrl() != null)
                    && (nativeAdData.getCoverUrl().contains(".mp4")) ) {
                AdLog.debug("VponNativeAdController", "getOpenMeasureController null, construct new");
                return this.measureController = new VideoOmController(getContext(), adData.getOmConfig().getParams(), true);
            }
        }

        return super.getViewabilityTracker();
    }

    @Override
    public void setAdView(View v) {
        super.setAdView(v);
        if (v instanceof ViewGroup) {
            // A view that is not a ViewGroup leaves mediaView as it was.
            mediaView = findMediaView((ViewGroup)v);
        }
        // Observation is stopped before a new ExposureTracker replaces the old one. It is
        // restarted here only if the ad has already arrived; otherwise onAdReceived restarts it.
        setObserving(false);

        viewTreeListener = new ExposureTracker(v);
        if (adReady) {
            obsReady = true;
            setObserving(true);
        }
        else {
            AdLog.warn("VponNativeAdController", "not match condition to check viewability check, isAdReady = false");
        }

        // Clicks are routed before the video cover is attached, so the NativeWebView added by
        // attachVideoCover is not walked here.
        prepareClickableViews(v);
        v.setOnClickListener(rootClickListener);
        attachVideoCover();

        // The isSessionStarted check stops a repeated setAdView, or one made after onAdReceived
        // already started a session, from starting another.
        if (isTrackingEnabled()) {
            MeasureController tracker = getViewabilityTracker();
            if (tracker != null && !tracker.isSessionStarted()) {
                tracker.registerView(v);
                tracker.startSession();
                tracker.notifyLoaded();
            }
        }
    }

    /**
     * Walks the whole subtree depth first. Any clickable descendant is made non-clickable unless
     * tagged "MEDIAVIEW_WEBVIEW_CLICK", "VponMediaView" or "webview", so its touches fall through
     * to the root's click listener.
     */
    public final void prepareClickableViews(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)view;
            int childCount = parent.getChildCount();

            // The return ends the whole method once every child is handled; nothing follows the
            // loop.
            for (int i=0; ; ++i) {
                if (i >= childCount) {
                    return;
                }
                View childView = parent.getChildAt(i);

                if (childView.isClickable()) {
                    AdLog.info("VponNativeAdController", "tag : " + childView.getTag());
                    if (!"MEDIAVIEW_WEBVIEW_CLICK".equals(childView.getTag()) && !"VponMediaView".equals(childView.getTag()) && !"webview".equals(childView.getTag())) {
                        childView.setClickable(false);
                    }
                }

                // setOnClickListener also makes the media view clickable again, even if it was
                // just cleared above.
                if (childView instanceof VponMediaView)
                    childView.setOnClickListener(rootClickListener);

                if (childView instanceof ViewGroup) {
                    prepareClickableViews(childView);
                }
            }
        }
        else {
            // Only the top-level call can reach this, because the recursion passes only ViewGroup
            // children.
            AdLog.error("VponNativeAdController", "view is not a viewGroup");
        }
    }

    /**
     * Enabling also dispatches a global-layout event on the ad view's tree, so its listeners run
     * at once instead of waiting for the next real layout.
     */
    @Override
    public void setObserving(boolean enable) {
        AdLog.debug("enableVisibilityMonitor", "enableVisibilityMonitor:" + enable);

        super.setObserving(enable);
        if (enable) {
            if (adView != null && viewTreeListener != null) {
                ViewTreeObserver obs = adView.getViewTreeObserver();
                obs.dispatchOnGlobalLayout();
            }
        }
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdReceived(AdData adData) {
        super.onAdReceived(adData);
        // adReady lets a later setAdView start observation straight away.
        adReady = true;
        onRequestFailed(null);

        if (adLoadedListener != null && adData.getUrl() != null) {
            Uri u = Uri.parse(adData.getUrl());

            // Fills the object given to loadNativeAd in place and also sets linkUrl and the
            // tracker list, so all three stay unset if no loaded listener is registered.
            nativeAdData = parseNativeAdData(u);

            adLoadedListener.onNativeAdLoaded(nativeAdData);
        }

        // Observation starts here only if the ad view came first; otherwise setAdView starts it.
        if(adView != null){
            obsReady = true;
            setObserving(true);
        }else{
            AdLog.warn("VponNativeAdController", "not match condition to check viewability check, adView null");
        }
        // Called from both here and setAdView: whichever runs last has both mediaView and the
        // parsed cover URL.
        attachVideoCover();

        if (isTrackingEnabled()) {
            MeasureController tracker = getViewabilityTracker();
            if (tracker != null) {
                // prepareSession runs on every received ad. Registering the view and starting the
                // session need the ad view, and setAdView does both if the view arrives later.
                tracker.prepareSession();
                if (adView != null) {
                    tracker.registerView(adView);
                    tracker.startSession();
                    tracker.notifyLoaded();
                }
            }
        }
    }

    /**
     * The object passed in is kept and filled later by parseNativeAdData, so it must not be null
     * when a loaded listener is set and an ad with a URL arrives.
     */
    public void loadNativeAd(ControllerAdRequest request, AdLoadCallback callback, VponNativeAd.NativeAdData nativeAdData) {
        this.nativeAdData = nativeAdData;

        loadAdConfig(request, callback);
    }

    /**
     * Sets each field only when its query parameter is present and non-empty, so fields the URL
     * lacks keep the values already in nativeAdData.
     */
    public final VponNativeAd.NativeAdData parseNativeAdData(Uri u) {
        String title = u.getQueryParameter("title");
        if (title != null && !title.isEmpty())
            nativeAdData.setTitle(title);

        String iconUrl = u.getQueryParameter("icon_url");
        String iconWidth = u.getQueryParameter("icon_w");
        String iconHeight = u.getQueryParameter("icon_h");
        if (iconUrl != null && !iconUrl.isEmpty()) {
            // Icon size defaults to 128 × 128. A missing, empty or non-numeric icon_w or icon_h
            // keeps its own default, e.g. icon_w="abc" with icon_h="64" gives 128 × 64.
            int w = 128;
            int h = 128;

            if (iconWidth != null && !iconWidth.isEmpty()) {
                try {
                    w = Integer.parseInt(iconWidth);
                } catch (Exception e) {
                    w = 128;
                    // fault tolerance
                }
            }

            if (iconHeight != null && !iconHeight.isEmpty()) {
                try {
                    h = Integer.parseInt(iconHeight);
                } catch (Exception e) {
                    h = 128;
                    // fault tolerance
                }
            }

            nativeAdData.setIcon(w, h, iconUrl);
        }


        String coverUrl = u.getQueryParameter("cover_url");
        String coverWidth = u.getQueryParameter("cover_w");
        String coverHeight = u.getQueryParameter("cover_h");
        if (coverUrl != null && !coverUrl.isEmpty()) {
            // Cover size defaults to 1200 × 627, each dimension falling back on its own in the
            // same way.
            int w = 1200;
            int h = 627;

            if (coverWidth != null && !coverWidth.isEmpty()) {
                try {
                    w = Integer.parseInt(coverWidth);
                } catch (Exception e) {
                    w = 1200;
                    // fault tolerance
                }
            }

            if (coverHeight != null && !coverHeight.isEmpty()) {
                try {
                    h = Integer.parseInt(coverHeight);
                } catch (Exception e) {
                    h = 627;
                    // fault tolerance
                }
            }

            // The cover URL is also stored by itself, because the ".mp4" checks elsewhere read
            // getCoverUrl.
            nativeAdData.setCoverUrl(coverUrl);
            nativeAdData.setCoverImage(w, h, coverUrl);
        }

        String socialContent = u.getQueryParameter("social_c");
        if (socialContent != null && !socialContent.isEmpty())
            nativeAdData.setSocialContent(socialContent);

        String body = u.getQueryParameter("body");
        if (body != null && !body.isEmpty())
            nativeAdData.setBody(body);

        String actionName = u.getQueryParameter("action_name");
        if (actionName != null && !actionName.isEmpty())
            nativeAdData.setCallToAction(actionName);


        String ratingScale = u.getQueryParameter("r_s");
        String ratingValue = u.getQueryParameter("r_v");
        if (ratingScale != null && !ratingScale.isEmpty()) {
            // A missing rating value falls back to the scale, so r_s=5 with no r_v gives a rating
            // of 5 out of 5.
            if (ratingValue == null || ratingValue.isEmpty()) {
                ratingValue = ratingScale;
            }

            double rs = Double.parseDouble(ratingScale);
            double rv = Double.parseDouble(ratingValue);

            nativeAdData.setRating(rv,rs);
        }

        String lnk = u.getQueryParameter("lnk");
        if (lnk != null && !lnk.isEmpty()) {
            linkUrl = lnk;
        }

        // thr_track is added as it is. tr0 to tr9 must start with "http" in any letter case: a
        // value starting "HTTPS" passes, one starting "ftp" does not.
        String src = u.getQueryParameter("thr_track");
        if (src != null && !src.isEmpty()) {
            thirdPartyTrackingUrls.add(src);
        }
        for (int i = 0; i < 10; ++i) {
            src = u.getQueryParameter("tr" + i);
            if (src != null && !src.isEmpty() && src.toLowerCase().startsWith("http"))
                thirdPartyTrackingUrls.add(src);
        }

        // thr_track_array is a JSON object whose "urls" array is appended in order. If parsing
        // fails partway, the URLs added before the bad entry stay in the list.
        src = u.getQueryParameter("thr_track_array");
        if (src != null && !src.isEmpty()) {
            JSONObject trackingArray = null;
            try {
                trackingArray = new JSONObject(src);
                JSONArray urls = trackingArray.getJSONArray("urls");
                for (int i = 0; i < urls.length(); ++i) {
                    thirdPartyTrackingUrls.add(urls.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AdLog.debug("VponNativeAdController", "thirdPartyTrackingUrls.size : " + thirdPartyTrackingUrls.size());

        return nativeAdData;
    }

    public void setOnNativeAdLoadedListener(VponNativeAd.OnNativeAdLoadedListener listener) {
        adLoadedListener = listener;
    }

    public void attachToWebView(NativeWebView webView) {
        // When tracking is on, the measurement tracker also serves as the player's listener;
        // otherwise the listener is null. The player listener is built with the current ad URL.
        MeasureController.Listener listener = isTrackingEnabled()? (MeasureController.Listener) getViewabilityTracker() : null;

        webView.bind(this,
                new FullscreenPlayerListener(getContext(), listener, new AdUrl(adData.getUrl())));
    }

    /**
     * A video cover plays in the publisher's media view, in a NativeWebView bound to this ad; an
     * image cover, or a media view that already shows something, is left alone.
     */
    public void attachVideoCover() {
        // Reached from both setAdView and onAdReceived; the child-count check turns a later call
        // into a no-op once a web view is in place.
        if (mediaView != null && mediaView.getChildCount() == 0 && nativeAdData != null
                && nativeAdData.getCoverUrl() != null && nativeAdData.getCoverUrl().contains(".mp4")) {
            NativeWebView webView = new NativeWebView(getContext());
            mediaView.addView(webView);
            AdControllerFactory.attachToWebView(this, webView);
        }
    }

    /**
     * Depth-first search for the first VponMediaView in child order below viewGroup; the group
     * itself is not tested. Returns null when none is found, or when the controller's adView is
     * not a ViewGroup.
     */
    public VponMediaView findMediaView(ViewGroup viewGroup) {
        VponMediaView r = null;
        if (adView instanceof ViewGroup) {
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View v = viewGroup.getChildAt(i);

                if (v instanceof VponMediaView) {
                    return (VponMediaView) v;
                }
                else if (v instanceof ViewGroup) {
                    r = findMediaView((ViewGroup) v);
                    if (r != null)
                        return r;
                }
            }
        }

        return r;
    }

    /**
     * A view can have only one parent, and addView on a view that already has one throws
     * IllegalStateException, so the view is removed from its current parent first.
     */
    public void moveView(@NonNull View v, @NonNull ViewGroup targetViewGroup) {
        if (v.getParent() != null) {
            ViewParent p = v.getParent();

            if (p instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)p;
                vg.removeView(v);
            }
        }

        targetViewGroup.addView(v);
    }

    /**
     * Gives the base exposure listener the controller's license key, ad type and view lists. It
     * stores each overall viewable percentage in viewablePercent and, for the video listener,
     * works out a separate rate for the media view alone.
     */
    public class ExposureTracker extends AbsExposureListener {
        public Rect mediaVisibleRect = new Rect();
        public Rect renderRect = new Rect();

        public int[] location = new int[]{0, 0};

        public ExposureTracker(View adView) {
            super(adView);
        }

        @Override
        public String getAdType() {
            return NativeAdController.this.getAdType();
        }

        @Override
        public List<VponObstructView> getObstructViews() {
            return NativeAdController.this.obstructViews;
        }

        @Override
        public String getLogPrefix() {
            return NativeAdController.this.licenseKey;
        }

        @Override
        public List<VponObstructView> getCoveredObstructs() {
            return NativeAdController.this.friendlyObstructions;
        }

        @Override
        public List<View> getOverlapViews() {
            return NativeAdController.this.observedViews;
        }

        @Override
        public void onExposed() {
            NativeAdController.this.scheduleObsPayload();
        }

        @Override
        public void onViewablePercentChanged(double percent, Rect exposedRect, Rect totalRect, Rect clipRect) {
            AdLog.debug("VponNativeAdController",
                    "onExposureChanged(" + percent + "/" + (exposedRect != null? exposedRect.toShortString() : "N/A") + ")");

            NativeAdController.this.viewablePercent = percent;

            // The media rate is only computed when a video listener is set, a media view exists
            // and some of it is visible on screen.
            if (NativeAdController.this.videoAdListener != null && mediaView != null && mediaView.getGlobalVisibleRect(mediaVisibleRect)) {
                // isShown also checks the visibility of every ancestor, so a visible rect alone is
                // not enough.
                if (!mediaView.isShown()) {
                    return;
                }

                int visibleWidth = mediaVisibleRect.width();
                int visibleHeight = mediaVisibleRect.height();

                mediaView.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                // renderRect is the media view's full on-screen box, clipped or not.
                renderRect.set(left, top, left + mediaView.getWidth(), top + mediaView.getHeight());

                Rect rect = new Rect();
                double coveredrate = 100;
                if(!fullscreen){
                    if (isCovered(mediaView, rect, false)) {
                        coveredrate = computeVisibleRatio(mediaView, rect);
                    } else {
                        // Visible area over full area: a 300 × 150 visible part of a 300 × 200
                        // view gives 100 × 45000 / 60000 = 75.
                        coveredrate = 100.0 * ((double) (visibleWidth * visibleHeight) / (renderRect.width() * renderRect.height()));
                    }
                }
                AdLog.debug("VponNativeAdController", "Media onExposureChanged(" + coveredrate + "/" + mediaVisibleRect.toShortString() + "/" + renderRect.toShortString() + ")");
                // The clip rect argument is always null in the media report.
                NativeAdController.this.videoAdListener.onExposureChanged(coveredrate, mediaVisibleRect, null, renderRect);
            }
        }
    }

    /**
     * Player callbacks for the NativeWebView. It switches the ad between its inline view and the
     * full-screen activity, and passes video start, end and click on to the controller.
     */
    public class FullscreenPlayerListener extends BaseMediaController {
        public FullscreenPlayerListener(Context context, MeasureController.Listener listener, AdUrl adUrl) {
            super(context, listener, adUrl);
        }

        @Override
        public void onPlayerStateChanged(PlayerState playerState) {
            // For FULLSCREEN, fullscreen is set as soon as adData exists. Then the web view in the
            // media view is handed to ViewManager and VponAdActivity is started.
            if (PlayerState.FULLSCREEN.equals(playerState)) {
                if (NativeAdController.this.adData == null) {
                    AdLog.error("VponNativeAdController", "onClick called, but vponAdData null");
                    return;
                }

                fullscreen = true;

                if (!(NativeAdController.this.adView instanceof ViewGroup)) {
                    AdLog.error("VponNativeAdController", "onClick called, but adview not view group");

                    return;
                }

                ViewGroup vg = NativeAdController.this.findMediaView((ViewGroup) NativeAdController.this.adView);

                if (vg == null || !(vg.getChildAt(0) instanceof NativeWebView)) {
                    AdLog.error("VponNativeAdController", "onClick called, but VponNativeWebView not found");
                    return;
                }

                ViewManager.setStoredView(vg.getChildAt(0));
                Intent intent = new Intent(NativeAdController.this.getContext(), VponAdActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // NEW_TASK is needed when an activity is started from a context that is not itself
                // an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("k3y_vp0n_controller_", NativeAdController.this.adData.getControllerKey());

                // The controller is registered under the same key that goes into the intent extra.
                NativeAdController.this.registerController(NativeAdController.this.adData.getControllerKey(), NativeAdController.this);

                NativeAdController.this.getContext().startActivity(intent);
            }
            else if (PlayerState.NORMAL.equals(playerState)) {
                // NORMAL finishes the full-screen activity if one is known.
                fullscreen = false;
                if (NativeAdController.this.activity != null) {
                    NativeAdController.this.activity.finish();
                }
            }

            // The base handling runs after the switch for every state.
            super.onPlayerStateChanged(playerState);
        }

        @Override
        public void onVideoStarted(float duration, float volume) {
            super.onVideoStarted(duration, volume);
            AdControllerFactory.startNativeAd(NativeAdController.this);
        }

        @Override
        public void onVideoEnded() {
            super.onVideoEnded();
            AdControllerFactory.stopNativeAd(NativeAdController.this);
        }

        @Override
        public void onVideoClicked() {
            super.onVideoClicked();
            // A tap on the video counts as an ad click and opens linkUrl.
            NativeAdController.this.onAdClicked();
        }
    }
}
