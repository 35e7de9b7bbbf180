/*
 * Bridges the AdMob mediation framework to the Vpon SDK for banner, interstitial and native ads.
 * Each request method checks that the context is an Activity, and for banner and interstitial that
 * the server parameters carry the ad unit key. It then builds a VponAdRequest from the AdMob
 * targeting and extras, creates the Vpon ad object, attaches a listener and starts loading. Banner
 * and interstitial callbacks are re-posted to the UI thread and dropped once the Activity is
 * finishing. Native callbacks are forwarded directly, except the loaded event, which waits for
 * image downloads. The three Vpon ad objects stay in fields so the lifecycle methods,
 * getBannerView and showInterstitial can reach them after the request returns.
 */
package com.pelvarix.mediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponAdSize;
import com.vpon.ads.VponBanner;
import com.vpon.ads.VponInterstitialAd;
import com.vpon.ads.VponNativeAd;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PelvarixAdapter implements MediationBannerAdapter, MediationInterstitialAdapter, CustomEventNative {

	/**
	 * Appears in the log tag and in the version-check error message.
	 */
	private static final String ADAPTER_VERSION = "v5.1.0";
	private static final String LOG_TAG = "PELVARIX_ADAPTER(" + ADAPTER_VERSION + ")";
	/**
	 * Key in the AdMob server parameters bundle that holds the Vpon ad unit id. Banner and
	 * interstitial requests fail with ERROR_CODE_INVALID_REQUEST when it is absent; native
	 * requests take the id from serverParameter instead.
	 */
	private static final String AD_UNIT_KEY = "pubid";

	/**
	 * Keys publishers may set in the custom event extras. Each value is forwarded only when it has
	 * the expected type: a String for the URL and a HashMap for the data.
	 */
	public static final String AD_CONTENT_URL = "contentURL";
	public static final String AD_CONTENT_DATA = "contentData";

	private VponBanner vponBanner = null;
	private VponInterstitialAd interstitialAd = null;
	/**
	 * Package-private, unlike the other two ad fields. The native loaded callback also reads it to
	 * build the mapper.
	 */
	VponNativeAd vponNativeAd = null;

	/**
	 * Throws if the Vpon SDK version is older than v5.0.0.
	 */
	private void checkVersionValidation() {
		// Splits the version into major, minor and patch and throws only when they are at most 4,
		// 9 and 9 respectively. For "5.1.0" the major part 5 exceeds 4, so no exception is thrown.
		String[] currentVersion = "5.1.0".split("\\.");
		if (Integer.parseInt(currentVersion[0]) <= 4 && Integer.parseInt(currentVersion[1]) <= 9
				&& Integer.parseInt(currentVersion[2]) <= 9) {
			throw new IllegalArgumentException("Current mediation adapter(" + ADAPTER_VERSION + ") only support to v5.0.0 and above");
		}
	}

	/**
	 * Builds a VponAdRequest from the AdMob mediation targeting and the custom event extras.
	 */
	private VponAdRequest getVponAdRequestByMediationAdRequest(MediationAdRequest mediationAdRequest, Context context, Bundle bundle) {

		// Banner and interstitial call this before creating their Vpon object, so a throw here
		// leaves their fields untouched.
		checkVersionValidation();

		VponAdRequest.Builder builder = new VponAdRequest.Builder();

		// Each optional targeting field is copied only when it is non-null; otherwise the builder
		// keeps its default.
		if (mediationAdRequest.getBirthday() != null)
			builder.setBirthday(mediationAdRequest.getBirthday());

		if (mediationAdRequest.getKeywords() != null)
			builder.addKeywords(mediationAdRequest.getKeywords());

		if (mediationAdRequest.getLocation() != null)
			builder.setLocation(mediationAdRequest.getLocation());

		// The child-directed flag is passed through on every request, unlike the optional fields
		// above.
		builder.tagForChildDirectedTreatment(mediationAdRequest.taggedForChildDirectedTreatment());

		// Extras are read loosely: a null bundle, a missing key or a value of the wrong type is
		// silently skipped. The HashMap cast is unchecked, so its entries are assumed to be
		// strings.
		if (bundle != null && (bundle.get(AD_CONTENT_URL) instanceof String))
			builder.setContentUrl((String) bundle.get(AD_CONTENT_URL));

		if (bundle != null && (bundle.get(AD_CONTENT_DATA) instanceof HashMap))
			builder.setContentData((HashMap<String, String>) bundle.get(AD_CONTENT_DATA));

		// AdmobMediation attribute
		builder.setAutoRefresh(false);

		return builder.build();
	}

	/**
	 * FULL_BANNER becomes IAB_BANNER, MEDIUM_RECTANGLE becomes IAB_MRECT and LEADERBOARD becomes
	 * IAB_LEADERBOARD. Any other size, including LARGE_BANNER (which is also logged), falls back
	 * to SMART_BANNER instead of failing.
	 */
	private VponAdSize getVponAdSizeByAdSize(AdSize adSize) {

		if (adSize.equals(AdSize.BANNER))
			return VponAdSize.BANNER;
		else if (adSize.equals(AdSize.SMART_BANNER))
			return VponAdSize.SMART_BANNER;
		else if (adSize.equals(AdSize.FULL_BANNER))
			return VponAdSize.IAB_BANNER;
		else if (adSize.equals(AdSize.MEDIUM_RECTANGLE))
			return VponAdSize.IAB_MRECT;
		else if (adSize.equals(AdSize.LEADERBOARD))
			return VponAdSize.IAB_LEADERBOARD;
		else if (adSize.equals(AdSize.LARGE_BANNER))
			Log.w(LOG_TAG, "Vpon does't support AdSize.LARGE_BANNER(320x100)");

		return VponAdSize.SMART_BANNER;
	}

	/**
	 * Vpon codes outside the four checked here, such as EXCEED_ENDURANCE, are reported to AdMob as
	 * ERROR_CODE_INTERNAL_ERROR.
	 */
	private int mapVponErrorCodeToAdMobErrorCode(int vponErrorCode) {

		if (vponErrorCode == VponAdRequest.VponErrorCode.NO_FILL.getErrorCode())
			return AdRequest.ERROR_CODE_NO_FILL;
		else if (vponErrorCode == VponAdRequest.VponErrorCode.NETWORK_ERROR.getErrorCode())
			return AdRequest.ERROR_CODE_NETWORK_ERROR;
		else if (vponErrorCode == VponAdRequest.VponErrorCode.INTERNAL_ERROR.getErrorCode())
			return AdRequest.ERROR_CODE_INTERNAL_ERROR;
		else if (vponErrorCode == VponAdRequest.VponErrorCode.INVALID_REQUEST.getErrorCode())
			return AdRequest.ERROR_CODE_INVALID_REQUEST;

		return AdRequest.ERROR_CODE_INTERNAL_ERROR;
	}

	@Override
	public View getBannerView() {

		// Before requestBannerAd or after onDestroy this returns null; the null is only logged.
		if (vponBanner == null)
			Log.e(LOG_TAG, "call getBannerView(), but vponBanner == null");

		return vponBanner;
	}

	@Override
	public void onDestroy() {

		Log.d(LOG_TAG, "call onDestroy()");
		// Each ad is destroyed and its field cleared, so a second onDestroy does nothing and
		// getBannerView or showInterstitial then see null.
		if (vponBanner != null) {
			vponBanner.destroy();
			vponBanner = null;
		}

		if (interstitialAd != null) {
			interstitialAd.destroy();
			interstitialAd = null;
		}

		if (vponNativeAd != null) {
			vponNativeAd.destroy();
			vponNativeAd = null;
		}
	}

	@Override
	public void onPause() {

		Log.d(LOG_TAG, "call onPause()");
		// Only banner and interstitial are paused and resumed; the native ad is left alone until
		// onDestroy.
		if (vponBanner != null)
			vponBanner.pause();

		if (interstitialAd != null)
			interstitialAd.pause();

	}

	@Override
	public void onResume() {

		Log.d(LOG_TAG, "call onResume()");
		if (vponBanner != null)
			vponBanner.resume();

		if (interstitialAd != null)
			interstitialAd.resume();
	}

	@Override
	public void requestBannerAd(Context context, MediationBannerListener mediationBannerListener, Bundle serverParameters, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {

		Log.d(LOG_TAG, "enter requestBannerAd");
		// The weak reference is read back with get() below. The context is also held strongly as
		// activity, so it stays reachable while this method runs.
		final Reference<Context> contextRef = new WeakReference<Context>(context);

		// 這個check是要看Mediation Adapter是否有將Context accept
		if (context instanceof Activity == false) {
			Log.e(LOG_TAG, "context instanceof Activity is false (banner)");
			// The failure is reported synchronously before any Vpon object is created, so
			// vponBanner keeps its previous value.
			mediationBannerListener.onAdFailedToLoad(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		final Activity activity = (Activity) context;
		final MediationBannerListener listener = mediationBannerListener;

		if (serverParameters.containsKey(AD_UNIT_KEY) == false) {
			listener.onAdFailedToLoad(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}

		String adUnitId = serverParameters.getString(AD_UNIT_KEY);
		VponAdSize vponAdSize = getVponAdSizeByAdSize(adSize);

		VponAdRequest vponAdRequest = getVponAdRequestByMediationAdRequest(mediationAdRequest, contextRef.get(), customEventExtras);

		// Stored in the field before loading so getBannerView can return it once onAdLoaded has
		// been forwarded.
		vponBanner = new VponBanner(contextRef.get(), adUnitId, vponAdSize);
		vponBanner.setAdListener(new VponAdListener() {

			@Override
			public void onAdClosed() {
				// Every callback is dropped if the Activity is finishing. Otherwise it is posted
				// with runOnUiThread, so the AdMob listener runs on the UI thread whatever thread
				// the Vpon SDK calls from.
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdClosed(PelvarixAdapter.this);
						}
					});
				}
			}

			@Override
			public void onAdFailedToLoad(final int errorCode) {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The Vpon code is mapped inside the Runnable, so the mapping also
							// runs on the UI thread.
							listener.onAdFailedToLoad(PelvarixAdapter.this, mapVponErrorCodeToAdMobErrorCode(errorCode));
						}
					});
				}
			}

			@Override
			public void onAdLeftApplication() {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdLeftApplication(PelvarixAdapter.this);
						}
					});
				}
			}

			@Override
			public void onAdLoaded() {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdLoaded(PelvarixAdapter.this);
						}
					});
				}
			}

			@Override
			public void onAdOpened() {
				if (!activity.isFinishing()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdOpened(PelvarixAdapter.this);
						}
					});

				}
			}

		});

		// Loading starts only after the listener is attached, so no early callback can be missed.
		vponBanner.loadAd(vponAdRequest);
	}

	@Override
	public void requestInterstitialAd(Context context, MediationInterstitialListener mediationInterstitialListener, Bundle serverParameters, MediationAdRequest mediationAdRequest,
			Bundle customEventExtras) {

		Log.d(LOG_TAG, "enter requestInterstitialAd");

		if (context instanceof Activity == false) {
			Log.e(LOG_TAG, "context instanceof Activity is false (banner)");
			mediationInterstitialListener.onAdFailedToLoad(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}
		final Activity activity = (Activity) context;
		final Reference<Context> contextRef = new WeakReference<Context>(context);
		final MediationInterstitialListener listener = mediationInterstitialListener;

		if (serverParameters.containsKey(AD_UNIT_KEY) == false) {
			listener.onAdFailedToLoad(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}

		String adUnitId = serverParameters.getString(AD_UNIT_KEY);
		VponAdRequest vponAdRequest = getVponAdRequestByMediationAdRequest(mediationAdRequest, contextRef.get(), customEventExtras);

		// Kept in the field so showInterstitial can show it later; that method shows it only when
		// isReady() is true.
		interstitialAd = new VponInterstitialAd(contextRef.get(), adUnitId);
		interstitialAd.setAdListener(new VponAdListener() {

			@Override
			public void onAdClosed() {
				// Same finishing check and UI-thread posting as the banner listener.
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdClosed(PelvarixAdapter.this);
						}
					});
				}
			}

			@Override
			public void onAdFailedToLoad(final int errorCode) {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdFailedToLoad(PelvarixAdapter.this, mapVponErrorCodeToAdMobErrorCode(errorCode));
						}
					});
				}
			}

			@Override
			public void onAdLeftApplication() {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdLeftApplication(PelvarixAdapter.this);
						}
					});
				}
			}

			@Override
			public void onAdLoaded() {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdLoaded(PelvarixAdapter.this);
						}
					});
				}
			}

			@Override
			public void onAdOpened() {
				if (!activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onAdOpened(PelvarixAdapter.this);
						}
					});
				}
			}

		});

		interstitialAd.loadAd(vponAdRequest);
	}

	/**
	 * serverParameter is used directly as the Vpon ad unit id, with no key lookup as in the banner
	 * and interstitial paths.
	 */
	@Override
	public void requestNativeAd(Context context, final CustomEventNativeListener customEventNativeListener, String serverParameter, NativeMediationAdRequest nativeMediationAdRequest, Bundle bundle) {

		Log.d(LOG_TAG, "enter requestNativeAd");
		final Reference<Context> contextRef = new WeakReference<Context>(context);

		// 這個check是要看Mediation Adapter是否有將Context accept
		if (context instanceof Activity == false) {
			Log.e(LOG_TAG, "context instanceof Activity is false");
			customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}

		final Activity activity = (Activity) context;

		// Created before the request is built, so this object already exists when
		// getVponAdRequestByMediationAdRequest runs its version check.
		vponNativeAd = new VponNativeAd(context, serverParameter);
		vponNativeAd.setAdListener(new VponAdListener() {
			// These callbacks go straight to the AdMob listener, without the isFinishing check or
			// the UI-thread posting used for banner and interstitial.
			@Override
			public void onAdClosed() {
				customEventNativeListener.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				customEventNativeListener.onAdFailedToLoad(mapVponErrorCodeToAdMobErrorCode(errorCode));
			}

			@Override
			public void onAdLeftApplication() {
				customEventNativeListener.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				customEventNativeListener.onAdOpened();
			}
		});

		vponNativeAd.withNativeAdLoadedListener(new VponNativeAd.OnNativeAdLoadedListener() {
			@Override
			public void onNativeAdLoaded(final VponNativeAd.NativeAdData data) {
				// The cover image and icon URLs are downloaded together under these two keys, and
				// the resulting Drawable map is passed to VponUnifiedNativeAdMapper.
				HashMap<String, String> imageUrlMap = new HashMap<String, String>();
				imageUrlMap.put("_vpon_cover_image", data.getCoverImage().getUrl());
				imageUrlMap.put("_vpon_icon", data.getIcon().getUrl());

				new VponNativeAd.DownloadImagesTask(new VponNativeAd.ImageDownloadListener() {
					@Override
					public void onDownloadFailed() {
						Log.d(LOG_TAG, "Image onDownloadFailed");
						// A failed image download fails the whole native ad as a network error,
						// even though the ad data itself loaded.
						customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
					}

					@Override
					public void onDownloadSuccess(HashMap<String, Drawable> imageMap) {
						Log.d(LOG_TAG, "Image onDownloadSuccess");
						// Success is posted to the UI thread only while the Activity is not
						// finishing; otherwise AdMob receives neither a loaded nor a failed event.
						if (!activity.isFinishing()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									customEventNativeListener.onAdLoaded(new VponUnifiedNativeAdMapper(contextRef.get(), vponNativeAd, data, imageMap));
								}
							});
						}
					}
				}).execute(imageUrlMap);
			}
		});

		// The request is built and loaded only after both listeners are attached.
		VponAdRequest vponAdRequest = getVponAdRequestByMediationAdRequest(nativeMediationAdRequest, context, bundle);
		vponNativeAd.loadAd(vponAdRequest);
	}

	@Override
	public void showInterstitial() {

		// Shows the ad only when it exists and isReady() is true; otherwise it logs which
		// condition failed and shows nothing.
		if (interstitialAd != null && interstitialAd.isReady()) {
			interstitialAd.show();
		} else {
			if (interstitialAd == null)
				Log.e(LOG_TAG, "interstitialAd == null");

			else if (interstitialAd.isReady() == false)
				Log.e(LOG_TAG, "interstitialAd is not ready, Interstitial ad only be show one time.");
		}
	}

}
