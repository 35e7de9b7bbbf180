/*
 * Banner view that creates its controller on the first loadAd and keeps it until destroy. The
 * listener and the last request are kept on the view. A listener set before the controller exists
 * is therefore applied at load time, and resume can reload with the same request. pause stops the
 * refresh timer; destroy clears the ad, drops the controller and empties the view.
 */
package com.vpon.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import pelvarix.AdControllerFactory;
import pelvarix.AdLoader;
import pelvarix.BannerController;

/**
 * A banner ad view: loadAd asks the ad server and shows the creative inside this view.
 */
public class VponBanner extends RelativeLayout {
    private final String licenseKey;
    private final VponAdSize adSize;
    private AdLoader controller = null;
    private VponAdListener adListener = null;
    private VponAdRequest lastRequest = null;

    public VponBanner(Context context, String licenseKey, VponAdSize adSize) {
        super(context);
        this.licenseKey = licenseKey;
        this.adSize = adSize;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public VponAdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(VponAdListener listener) {
        adListener = listener;
        // Before the first load there is no controller yet; loadAd passes the stored listener on
        // when it creates one.
        if (controller != null) controller.setAdListener(listener);
    }

    public void loadAd(VponAdRequest request) {
        if (controller == null) {
            // Created lazily with this view as its host; later loads reuse it.
            controller = AdControllerFactory.createBannerController(this);
        }
        // Kept for resume, which calls loadAd again with this same object.
        lastRequest = request;
        controller.setAdListener(adListener);
        // A null request throws NullPointerException here.
        controller.loadAdConfig(request.getRequest(), null);
    }

    /**
     * Stops the refresh while the host is paused.
     */
    public void pause() {
        // Only a BannerController has a refresh timer; other loaders are left alone.
        if (controller instanceof BannerController) {
            ((BannerController) controller).cancelRefreshTimer();
        }
    }

    /**
     * Loads a fresh ad when the banner refreshes itself.
     */
    public void resume() {
        // Reloads only after a load, and only when the last request has refresh enabled; after
        // destroy there is no controller, so nothing is reloaded.
        if (controller != null && lastRequest != null && lastRequest.getRequest().isRefreshEnabled()) {
            loadAd(lastRequest);
        }
    }

    public void destroy() {
        if (controller != null) {
            controller.clearAd();
            // Dropping the controller makes the next loadAd build a new one.
            controller = null;
        }
        removeAllViews();
    }
}
