// A stand-in for AdMob's AdListener (play-services-ads is not served), not the real library.
package com.google.android.gms.ads;

public abstract class AdListener {

	/** Called by the stand-in AdView when loadAd has placed its banner. */
	public void onAdLoaded() {
	}
}
