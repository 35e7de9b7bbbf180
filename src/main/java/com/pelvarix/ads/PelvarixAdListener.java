/*
 * Callbacks for an ad's events: received, failed with a PelvarixErrorCode, screen shown or
 * dismissed, and leaving the application.
 */
package com.pelvarix.ads;

/**
 * What happens to a Pelvarix ad.
 */
public interface PelvarixAdListener {
    void onPelvarixReceiveAd(PelvarixAd ad);

    void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode errorCode);

    void onPelvarixPresentScreen(PelvarixAd ad);

    void onPelvarixDismissScreen(PelvarixAd ad);

    void onPelvarixLeaveApplication(PelvarixAd ad);
}
