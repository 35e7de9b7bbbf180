// A stand-in for AdMob's legacy mediation API (play-services-ads is not served), not the real library.
package com.google.android.gms.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

/** The targeting of an ad request as AdMob hands it to an adapter. */
public interface MediationAdRequest {

	Date getBirthday();

	Set<String> getKeywords();

	Location getLocation();

	/** 1 tagged, 0 not tagged, -1 unspecified (AdMob's TAG_FOR_CHILD_DIRECTED_TREATMENT_* values). */
	int taggedForChildDirectedTreatment();
}
