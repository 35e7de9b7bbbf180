/*
 * Builds ad controllers and gives static entry points that work on them through the common
 * AdControllerApi type. createController picks a concrete class from a slot-type string, while the
 * splash, in-read and banner creators construct their class directly. Every other helper casts its
 * controller argument to one concrete class (NativeAdController, InterstitialController,
 * SplashController or InReadController) and forwards a single call. The caller must therefore pass
 * an instance of that class, or the cast throws ClassCastException. The factory keeps no state of
 * its own.
 */
package pelvarix;

import android.content.Context;
import android.view.ViewGroup;

import com.vpon.ads.VponBanner;
import com.vpon.ads.VponInReadAd;
import com.vpon.ads.VponNativeAd;
import com.vpon.ads.VponSplashAd;
import com.vpon.pojo.SplashAdData;
import com.vpon.view.VponVideoView;

public class AdControllerFactory {

    /**
     * Only the two exact strings below are recognised, and any other slot type, including a
     * differently cased one, yields null, so callers must check the result. A null slotType makes
     * the string switch throw NullPointerException.
     */
    public static AdControllerApi createController(String slotType, Context context, String slotId) {
        switch (slotType) {
            case "_vpon_ctrl_native":
                return new NativeAdController(context, slotId);
            case "_vpon_ctrl_interstitial":
                return new InterstitialController(context, slotId);
            default:
                return null;
        }
    }

    /**
     * The splash controller needs the container view and an ad count, so it has its own creator
     * and is never chosen through createController.
     */
    public static AdControllerApi createSplashController(Context context, String slotId, ViewGroup viewGroup, int adCount) {
        return new SplashController(context, slotId, viewGroup, adCount);
    }

    public static AdHost createInReadController(VponInReadAd inReadAd) {
        return new InReadController(inReadAd);
    }

    public static AdLoader createBannerController(VponBanner vponBanner) {
        return new BannerController(vponBanner);
    }

    public static AdControllerApi takeController(String controllerKey) {
        // Returns whatever controller is registered for this key, which may be null.
        return AbsVponAdController.takeController(controllerKey);
    }

    /**
     * This is the same call as showInterstitial except that showAd receives false instead of true,
     * and both require an InterstitialController.
     */
    public static void showInterstitialInVponAdActivity(AdControllerApi controller) {
        ((InterstitialController)controller).showAd(false);
    }

    public static void showInterstitial(AdControllerApi controller) {
        ((InterstitialController)controller).showAd(true);
    }

    public static void loadNativeAd(AdControllerApi controller, ControllerAdRequest request, AdControllerApi.AdLoadCallback callback, VponNativeAd.NativeAdData nativeAdData) {
        ((NativeAdController)controller).loadNativeAd(request, callback, nativeAdData);
    }

    /**
     * The response and the needRestore flag pass straight through, and what needRestore changes is
     * decided inside SplashController.loadSplashAd.
     */
    public static void loadSplashAd(AdControllerApi controller, ControllerAdRequest request, AdControllerApi.AdLoadCallback callback, SplashAdData response, boolean needRestore) {
        ((SplashController) controller).loadSplashAd(request, callback, response, needRestore);
    }

    public static void setNativeAdLoadedListener(AdControllerApi controller, VponNativeAd.OnNativeAdLoadedListener listener) {
        ((NativeAdController)controller).setOnNativeAdLoadedListener(listener);
    }

    public static void attachToWebView(AdControllerApi controller, NativeWebView actionWebView) {
        ((NativeAdController)controller).attachToWebView(actionWebView);
    }

    public static void startNativeAd(AdControllerApi controller) {
        ((NativeAdController)controller).notifyAdStarted();
    }

    public static void stopNativeAd(AdControllerApi controller) {
        ((NativeAdController)controller).notifyAdEnded();
    }

    public static void setVideoAdListener(AdControllerApi controller, AdLoader.VideoAdListener listener) {
        ((NativeAdController)controller).setVideoAdListener(listener);
    }

    public static void setSplashListener(AdControllerApi controller, VponSplashAd.SplashAdListener listener) {
        ((SplashController)controller).setSplashAdListener(listener);
    }

    public static String getNativeAdParams(AdControllerApi controller) {
        return ((NativeAdController)controller).toJsonParams();
    }

    public static void setSplashTimeout(AdControllerApi controller, int adTimeOut) {
        ((SplashController)controller).setAdTimeout(adTimeOut);
    }

    public static void restoreNativeAdView(AdControllerApi controller) {
        ((NativeAdController)controller).restoreStoredView();
    }

    public static int getSplashCountdown(AdControllerApi controller) {
        return ((SplashController)controller).getCountdown();
    }

    public static void setSplashSlotId(AdControllerApi controller, String bumpingSlotId) {
        ((SplashController)controller).setBumpingSlotId(bumpingSlotId);
    }

    /**
     * VideoStateDispatcher.onLoaded also reaches this method with its AdHost, so that host must be
     * an InReadController.
     */
    public static void setInReadAutoPlay(AdControllerApi controller, boolean isPlay) {
        ((InReadController)controller).setAutoPlay(isPlay);
    }

    public static VponVideoView getVideoView(AdControllerApi controller) {
        return ((InReadController)controller).createFullScreenView();
    }

    public static VideoStateDispatcher getVideoDispatcher(AdControllerApi controller) {
        return ((InReadController)controller).getViewershipListener();
    }
}
