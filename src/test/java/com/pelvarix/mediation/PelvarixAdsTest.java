/*
 * Exercises the ad SDK from end to end against a local AdServer that records every request.
 * Banners and native ads go through the mediation adapter as AdMobExample requests them, while
 * interstitial, native video and splash ads go through AdControllerFactory. In-read video goes
 * through VAST, and WrapperUtil's type mapping is checked directly. Each test starts a fresh
 * server, points HttpClient at it through a system property and clears DeviceInfo. Network answers
 * arrive on other threads, so tests poll with waitFor while idling the main looper, and they use
 * idleFor to advance looper time for reload timeouts, exposure delays and countdowns. Open
 * Measurement events are read back per session with omSession.
 */
package com.pelvarix.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.iab.omid.library.vpon.Omid;
import com.pelvarix.ads.PelvarixAd;
import com.pelvarix.ads.PelvarixAdListener;
import com.pelvarix.ads.PelvarixAdRequest;
import com.pelvarix.ads.PelvarixAdSize;
import com.pelvarix.ads.PelvarixNativeAd;
import com.pelvarix.ads.WrapperUtil;
import com.pelvarix.widget.PelvarixActivity;
import com.vpon.ads.VponAdActivity;
import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponAdSize;
import com.vpon.ads.VponBanner;
import com.vpon.ads.VponInReadAd;
import com.vpon.ads.VponMediaView;
import com.vpon.ads.VponNativeAd;
import com.vpon.ads.VponSplashAd;
import com.vpon.pojo.SplashAdData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import pelvarix.AdContentView;
import pelvarix.AdControllerApi;
import pelvarix.AdControllerFactory;
import pelvarix.AdLoader;
import pelvarix.BaseMediaController;
import pelvarix.DeviceInfo;
import pelvarix.HttpClient;
import pelvarix.MetaDataCacheFactory;
import pelvarix.NativeBridge;
import pelvarix.NativeWebView;
import pelvarix.SplashMetaDataCache;
import pelvarix.VastParser;
import pelvarix.VideoMeta;
import stub.ads.AdMobExample;
import stub.ads.AdServer;

/** The ad SDK through its mediation adapter (as AdMob calls it) and AdControllerFactory, against the stub ad server. */
@RunWith(RobolectricTestRunner.class)
public class PelvarixAdsTest {
	/**
	 * Serves the units named in setUp; the no-fill test shows that another unit is refused.
	 */
	private AdServer server;
	private Activity activity;
	/**
	 * Listener callbacks in arrival order, used by the tests that attach listeners directly.
	 */
	private final List<String> events = new ArrayList<>();
	/**
	 * Omid's event list persists across tests, so this index marks where this test's events begin.
	 */
	private int omFrom;

	@Before
	public void setUp() throws Exception {
		server = new AdServer("unit-banner", "unit-inter", "unit-native", "unit-native-video", "unit-inread", "unit-splash");
		omFrom = Omid.getEvents().size();
		// HttpClient takes the server address from this property; tearDown clears it.
		System.setProperty(HttpClient.SERVER_PROPERTY, server.url(""));
		// Clears the static DeviceInfo instance so that nothing from an earlier test carries over.
		DeviceInfo.instance = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		System.clearProperty(HttpClient.SERVER_PROPERTY);
		server.close();
	}

	/** runs the main looper until cond holds (the SDK's network answers come from other threads) */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds; the final assert fails the test if cond
		// never held.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(cond.getAsBoolean());
	}

	/** what the OMID stand-in recorded for the n-th measurement session of this test, without its id */
	private List<String> omSession(int n) {
		List<String> ids = new ArrayList<>();
		List<String> got = new ArrayList<>();
		for (String e : Omid.getEvents().subList(omFrom, Omid.getEvents().size())) {
			// Events have the form "id rest". An event with no leading id yields an empty id,
			// which is never recorded and so never matches.
			String id = e.substring(0, Math.max(0, e.indexOf(' ')));
			// Sessions are numbered by first appearance, so n = 0 is the first session opened in
			// this test.
			if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
			// The id and its space are dropped; for example, "abc start" in session abc gives
			// "start".
			if (ids.size() > n && id.equals(ids.get(n))) got.add(e.substring(id.length() + 1));
		}
		return got;
	}

	/** what the web view does with the creative page: it starts and finishes loading it */
	private static void loadPage(WebView web) {
		// Replays the client callbacks of a real page load, since the test web view loads nothing
		// by itself.
		String url = shadowOf(web).getLastLoadedUrl();
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
	}

	@Test
	public void b1_bannerLoadsShowsAndReportsItsExposure() throws Exception {
		AdMobExample.PrintingListener admob = new AdMobExample.PrintingListener();
		// requestBanner returns the banner view, which gets its single child once the creative's
		// web view is added.
		ViewGroup banner = (ViewGroup) AdMobExample.requestBanner(activity, "unit-banner", AdSize.FULL_BANNER, admob);
		waitFor(() -> banner.getChildCount() == 1);
		// A banner request carries type mb and the AdSize written as width x height.
		assertEquals("mb", server.lastAdRequest().get("type"));
		assertEquals("468x60", server.lastAdRequest().get("size"));

		WebView web = (WebView) banner.getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(AdServer.BASE + "/creative/mb-unit-banner-1?size=468x60", page);
		// Fetches the creative page itself to check that the server serves the ad the URL names.
		assertTrue(HttpClient.getInstance("test").execute(page).string().contains("mb-unit-banner-1"));
		loadPage(web);
		waitFor(() -> admob.events.contains("banner loaded"));
		// The impression tracker is requested after the page has finished loading.
		assertTrue(server.await("GET /t/imp/mb-unit-banner-1", 5000));
		// a reload two seconds after the page started is given its own three seconds
		shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(web).getWebViewClient().onPageStarted(web, page, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		// Four seconds pass after the first start but only two after the second, so no
		// network-error failure may have been reported.
		assertFalse(admob.events.toString(), admob.events.contains("banner failed " + AdRequest.ERROR_CODE_NETWORK_ERROR));

		// the creative's script: a click reaches the ad's click URL, open leaves the app
		NativeBridge bridge = (NativeBridge) shadowOf(web).getJavascriptInterface(AdContentView.BRIDGE_NAME);
		// supports answers "1" for a feature the bridge supports.
		assertEquals("1", bridge.supports("calendar"));
		// The click payload gives the tap position as strings.
		bridge.click("{\"position\":{\"x\":\"10\",\"y\":\"20\"}}");
		assertTrue(server.await("GET /t/click/mb-unit-banner-1", 5000));
		bridge.open(AdServer.BASE + "/landing/mb-unit-banner-1");
		waitFor(() -> admob.events.contains("banner left application"));
		// open starts an ACTION_VIEW activity, leaving the app, and the listener sees this as left
		// application.
		assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

		// on screen: the exposure event reaches the event sink a second later
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		// The live threads were noted just before, so only timers started from here on are checked
		// at the end; adding the banner to the activity puts it on screen.
		activity.addContentView(banner, new ViewGroup.LayoutParams(468, 60));
		// 1.1 seconds of looper time passes the one-second exposure delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(server.await("POST /sdk/", 5000));
		assertTrue(server.events.get(0).contains("\"license\":\"unit-banner\""));
		// The exposure does not request the impression again, so it stays at one hit.
		assertEquals(1, server.hits("/t/imp/"));

		// Open Measurement of the creative's web view: its page load starts the session and counts the impression
		String html = "create HTML_DISPLAY impression=NATIVE media=NONE html Vpon v5.3.6";
		// Session 0 is the first creative's web view: it was created, registered, started and
		// counted, with no finish yet.
		assertEquals(List.of(html, "registerAdView AdContentView", "start", "impressionOccurred"), omSession(0));
		// the app's own request names its close button a friendly obstruction; destroying the banner ends the session
		((VponBanner) banner).loadAd(new VponAdRequest.Builder()
				.addFriendlyObstruction(new View(activity), VponAdRequest.FriendlyObstructionPurpose.CLOSE_AD, "close button").build());
		// The reload replaces the web view, and waiting for a different child shows the new
		// creative arrived.
		waitFor(() -> banner.getChildAt(0) != web);
		loadPage((WebView) banner.getChildAt(0));
		((VponBanner) banner).destroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-") && !threads.contains(t)) { // its timers stop, the viewability check's too
				// Each new timer thread gets one second to end after destroy.
				t.join(1000);
				assertFalse(t.getName(), t.isAlive());
			}
		}
		// Session 1 belongs to the reloaded creative: the obstruction comes before registration,
		// and destroy adds finish.
		assertEquals(List.of(html, "addFriendlyObstruction CLOSE_AD close button", "registerAdView AdContentView", "start", "impressionOccurred", "finish"), omSession(1));
	}

	@Test
	public void b1_refusedBannerReportsNoFill() throws Exception {
		AdMobExample.PrintingListener admob = new AdMobExample.PrintingListener();
		View banner = AdMobExample.requestBanner(activity, "unit-unknown", AdSize.BANNER, admob);
		// An unknown unit gets exactly one no-fill failure, and the banner is hidden.
		waitFor(() -> !admob.events.isEmpty());
		assertEquals(List.of("banner failed " + AdRequest.ERROR_CODE_NO_FILL), admob.events);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void b6_wrapperMapsSizesRequestsAndErrors() {
		assertEquals(VponAdSize.IAB_MRECT, WrapperUtil.convertAdSize(PelvarixAdSize.IAB_MRECT));
		// A size with no counterpart in the SDK maps to null.
		assertNull(WrapperUtil.convertAdSize(new PelvarixAdSize(100, 100)));

		PelvarixAdRequest req = new PelvarixAdRequest();
		req.getKeywords().add("bbs");
		// An unset gender maps to UNKNOWN through convertAdRequest but to UNSPECIFIED through
		// toInternalRequest.
		assertEquals(VponAdRequest.Gender.UNKNOWN, WrapperUtil.convertAdRequest(req).getRequest().gender);
		assertEquals(VponAdRequest.Gender.UNSPECIFIED, WrapperUtil.toInternalRequest(req).gender);
		req.setGender(PelvarixAdRequest.Gender.FEMALE);
		assertEquals(VponAdRequest.Gender.FEMALE, WrapperUtil.convertAdRequest(req).getRequest().gender);
		assertTrue(WrapperUtil.convertAdRequest(req).getRequest().keywords.contains("bbs"));

		List<String> got = new ArrayList<>();
		PelvarixAdListener l = new PelvarixAdListener() {
			public void onPelvarixReceiveAd(PelvarixAd ad) { got.add("receive"); }
			public void onPelvarixFailedToReceiveAd(PelvarixAd ad, PelvarixAdRequest.PelvarixErrorCode code) { got.add(code.name()); }
			public void onPelvarixPresentScreen(PelvarixAd ad) { got.add("present"); }
			public void onPelvarixDismissScreen(PelvarixAd ad) { got.add("dismiss"); }
			public void onPelvarixLeaveApplication(PelvarixAd ad) { got.add("leave"); }
		};
		VponAdListener banner = WrapperUtil.wrapAdListener(new PelvarixAd(), l);
		banner.onAdFailedToLoad(VponAdRequest.VponErrorCode.NETWORK_ERROR.getErrorCode());
		banner.onAdFailedToLoad(99);
		banner.onAdLoaded();
		WrapperUtil.wrapAdListener(new PelvarixNativeAd(), l).onAdLoaded();
		// NETWORK_ERROR keeps its name and the unknown code 99 becomes NO_FILL. onAdLoaded is
		// recorded once, because the native ad's listener reported nothing.
		assertEquals(List.of("NETWORK_ERROR", "NO_FILL", "receive"), got);
	}

	@Test
	public void b2_interstitialShowsInPelvarixActivityAndCloses() throws Exception {
		// The kind of controller is chosen by this type string.
		AdControllerApi inter = AdControllerFactory.createController("_vpon_ctrl_interstitial", activity, "unit-inter");
		inter.setAdListener(new VponAdListener() {
			public void onAdLoaded() { events.add("loaded"); }
			public void onAdFailedToLoad(int code) { events.add("failed " + code); }
			public void onAdOpened() { events.add("opened"); }
			public void onAdClosed() { events.add("closed"); }
		});
		inter.loadAdConfig(new VponAdRequest.Builder().build().getRequest(), null);
		waitFor(() -> inter.getAdView() != null);
		// The ad view exists before its page loads, and loaded follows the replayed page load.
		loadPage((WebView) ((ViewGroup) inter.getAdView()).getChildAt(0));
		waitFor(() -> events.contains("loaded"));

		AdControllerFactory.showInterstitial(inter);
		// showInterstitial starts PelvarixActivity, and the test builds it from that intent so
		// that it opens.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PelvarixActivity.class.getName(), shown.getComponent().getClassName());
		Activity ad = Robolectric.buildActivity(PelvarixActivity.class, shown).setup().get();
		waitFor(() -> events.contains("opened"));
		AdControllerFactory.showInterstitial(inter); // shown once only
		// A second show starts nothing.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The default close button finishes the activity and reports closed.
		ad.findViewById(com.vpon.ads.R.id.vpon_interstitial_default_close_btn).performClick();
		waitFor(() -> events.contains("closed"));
		assertTrue(ad.isFinishing());
		assertEquals(List.of("loaded", "opened", "closed"), events);
	}

	@Test
	public void b3_nativeFieldsAndTrackersFiredOnce() throws Exception {
		AdMobExample.PrintingListener admob = new AdMobExample.PrintingListener();
		PelvarixAdapter adapter = AdMobExample.requestNative(activity, "unit-native", admob);
		waitFor(() -> admob.nativeAd != null);
		UnifiedNativeAdMapper m = admob.nativeAd;
		// Every field comes from the server's native response for this unit.
		assertEquals("Ad for unit-native", m.getHeadline());
		assertEquals("Native ad na-unit-native-1", m.getBody());
		assertEquals("Install", m.getCallToAction());
		assertEquals(4.0, m.getStarRating(), 0.001);
		assertNotNull(m.getIcon().getDrawable());
		// The cover image is fetched once while loading, and no native tracker fires before the
		// view is on screen.
		assertEquals(1, server.hits("GET /img/cover-na-unit-native-1.png"));
		assertEquals(0, server.hits("GET /t/native/"));

		// the publisher's view on screen: the first viewable impression fires the three trackers, once
		FrameLayout view = new FrameLayout(activity);
		adapter.vponNativeAd.registerViewForInteraction(view);
		activity.addContentView(view, new ViewGroup.LayoutParams(300, 250));
		// Three trackers fire once the view is first on screen.
		waitFor(() -> server.hits("GET /t/native/") == 3);
		// Two more seconds of looper time and a short real wait give any repeat firing the chance
		// to appear; the counts must still be one each and three overall.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(300);
		assertEquals(1, server.hits("GET /t/native/na-unit-native-1/tr0"));
		assertEquals(1, server.hits("GET /t/native/na-unit-native-1/arr"));
		assertEquals(3, server.hits("GET /t/native/"));
	}

	@Test
	public void b4_inReadFollowsTheWrapperPlaysAndTracks() throws Exception {
		// Media lasting 4000 ms, so idling five seconds plays it past every quartile to
		// completion.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		VponInReadAd inRead = new VponInReadAd(activity, "unit-inread");
		activity.addContentView(inRead, new ViewGroup.LayoutParams(320, 180));
		inRead.loadAd(new VponAdRequest.Builder().addFriendlyObstruction(new View(activity),
				VponAdRequest.FriendlyObstructionPurpose.VIDEO_CONTROLS, "mute toggle").build(), new VponAdListener() {
			public void onAdLoaded() { events.add("loaded"); }
			public void onAdFailedToLoad(int code) { events.add("failed " + code); }
		});
		waitFor(() -> events.contains("loaded"));
		// The chain of wrappers ends at the inline VAST, which is fetched once.
		assertEquals(1, server.hits("GET /vast/inline/vi-unit-inread-1"));
		waitFor(() -> server.hits("GET /t/vast/start/") == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Both the wrapper's trackers and the inline ad's impression and quartiles fire.
		for (String t : new String[] {"wrapper-start", "wrapper-imp", "imp", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
			assertTrue(t, server.await("GET /t/vast/" + t + "/vi-unit-inread-1", 5000));
		}
		// Open Measurement: a native video session over the VAST's verification, with the player's media events
		waitFor(() -> omSession(0).contains("impressionOccurred"));
		inRead.destroy();
		List<String> om = omSession(0);
		// The first event creates a native video session whose verification, with its script URL
		// and parameters, comes from the VAST.
		assertEquals("create VIDEO impression=NATIVE media=NATIVE native Vpon v5.3.6 [verifier-vi-unit-inread-1 "
				+ AdServer.BASE + "/om/verification.js?ad=vi-unit-inread-1 ad=vi-unit-inread-1]", om.get(0));
		assertEquals(List.of("addFriendlyObstruction VIDEO_CONTROLS mute toggle", "registerAdView VponInReadAd", "start"), om.subList(1, 4));
		assertTrue(om.toString(), om.containsAll(List.of("impressionOccurred", "firstQuartile", "midpoint", "thirdQuartile", "complete")));
		assertEquals("finish", om.get(om.size() - 1));

		// a VAST that doesn't parse is reported, not played
		server.brokenVast = true;
		// With brokenVast set the server returns an unparseable VAST, and the load fails as
		// NO_FILL.
		events.clear();
		new VponInReadAd(activity, "unit-inread").loadAd(new VponAdRequest.Builder().build(), new VponAdListener() {
			public void onAdFailedToLoad(int code) { events.add("failed " + code); }
		});
		waitFor(() -> !events.isEmpty());
		assertEquals(List.of("failed " + VponAdRequest.VponErrorCode.NO_FILL.getErrorCode()), events);

		// wrappers are followed for five requests at most
		server.brokenVast = false;
		server.wrappers = 9;
		events.clear();
		new VponInReadAd(activity, "unit-inread").loadAd(new VponAdRequest.Builder().build(), new VponAdListener() {
			public void onAdFailedToLoad(int code) { events.add("failed " + code); }
		});
		waitFor(() -> !events.isEmpty());
		assertEquals(List.of("failed " + VponAdRequest.VponErrorCode.NO_FILL.getErrorCode()), events);
		// This third load serves ad vi-unit-inread-3. With nine wrappers on offer, four wrapper
		// requests are made, the inline ad is never fetched, and the load fails as NO_FILL.
		assertEquals(4, server.hits("GET /vast/wrapper/vi-unit-inread-3/"));
		assertEquals(0, server.hits("GET /vast/inline/vi-unit-inread-3"));

		// each verification of a VAST keeps its own scripts
		VideoMeta two = new VastParser("<VAST version=\"4.1\"><Ad><InLine><AdVerifications><Verification vendor=\"a\"><JavaScriptResource apiFramework=\"omid\">"
				+ "https://a.example/a.js</JavaScriptResource></Verification><Verification vendor=\"b\"><JavaScriptResource apiFramework=\"omid\">"
				+ "https://b.example/b.js</JavaScriptResource></Verification></AdVerifications></InLine></Ad></VAST>").parse(new VideoMeta());
		// Two verifications from different vendors, and the second keeps only its own script.
		assertEquals(List.of("https://b.example/b.js"), two.getVerifications().get(1).getScriptUrls());
	}

	@Test
	public void b7_nativeVideoCoverPlaysInTheMediaViewAndFullScreen() throws Exception {
		AdControllerApi ad = AdControllerFactory.createController("_vpon_ctrl_native", activity, "unit-native-video");
		List<VponNativeAd.NativeAdData> loaded = new ArrayList<>();
		// Ad data arrives through the loaded listener and video callbacks through the video
		// listener.
		AdControllerFactory.setNativeAdLoadedListener(ad, loaded::add);
		AdControllerFactory.setVideoAdListener(ad, new AdLoader.VideoAdListener() {
			public void onAdStarted() { events.add("started"); }
			public void onAdEnded() { events.add("ended"); }
			public void onExposureChanged(double percent, Rect visible, Rect total, Rect clip) { }
		});
		AdControllerFactory.loadNativeAd(ad, new VponAdRequest.Builder().build().getRequest(), null, new VponNativeAd.NativeAdData());
		waitFor(() -> !loaded.isEmpty());
		String video = AdServer.BASE + "/media/na-unit-native-video-1.mp4";
		// For a video native ad, the cover URL is the video file.
		assertEquals(video, loaded.get(0).getCoverUrl());

		// the publisher's layout: its media view gets the player, whose page plays the cover
		FrameLayout view = new FrameLayout(activity);
		VponMediaView media = new VponMediaView(activity);
		view.addView(media);
		activity.addContentView(view, new ViewGroup.LayoutParams(320, 250));
		// setAdView finds the VponMediaView inside the layout and puts the player's web view into
		// it.
		ad.setAdView(view);
		NativeWebView web = (NativeWebView) media.getChildAt(0);
		// The template page talks to the player through this JavaScript interface, and the test
		// calls it as the page would.
		BaseMediaController player = (BaseMediaController) shadowOf(web).getJavascriptInterface("VponMediaController");
		assertEquals(video, player.getVideoUrl());

		// what the template's player reports: it starts, a tap goes full screen and another comes back, it ends
		player.videoStarted(10, 0);
		player.playerStateChanged("fullscreen");
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VponAdActivity.class.getName(), shown.getComponent().getClassName());
		ActivityController<VponAdActivity> full = Robolectric.buildActivity(VponAdActivity.class, shown).setup();
		// Going full screen moves the same web view into VponAdActivity's content.
		assertEquals(web, ((ViewGroup) full.get().findViewById(android.R.id.content)).getChildAt(0));
		player.playerStateChanged("normal");
		// Returning to normal finishes the activity, and once it is destroyed the web view is back
		// in the media view.
		assertTrue(full.get().isFinishing());
		full.destroy();
		assertEquals(web, media.getChildAt(0));
		player.videoEnded();
		assertEquals(List.of("started", "ended"), events);
		// Session 0 recorded the start, both state changes and complete.
		assertTrue(omSession(0).containsAll(List.of("start 10.0 0.0", "playerStateChange FULLSCREEN", "playerStateChange NORMAL", "complete")));
	}

	@Test
	public void b5_splashShowsItsImageCountsDownAndRestoresFromCache() throws Exception {
		FrameLayout box = new FrameLayout(activity);
		activity.addContentView(box, new ViewGroup.LayoutParams(480, 800));
		VponSplashAd.SplashAdListener listener = new VponSplashAd.SplashAdListener() {
			public void onAdShown(int countdown) { events.add("shown " + countdown); }
			public void onCountdown(int left) { events.add("left " + left); }
			public void onAdClicked() { events.add("clicked"); }
			public void onAdDismissed() { events.add("dismissed"); }
		};
		AdControllerApi splash = AdControllerFactory.createSplashController(activity, "unit-splash", box, 1);
		AdControllerFactory.setSplashListener(splash, listener);
		AdControllerFactory.loadSplashAd(splash, new VponAdRequest.Builder().build().getRequest(), null, null, false);
		// "shown 3" means the countdown starts at three seconds.
		waitFor(() -> events.contains("shown 3"));
		assertEquals(1, box.getChildCount());
		assertEquals(1, server.hits("GET /img/splash-sp-unit-splash-1.png"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One second of looper time leaves 2, and the next two seconds run it to 0, after which
		// the ad dismisses itself and empties box.
		assertEquals(2, AdControllerFactory.getSplashCountdown(splash));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("shown 3", "left 2", "left 1", "left 0", "dismissed"), events);
		assertEquals(0, box.getChildCount());

		// the next start shows the cached splash without asking the server again
		SplashAdData cached = ((SplashMetaDataCache) new MetaDataCacheFactory(activity).createCache()).loadData();
		assertEquals("sp-unit-splash-1", cached.getId());
		AdControllerApi again = AdControllerFactory.createSplashController(activity, "unit-splash", box, 1);
		AdControllerFactory.loadSplashAd(again, new VponAdRequest.Builder().build().getRequest(), null, cached, true);
		// Loading with the cached data shows the splash at once; the server still counts one ad
		// request and one image fetch.
		assertEquals(1, box.getChildCount());
		assertEquals(1, server.hits("GET /ad"));
		assertEquals(1, server.hits("GET /img/"));
	}
}
