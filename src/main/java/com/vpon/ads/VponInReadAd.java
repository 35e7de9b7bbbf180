package com.vpon.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import pelvarix.AdControllerFactory;
import pelvarix.AdHost;

/**
 * An in-read video ad: a view in the publisher's content that plays a VAST video while it is on
 * screen.
 */
public class VponInReadAd extends RelativeLayout {
    private final String licenseKey;
    private AdHost controller = null;

    public VponInReadAd(Context context, String licenseKey) {
        super(context);
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void loadAd(VponAdRequest request, VponAdListener listener) {
        if (controller == null) {
            controller = AdControllerFactory.createInReadController(this);
        }
        controller.setAdListener(listener);
        controller.loadAdConfig(request.getRequest(), null);
    }

    public void destroy() {
        if (controller != null) {
            controller.setAdListener(null);
            controller.clearAd();
            controller = null;
        }
    }
}
