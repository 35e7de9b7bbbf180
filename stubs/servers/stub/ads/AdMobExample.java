// An example that does AdMob's part and no more (AdMob is not served; this is not AdMob): it creates the ad SDK's
// mediation adapter com.pelvarix.mediation.PelvarixAdapter and asks it for a banner, an interstitial and a native ad
// as AdMob would, with the ad unit's server parameter "pubid", and listeners that print what happens.
package stub.ads;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationBannerAdapter;
import com.google.android.gms.ads.mediation.MediationBannerListener;
import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.pelvarix.mediation.PelvarixAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class AdMobExample {

	/** Asks for a banner; returns the adapter's banner view, or null when the adapter refused the request. */
	public static View requestBanner(Context context, String adUnitId, AdSize adSize, MediationBannerListener listener) {
		PelvarixAdapter adapter = new PelvarixAdapter();
		adapter.requestBannerAd(context, listener, serverParameters(adUnitId), adSize, new Request(null), null);
		return adapter.getBannerView();
	}

	/** Asks for an interstitial; show it with showInterstitial() once the listener heard onAdLoaded. */
	public static PelvarixAdapter requestInterstitial(Context context, String adUnitId, MediationInterstitialListener listener) {
		PelvarixAdapter adapter = new PelvarixAdapter();
		adapter.requestInterstitialAd(context, listener, serverParameters(adUnitId), new Request(null), null);
		return adapter;
	}

	/** Asks for a native ad; the listener gets its mapper. */
	public static PelvarixAdapter requestNative(Context context, String adUnitId, CustomEventNativeListener listener) {
		PelvarixAdapter adapter = new PelvarixAdapter();
		adapter.requestNativeAd(context, listener, adUnitId, new Request(null), null);
		return adapter;
	}

	/** All three in a row: the banner goes into the activity's content, the interstitial shows once loaded. */
	public static PrintingListener run(Activity activity, String adUnitId) {
		PrintingListener listener = new PrintingListener() {
			@Override
			public void onAdLoaded(MediationInterstitialAdapter adapter) {
				super.onAdLoaded(adapter);
				adapter.showInterstitial();
			}
		};
		View banner = requestBanner(activity, adUnitId, AdSize.BANNER, listener);
		if (banner != null) {
			activity.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		requestInterstitial(activity, adUnitId, listener);
		requestNative(activity, adUnitId, listener);
		return listener;
	}

	static Bundle serverParameters(String adUnitId) {
		Bundle serverParameters = new Bundle();
		serverParameters.putString("pubid", adUnitId);
		return serverParameters;
	}

	/** The targeting AdMob hands to the adapter: the keywords of the app's AdRequest (none for null). */
	public static class Request implements NativeMediationAdRequest {
		private final AdRequest adRequest;

		public Request(AdRequest adRequest) {
			this.adRequest = adRequest;
		}

		@Override
		public Date getBirthday() {
			return null;
		}

		@Override
		public Set<String> getKeywords() {
			return adRequest == null ? Collections.<String>emptySet() : adRequest.getKeywords();
		}

		@Override
		public Location getLocation() {
			return null;
		}

		@Override
		public int taggedForChildDirectedTreatment() {
			return -1;
		}
	}

	/** Prints each callback and keeps it in events, e.g. "banner loaded", "native failed 3". */
	public static class PrintingListener implements MediationBannerListener, MediationInterstitialListener,
			CustomEventNativeListener {
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public volatile UnifiedNativeAdMapper nativeAd;

		void print(String event) {
			System.out.println("AdMobExample: " + event);
			events.add(event);
		}

		@Override
		public void onAdLoaded(MediationBannerAdapter adapter) {
			print("banner loaded");
		}

		@Override
		public void onAdFailedToLoad(MediationBannerAdapter adapter, int errorCode) {
			print("banner failed " + errorCode);
		}

		@Override
		public void onAdOpened(MediationBannerAdapter adapter) {
			print("banner opened");
		}

		@Override
		public void onAdClosed(MediationBannerAdapter adapter) {
			print("banner closed");
		}

		@Override
		public void onAdLeftApplication(MediationBannerAdapter adapter) {
			print("banner left application");
		}

		@Override
		public void onAdLoaded(MediationInterstitialAdapter adapter) {
			print("interstitial loaded");
		}

		@Override
		public void onAdFailedToLoad(MediationInterstitialAdapter adapter, int errorCode) {
			print("interstitial failed " + errorCode);
		}

		@Override
		public void onAdOpened(MediationInterstitialAdapter adapter) {
			print("interstitial opened");
		}

		@Override
		public void onAdClosed(MediationInterstitialAdapter adapter) {
			print("interstitial closed");
		}

		@Override
		public void onAdLeftApplication(MediationInterstitialAdapter adapter) {
			print("interstitial left application");
		}

		@Override
		public void onAdLoaded(UnifiedNativeAdMapper mapper) {
			nativeAd = mapper;
			print("native loaded " + mapper.getHeadline());
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			print("native failed " + errorCode);
		}

		@Override
		public void onAdOpened() {
			print("native opened");
		}

		@Override
		public void onAdClosed() {
			print("native closed");
		}

		@Override
		public void onAdLeftApplication() {
			print("native left application");
		}
	}
}
