package com.vpon.ads;

/**
 * What happens to an ad; override the events you need.
 */
public abstract class VponAdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
