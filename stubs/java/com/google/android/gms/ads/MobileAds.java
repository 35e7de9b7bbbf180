// A stand-in for AdMob's MobileAds (play-services-ads is not served), not the real library: no network, nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

	public static void initialize(Context context) {
	}

	public static void setRequestConfiguration(RequestConfiguration configuration) {
		requestConfiguration = configuration;
	}
}
