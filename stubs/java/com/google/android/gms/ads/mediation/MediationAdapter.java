// A stand-in for AdMob's legacy mediation API (play-services-ads is not served), not the real library.
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {

	void onDestroy();

	void onPause();

	void onResume();
}
