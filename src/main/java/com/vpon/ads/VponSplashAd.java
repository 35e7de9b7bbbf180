package com.vpon.ads;

/**
 * Splash ads (shown through AdControllerFactory's splash controller).
 */
public class VponSplashAd {

    public interface SplashAdListener {
        void onAdShown(int countdown);

        void onCountdown(int secondsLeft);

        void onAdClicked();

        void onAdDismissed();
    }
}
