/*
 * Hosts a full-screen ad. When ad data arrives, onAdReceived inflates a container with a close
 * button, loads the ad into a new AdContentView placed beneath it, and starts an exposure tracker
 * on the container. showAd uses up the single-use adReady flag, unblocks image loading on the main
 * thread, registers this controller under the ad's controller key and starts a hosting activity
 * that carries that key. The tracker writes exposure measurements back into controller fields and,
 * on exposure, triggers scheduleObsPayload, which reports the ad as opened. clearAd, also reached
 * from the close button, finishes the activity, reports it closed and then runs base cleanup.
 */
package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.pelvarix.widget.PelvarixActivity;
import com.vpon.ads.R;
import com.vpon.ads.VponAdActivity;
import com.vpon.pojo.VponObstructView;

import java.util.List;

public final class InterstitialController extends AbsAdController {


    /**
     * Exposure tracker for the root container: its getters hand the controller's shared lists and
     * key to the base listener, and its callbacks store measurements in controller fields.
     */
    public class InterstitialViewTracker extends AbsExposureListener {

        public InterstitialViewTracker(View view) {
            super(view);
        }

        @Override
        public String getAdType() {
            return InterstitialController.this.getAdType();
        }

        @Override
        public List<VponObstructView> getObstructViews() {
            return obstructViews;
        }

        @Override
        public String getLogPrefix() {
            // The license key is reused as the log prefix.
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
            Logger.info("VponInterstitialController", "onAdViewVisible invoked!!");

            // Stores the exposure measured at this moment before scheduling, so the controller's
            // fields hold the values from the time of exposure.
            viewablePercent = getExposurePercent();
            visibleRect = getExposedRect();
            scheduleObsPayload();
        }

        @Override
        public void onViewablePercentChanged(double visiblePercent, Rect exposedRect, Rect totalRect, Rect clipRect) {
            // Only records the new measurements and the clip rectangle; unlike onExposed it
            // schedules nothing and fires no listener.
            InterstitialController.this.viewablePercent = visiblePercent;

            InterstitialController.this.visibleRect = exposedRect;
            InterstitialController.this.clipRect = clipRect;
        }
    }


    public InterstitialController(Context context, String licenseKey) {
        super(context, licenseKey);
    }


    /**
     * Inflated with a null parent and attachToRoot false, so the container stays detached until
     * the caller places it; the close button routes to clearAd.
     */
    public final ViewGroup createContainerView() {
        RelativeLayout container = (RelativeLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.vpon_interstitial_ad_container, null, false);
        container
                .findViewById(R.id.vpon_interstitial_default_close_btn)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.info("VponInterstitialController", "close clicked!!");
                        clearAd();
                    }
                });

        return container;
    }

    @Override
    public void loadAdConfig(ControllerAdRequest request, AdLoader.AdLoadCallback callback) {
        super.loadAdConfig(request, callback);

        // After base loading, the existing mraidController is kept when the web view failed and
        // dropped otherwise.
        if(webViewFailed){
            // DO NOTHING
        } else {
            mraidController = null;
        }
    }

    public void showAd(boolean isPelvarixSDK) {
        Logger.info("VponInterstitialController", "showInterstitialAd(" + isPelvarixSDK + ") invoked!!");

        // adReady is a one-shot guard, cleared before the null-data check, so a second call, or a
        // call that found null data, returns without showing anything.
        if (!adReady) {
                Logger.warn("VponInterstitialController", "InterstitialAd had been fired only once");
            return;
        }

        adReady = false;

        if (adData == null) {
            Logger.warn("VponInterstitialController", "showInterstitialAd invoked, but ad data null");
            return;
        }

        // View calls belong on the main thread, so from another thread the unblock is posted and
        // may run after the activity has already been started.
        if (webView != null){
            if (Looper.myLooper() != Looper.getMainLooper()){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        webView.setBlockLoadImage(false);
                    }
                });
            } else {
                webView.setBlockLoadImage(false);
            }
        }

        Intent intent = null;
        if (showListener != null ) {
            showListener.onShow();
        }
        
		// The controller is registered under the ad's controller key before the activity starts,
		// and the same key is sent as an intent extra.
		registerController(adData.getControllerKey(), this);

        intent = new Intent();

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // NEW_TASK is needed when the context that starts the activity may not itself be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("k3y_vp0n_controller_", adData.getControllerKey());

        // The flag picks which of two activity classes hosts the ad.
        if (isPelvarixSDK) {
            intent.setClass(getContext(), PelvarixActivity.class);
        } else {
            intent.setClass(getContext(), VponAdActivity.class);
        }

        getContext().startActivity(intent);
    }

    @Override
    public String getPlacementType() {
        return "mraid.PLACEMENT_TYPE.INTERSTITIAL";
    }

    /**
     * Order: finish the hosting activity, notify onAdClosed under listenerLock, then base cleanup.
     */
    @Override
    public void clearAd() {
        if (activity != null) {
            activity.finish();
        }

        synchronized (listenerLock) {
            if (adListener != null) {
                Logger.info("VPON-AD-LIFECYCLE", "###onAdClosed invoked!!");
                adListener.onAdClosed();
            }
        }
        super.clearAd();
    }

    /**
     * Reached from the tracker's onExposed, so onAdOpened fires when the container is exposed
     * rather than when showAd runs.
     */
    @Override
    public void scheduleObsPayload() {
        super.scheduleObsPayload();

        Logger.info("VPON-AD-LIFECYCLE", "###onAdOpened invoked!!");
        synchronized (listenerLock) {
            if (adListener != null) {
                adListener.onAdOpened();
            }
        }
    }


    @Override
    public void onAdReceived(AdData adData) {
        super.onAdReceived(adData);

        // The new container is set as the ad view before release() runs, and a fresh AdContentView
        // is created after it.
        ViewGroup rootView = createContainerView();
        setAdView(rootView);

        release();

        webView = new AdContentView(this);
        setShowListener((AdPresenter.ShowListener) webView);
        if (webView != null) {
            loadAdContent(webView, adData);

            // A view that still has a parent must be detached first, because addView throws when
            // the child already has one.
            final ViewParent viewParent = webView.getParent();

            boolean isViewGroup = viewParent instanceof ViewGroup;

            Logger.info("VponInterstitialController", "viewParent instanceOf ViewGroup ? " + isViewGroup);

            if (isViewGroup) {
                ((ViewGroup) viewParent).removeView(webView);
            }

            // Index 0 puts the web view beneath the container's existing children, such as the
            // close button, in drawing order.
            rootView.addView(webView, 0);
        }

        // The tracker observes the whole root container, not just the web view.
        viewTreeListener = new InterstitialViewTracker(rootView);
        setObserving(true);
    }

    @Override
    public String getAdType() {
        // Fixed ad type code; the tracker's getAdType returns this same value.
        return "mi";
    }
}
