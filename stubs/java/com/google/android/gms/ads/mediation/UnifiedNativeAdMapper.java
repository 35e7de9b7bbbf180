// A stand-in for AdMob's UnifiedNativeAdMapper (play-services-ads is not served), not the real library: it holds the
// native ad's assets that an adapter's mapper sets, for AdMob (here the example and tests) to read.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;

public abstract class UnifiedNativeAdMapper {

	private String headline;
	private String body;
	private String callToAction;
	private Double starRating;
	private NativeAd.Image icon;
	private List<NativeAd.Image> images;

	public final void setHeadline(String headline) {
		this.headline = headline;
	}

	public final String getHeadline() {
		return headline;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final String getBody() {
		return body;
	}

	public final void setCallToAction(String callToAction) {
		this.callToAction = callToAction;
	}

	public final String getCallToAction() {
		return callToAction;
	}

	public final void setStarRating(Double starRating) {
		this.starRating = starRating;
	}

	public final Double getStarRating() {
		return starRating;
	}

	public final void setIcon(NativeAd.Image icon) {
		this.icon = icon;
	}

	public final NativeAd.Image getIcon() {
		return icon;
	}

	public final void setImages(List<NativeAd.Image> images) {
		this.images = images;
	}

	public final List<NativeAd.Image> getImages() {
		return images;
	}

}
