// A stand-in for AdMob's legacy mediation API (play-services-ads is not served), not the real library.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.NativeMediationAdRequest;

public interface CustomEventNative extends CustomEvent {

	void requestNativeAd(Context context, CustomEventNativeListener listener, String serverParameter,
			NativeMediationAdRequest mediationAdRequest, Bundle customEventExtras);
}
