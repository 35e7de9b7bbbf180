// A stand-in for AdMob's legacy mediation API (play-services-ads is not served), not the real library.
package com.google.android.gms.ads.mediation;

public interface MediationBannerListener {

	void onAdLoaded(MediationBannerAdapter adapter);

	void onAdFailedToLoad(MediationBannerAdapter adapter, int errorCode);

	void onAdOpened(MediationBannerAdapter adapter);

	void onAdClosed(MediationBannerAdapter adapter);

	void onAdLeftApplication(MediationBannerAdapter adapter);
}
