/*
 * Translates Pelvarix request, size and listener objects into their Vpon SDK counterparts. Request
 * targeting is copied field by field into a VponAdRequest or an InternalAdRequest, and the five
 * Pelvarix banner sizes are matched to Vpon sizes. Vpon callbacks are adapted so each forwards to
 * a PelvarixAdListener with the matching Pelvarix ad and error code. All methods are static and
 * keep no state; the listener wrappers capture the ad and listener passed in, so every later
 * callback reports against those same objects.
 */
package com.pelvarix.ads;

import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponAdSize;
import com.vpon.ads.VponNativeAd;

import pelvarix.InternalAdRequest;

public class WrapperUtil {

	/**
	 * Copies publisher targeting from a PelvarixAdRequest into a VponAdRequest; a null request gives
	 * null rather than an empty request.
	 */
	public static VponAdRequest convertAdRequest(PelvarixAdRequest request) {
		// Stays null unless request is non-null, which is the only way this method returns null.
		VponAdRequest reqAd = null;
		if (request != null) {
			VponAdRequest.Builder builder = new VponAdRequest.Builder();
			builder.setBirthday(request.getBirthday());

			// Starts as UNKNOWN, so any Pelvarix gender other than FEMALE or MALE falls through
			// the default branch and is sent as UNKNOWN.
			VponAdRequest.Gender gender = VponAdRequest.Gender.UNKNOWN;
			switch (request.getGender()) {
			case FEMALE:
				gender = VponAdRequest.Gender.FEMALE;
				break;
			case MALE:
				gender = VponAdRequest.Gender.MALE;
				break;
			default:
				break;
			}
			builder.setGender(gender);

			builder.setLocation(request.getLocation());
			builder.setAutoRefresh(request.isAutoRefresh());

			builder.addTestDevices(request.getTestDevices());
			builder.addKeywords(request.getKeywords());
			reqAd = builder.build();
		}
		return reqAd;
	}

    /**
     * Mirrors convertAdRequest but fills an InternalAdRequest. It has no null guard, so pelvarixAd
     * must be non-null, and an unmatched gender is sent as UNSPECIFIED here rather than UNKNOWN.
     */
    public static InternalAdRequest toInternalRequest(PelvarixAdRequest pelvarixAd) {
        InternalAdRequest request = new InternalAdRequest();
        request.setBirthday(pelvarixAd.getBirthday());

        VponAdRequest.Gender gender = VponAdRequest.Gender.UNSPECIFIED;
        switch (pelvarixAd.getGender()) {
        case FEMALE:
            gender = VponAdRequest.Gender.FEMALE;
            break;
        case MALE:
            gender = VponAdRequest.Gender.MALE;
            break;
        default:
            break;
        }
        request.setGender(gender);

        request.setLocation(pelvarixAd.getLocation());
        request.setAutoRefresh(pelvarixAd.isAutoRefresh());
        request.addTestDevices(pelvarixAd.getTestDevices());
        request.addKeywords(pelvarixAd.getKeywords());

        return request;
    }

    /**
     * Matches by equals in a fixed order and returns null for any size other than the five listed,
     * so callers must handle a null Vpon size; adSize itself must be non-null.
     */
    public static VponAdSize convertAdSize(PelvarixAdSize adSize) {
        if (adSize.equals(PelvarixAdSize.BANNER)) {
            return VponAdSize.BANNER;
        } else if (adSize.equals(PelvarixAdSize.SMART_BANNER)) {
            return VponAdSize.SMART_BANNER;
        } else if (adSize.equals(PelvarixAdSize.IAB_BANNER)) {
            return VponAdSize.IAB_BANNER;
        } else if (adSize.equals(PelvarixAdSize.IAB_MRECT)) {
            return VponAdSize.IAB_MRECT;
        } else if (adSize.equals(PelvarixAdSize.IAB_LEADERBOARD)) {
            return VponAdSize.IAB_LEADERBOARD;
        }

        return null;
    }

    /**
     * Returns null if either argument is null. Otherwise the listener copies the loaded text
     * fields, then the cover image, icon and rating, into nativeAd before notifying, so the
     * Pelvarix listener receives a fully filled ad.
     */
    public static VponNativeAd.OnNativeAdLoadedListener wrapNativeAdListener(final PelvarixNativeAd nativeAd, final PelvarixAdListener adListener) {
        if (nativeAd == null || adListener == null) {
            return null;
        }

        return new VponNativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(VponNativeAd.NativeAdData adData) {
                nativeAd.setBody(adData.getBody());
                nativeAd.setSocialContent(adData.getSocialContent());
                nativeAd.setTitle(adData.getTitle());
                nativeAd.setCallToAction(adData.getCallToAction());

                VponNativeAd.NativeAdData.Image coverImage = adData.getCoverImage();
                nativeAd.setCoverImage(coverImage.getUrl(), coverImage.getWidth(), coverImage.getHeight());

                VponNativeAd.NativeAdData.Image icon = adData.getIcon();
                nativeAd.setIcon(icon.getUrl(), icon.getWidth(), icon.getHeight());

                VponNativeAd.NativeAdData.Rating rating = adData.getRating();
                nativeAd.setRating(rating.getScale(), rating.getValue());

                // Native ads report success only here; the onAdLoaded in wrapAdListener skips
                // PelvarixNativeAd instances, so a native load is reported once.
                adListener.onPelvarixReceiveAd(nativeAd);
            }

        };
    }

    /**
     * The pelvarixAd may be null; it is only passed through to the listener and checked with
     * instanceof.
     */
    public static VponAdListener wrapAdListener(final PelvarixAd pelvarixAd, final PelvarixAdListener adListener) {
        // With no listener there is nothing to forward to, so null is returned instead of a
        // do-nothing listener.
        if (adListener == null) {
            return null;
        }
        return new VponAdListener(){
            @Override
            public void onAdClosed() {
                // Vpon's closed, opened and left-application events map to the Pelvarix dismiss,
                // present and leave callbacks respectively.
                adListener.onPelvarixDismissScreen(pelvarixAd);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // NO_FILL is the default, so the Vpon NO_FILL code and any code that matches none
                // of the four checks below are both reported as NO_FILL.
                PelvarixAdRequest.PelvarixErrorCode errMsg = PelvarixAdRequest.PelvarixErrorCode.NO_FILL;

                if (errorCode == VponAdRequest.VponErrorCode.INTERNAL_ERROR.getErrorCode()) {
                    errMsg = PelvarixAdRequest.PelvarixErrorCode.INTERNAL_ERROR;
                } else if (errorCode == VponAdRequest.VponErrorCode.INVALID_REQUEST.getErrorCode()) {
                    errMsg = PelvarixAdRequest.PelvarixErrorCode.INVALID_REQUEST;
                } else if (errorCode == VponAdRequest.VponErrorCode.NETWORK_ERROR.getErrorCode()) {
                    errMsg = PelvarixAdRequest.PelvarixErrorCode.NETWORK_ERROR;
                } else if (errorCode == VponAdRequest.VponErrorCode.EXCEED_ENDURANCE.getErrorCode()) {
                    errMsg = PelvarixAdRequest.PelvarixErrorCode.EXCEED_ENDURANCE;
                }


                adListener.onPelvarixFailedToReceiveAd(pelvarixAd, errMsg);
            }

            @Override
            public void onAdLeftApplication() {
                adListener.onPelvarixLeaveApplication(pelvarixAd);

            }

            @Override
            public void onAdLoaded() {
                // 不為native廣告才會收到此callback，
                if (!(pelvarixAd instanceof PelvarixNativeAd)) {
                    adListener.onPelvarixReceiveAd(pelvarixAd);
                }
            }

            @Override
            public void onAdOpened() {
                adListener.onPelvarixPresentScreen(pelvarixAd);
            }
        };
    }
}
