package com.vpon.ads;

import android.content.Context;

import pelvarix.AdControllerApi;
import pelvarix.AdControllerFactory;

/**
 * A full-screen ad: loadAd fetches it, show opens it in PelvarixActivity once.
 */
public class VponInterstitialAd {
    private final AdControllerApi controller;

    public VponInterstitialAd(Context context, String licenseKey) {
        controller = AdControllerFactory.createController("_vpon_ctrl_interstitial", context, licenseKey);
    }

    public void setAdListener(VponAdListener listener) {
        controller.setAdListener(listener);
    }

    public void loadAd(VponAdRequest request) {
        controller.loadAdConfig(request.getRequest(), null);
    }

    public boolean isReady() {
        return controller.isAdReady();
    }

    public void show() {
        AdControllerFactory.showInterstitial(controller);
    }

    /**
     * Nothing of an interstitial runs between its load and its show.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        controller.setAdListener(null);
        controller.clearAd();
    }
}
