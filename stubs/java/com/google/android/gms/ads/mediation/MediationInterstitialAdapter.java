// A stand-in for AdMob's legacy mediation API (play-services-ads is not served), not the real library.
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public interface MediationInterstitialAdapter extends MediationAdapter {

	void requestInterstitialAd(Context context, MediationInterstitialListener listener, Bundle serverParameters,
			MediationAdRequest mediationAdRequest, Bundle mediationExtras);

	void showInterstitial();
}
