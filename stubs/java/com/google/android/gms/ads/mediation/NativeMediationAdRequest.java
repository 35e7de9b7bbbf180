// A stand-in for AdMob's legacy mediation API (play-services-ads is not served), not the real library.
package com.google.android.gms.ads.mediation;

/** The targeting of a native ad request. */
public interface NativeMediationAdRequest extends MediationAdRequest {
}
