// A stand-in for an AdMob internal (com.google.android.gms.ads.internal.util.v_2; play-services-ads is not served),
// not the real library: touchPTTService calls a() before it creates its notification channel; here it does nothing.
package com.google.android.gms.ads.internal.util;

public final class v_2 {

	public static void a() {
	}
}
