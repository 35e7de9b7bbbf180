/*
 * Holds the shared state of an ad controller bound to a weakly held context: the ad view, its
 * listener, obstruction lists and a viewability timer. A load starts with reset, then
 * startViewabilityCheck polls viewablePercent on a Timer thread every 76 ms. Once enough readings
 * pass 50%, it stores the peak and last reading in the ad data, posts a friendly-obstruction
 * payload and calls onAdViewable after obsReady is set. waitLock, payloadLock and listenerLock
 * coordinate that thread with callers on other threads. Payloads are JSON strings posted through
 * HttpClient, and a static registry passes controllers around by uid.
 */
package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;
import com.vpon.consent.VponUCB;
import com.vpon.pojo.VponObstructView;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AbsVponAdController<T> implements AdControllerApi<T> {

    public View adView = null;

    /**
     * Held weakly so the controller does not keep the context alive; getContext and
     * openLandingPage can therefore see null once it is collected.
     */
    public WeakReference<Context> contextRef;
    public VponAdListener adListener = null;
    public String licenseKey;

    public DeviceInfo deviceInfo;

    /**
     * The viewability task reads this on each tick, and only values strictly above
     * VIEWABLE_PERCENT count as viewable.
     */
    public double viewablePercent = 0;

    public NetworkInfoManager networkInfoManager;

    public LocationProvider locationProvider;

    public VponUCB consent;

    public Rect visibleRect = new Rect();
    public Rect clipRect = new Rect();

    /**
     * Non-null while a check is running, and startViewabilityCheck uses it as its guard.
     */
    public Timer viewableTimer = null;

    public Activity activity = null;

    /**
     * adReady is what isAdReady reports, obsReady gates onAdViewable, and obsScheduled stops
     * scheduleObsPayload from posting twice per load.
     */
    public boolean adReady = false;
    public boolean obsReady = false;
    public boolean obsScheduled = false;

    private static final int VIEWABLE_PERCENT = 50;
    /**
     * Viewable ticks needed when the whole duration is checked: 13 ticks × 76 ms is at least 988
     * ms of samples.
     */
    private static final int COUNT_FOR_REPORT = 13;
    private static final int VIEWABLE_INTERVAL = 76;    // ms
    /**
     * waitLock pairs with obsReady for the timer thread's wait, payloadLock serialises
     * reportViewability and onAdViewable, and listenerLock guards adListener.
     */
    public final Object waitLock = new Object();
    public final Object listenerLock = new Object();
    public final Object payloadLock = new Object();

    public List<VponObstructView> friendlyObstructions = new ArrayList<>();

    public List<View> observedViews = new ArrayList<>();

    public AbsExposureListener viewTreeListener = null;
    /**
     * Records whether viewTreeListener is registered, so enabling twice does not add it twice to
     * the observer.
     */
    public boolean listenersAttached = false;

    public List<VponObstructView> obstructViews;

    public AbsVponAdController(Context context, String licenseKey) {
        contextRef = new WeakReference<>(context);
        this.licenseKey = licenseKey;
        // Each helper is fetched from the context right after the reference is built, while it is
        // still strongly reachable through the parameter.
        deviceInfo = DeviceInfo.getInstance(contextRef.get());
        networkInfoManager = NetworkInfoManager.getInstance(contextRef.get());
        locationProvider = LocationProvider.getInstance(contextRef.get());
        consent = VponUCB.instance(contextRef.get());
        AdLog.info("SDK-VERSION", "v5.3.6");
        AdLog.info("BUILD-DATE", "20220428");
        AdLog.info("LICENSE-KEY", licenseKey);
    }

    /**
     * Detaches the view-tree listener, stops the timer, empties the friendly and observed lists
     * and allows the obstruction payload to be scheduled again; obstructViews, adReady and the
     * tracker are left as they are.
     */
    public void reset() {
        AdLog.debug("AbsVponAdController", "resetVariables invoked!!");
        setObserving(false);
        if (viewableTimer != null) viewableTimer.cancel();
        viewableTimer = null;
        friendlyObstructions.clear();
        observedViews.clear();
        obsScheduled = false;
    }

    /**
     * Posts with the context's default user agent and a ResponseCallback whose verbose flag is
     * false, so status codes log at trace level; the security exceptions from creating the client
     * are logged and the payload is dropped.
     */
    public final void postPayload(String tag, String payload) {
        try {
            HttpClient
                    .create(AdWebView.getDefaultUserAgent(contextRef.get()))
                    .post(
                            "https://e.adevents.example/sdk/",
                            payload,
                            new ResponseCallback(tag,false)
                    );
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            AdLog.error("AbsVponAdController", e.getMessage(), e);
        }
    }

    /**
     * With wholeDuration false one tick above 50% is enough; with true, 13 such ticks are needed,
     * and they need not be consecutive because count never goes down. The first tick runs after 76
     * ms and each later one 76 ms after the previous tick ends, all on the Timer's own thread.
     */
    public void startViewabilityCheck(final boolean wholeDuration) {
        AdLog.debug("AbsVponAdController", "doViewabilityCheck invoked");
        // A second call while a timer exists is ignored; reset and destroy cancel and clear it,
        // so the next load checks again.
        if(null != viewableTimer) {
            AdLog.debug("AbsVponAdController", "doViewabilityCheck.checkViewableTimer is not null, skip");
            return;
        }
        viewableTimer = new Timer();
        viewableTimer.schedule(new TimerTask() {
            int count = 0;
            final int target = wholeDuration ? COUNT_FOR_REPORT : 1;
            // Holds at most target samples, each truncated to int, so a reading of 67.8 is stored
            // as 67.
            List<Integer> samples = new ArrayList<>();

            @Override
            public void run() {
                AdLog.debug("AbsVponAdController", "doViewabilityCheck.run(" + String.format(Locale.TAIWAN, "%.2f", viewablePercent) + "%:" + count + ") invoked");
                // Copied into a local so the comparison and the stored sample use the same
                // reading; exactly 50.0 is not counted.
                double percent = viewablePercent;
                if(percent > VIEWABLE_PERCENT) {
                    if(count < target)
                        samples.add((int)percent);
                    count++;
                }
                // Reached on the tick that brings count up to target, which for wholeDuration
                // false is the first tick above 50%.
                if(count == target) {
                    // reportViewability runs only when the ad data is an AdData, while the payload
                    // and onAdViewable steps below run either way.
                    if(getAdData() instanceof AdData) {
                        synchronized (payloadLock) {
                            reportViewability(samples, (AdData) getAdData());
                        }
                    }
                    // With obsReady already true the payload is posted and onAdViewable called at
                    // once; a null payload means there are no friendly obstructions, so nothing is
                    // posted.
                    if(obsReady) {
                        String payload = buildFriendlyObsPayload();
                        if (payload != null) {
                            postPayload("FriendlyObsPayload", payload);
                        }
                        synchronized (payloadLock) {
                            onAdViewable();
                        }
                    }
                    else {
                        // Otherwise this thread blocks until obsReady is true and waitLock is
                        // notified; Timer runs tasks on one thread, so no further ticks run while
                        // it waits. payloadLock is taken inside waitLock here.
                        synchronized (waitLock) {
                            try {
                                // obsReady is read under the lock, so a notify sent before
                                // this wait is not missed.
                                while (!obsReady) waitLock.wait();
                                String payload = buildFriendlyObsPayload();
                                if (payload != null) {
                                    postPayload("FriendlyObsPayload", payload);
                                }
                                synchronized (payloadLock) {
                                    onAdViewable();
                                }
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait without posting the payload or
                                // calling onAdViewable.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }, VIEWABLE_INTERVAL, VIEWABLE_INTERVAL);
    }

    /**
     * Exposes the monitor that guards reportViewability and onAdViewable so other code can
     * serialise with them.
     */
    public Object getPayloadLock() {
        return payloadLock;
    }

    /**
     * Does nothing until both adView and viewTreeListener are set.
     */
    public void setObserving(boolean enabled) {
        if(null == adView || null == viewTreeListener) return;

        // ViewTreeObserver throws IllegalStateException once the observer is no longer alive, and
        // any exception from this block is dropped.
        try {
            ViewTreeObserver observer = adView.getViewTreeObserver();
            if (enabled) {
                if (!listenersAttached) {
                    listenersAttached = true;
                    observer.addOnScrollChangedListener(viewTreeListener);
                    observer.addOnGlobalLayoutListener(viewTreeListener);
                }
            } else {
                // Disabling always stops measuring and removes both listeners, even when none were
                // attached.
                listenersAttached = false;
                viewTreeListener.stopMeasure();
                observer.removeOnScrollChangedListener(viewTreeListener);
                observer.removeOnGlobalLayoutListener(viewTreeListener);
            }
        }
        catch (Exception ignored) {}
    }

    public abstract boolean isTrackingEnabled();

    public abstract MeasureController getViewabilityTracker();

    @Override
    public void clearAd() {
        // Cleared before destroy because destroy leaves adReady untouched, so isAdReady then
        // returns false.
        adReady = false;
        destroy();
    }

    @Override
    public boolean isAdReady() {
        AdLog.debug("AbsVponAdController", "isAdReady ? " + adReady);
        return adReady;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void loadAdConfig(ControllerAdRequest request, AdLoadCallback callback) {
        // reset runs first so listeners, the timer and the lists from the previous load do not
        // carry over; the callback is not used here.
        reset();
        obstructViews = request.getObstructViews();
    }


    @Override
    public void setAdView(View adView) {
        this.adView = adView;
    }

    @Override
    public View getAdView() {
        return adView;
    }

    @Override
    public Context getContext() {
        return contextRef.get();
    }

    @Override
    public void setAdListener(VponAdListener adListener) {
        synchronized (listenerLock) {
            this.adListener = adListener;
        }
    }

    @Override
    public void openLandingPage(String landingPage) {
        // No landing page opens while the ad view or its direct parent has alpha below 0.5; an
        // alpha of 0.4, for example, returns at once.
        if(adView.getAlpha() < 0.5)
            return;
        if(adView.getParent() instanceof View) {
            if(((View) adView.getParent()).getAlpha() < 0.5)
                return;
        }
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is required because the stored context is not necessarily an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(landingPage));
        if (contextRef.get() != null) {
            contextRef.get().startActivity(i);
            // Reached only when startActivity returns without throwing.
            onLeftApplication();
        } else {
            AdLog.debug("AbsVponAdController", "startActivityFail, context null");
        }
    }

    /**
     * Clears the obstruction lists, stops the viewability timer and releases the tracker only when
     * tracking is on; adReady is left as is.
     */
    public void destroy() {
        if (viewableTimer != null) viewableTimer.cancel();
        viewableTimer = null;
        if(obstructViews != null)
            obstructViews.clear();
        friendlyObstructions.clear();
        observedViews.clear();
        if(isTrackingEnabled() && getViewabilityTracker() != null)
            getViewabilityTracker().release();
    }

    public final String buildFriendlyObsPayload() {
        // Iterates over a copy, so later changes to friendlyObstructions do not affect the loop.
        CopyOnWriteArrayList<VponObstructView> obstructions = new CopyOnWriteArrayList<>(friendlyObstructions);
        // Null signals that there are no friendly obstructions; an empty string is returned
        // instead when adView is null or a JSON put fails.
        if(obstructions.size() == 0) return null;
        if(null != adView) {
            try {
                JSONObject payload = new JSONObject();

                JSONArray obsViews = new JSONArray();
                for (VponObstructView view : obstructions) {
                    JSONObject item = new JSONObject();
                    View v = view.getObstructView();
                    int[] loc = {0, 0};
                    v.getLocationOnScreen(loc);
                    item.put("alpha", String.format("%.1f", v.getAlpha()));
                    item.put("visibility", v.getVisibility());
                    item.put("class", v.getClass());
                    // toShortString gives [left,top][right,bottom], so a 300×250 view at (10,20)
                    // becomes [10,20][310,270].
                    item.put("rect", new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight()).toShortString());
                    item.put("purpose",view.getPurpose().toString());
                    item.put("description",view.getDescription());
                    obsViews.put(item);
                }
                payload.put("fobs", obsViews);

                JSONObject ad = new JSONObject();
                Rect rect = new Rect();
                // getGlobalVisibleRect returns false when no part of the ad is visible, and an
                // all-zero rect is sent in that case.
                if (adView.getGlobalVisibleRect(rect)) {
                    ad.put("onScreen", rect.toShortString());
                } else {
                    ad.put("onScreen", new Rect(0,0,0,0).toShortString());
                }

                ad.put("license", licenseKey);

                {
                    int[] loc = {0, 0};
                    adView.getLocationOnScreen(loc);
                    ad.put("rect", new Rect(loc[0], loc[1], loc[0] + adView.getWidth(), loc[1] + adView.getHeight()).toShortString());
                }
                payload.put("ad", ad);


                AdLog.debug("AbsVponAdController", "addFriendlyObs payload : " + payload.toString());
                return payload.toString();
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Same layout as buildFriendlyObsPayload, but over observedViews under the key obs and without
     * purpose or description; an empty list still yields a JSON string.
     */
    public final String buildObsPayload() {
        if(null != adView) {
            try {
                JSONObject payload = new JSONObject();

                JSONArray obsViews = new JSONArray();
                for(View v : observedViews) {
                    JSONObject item = new JSONObject();
                    int[] loc = {0, 0};
                    v.getLocationOnScreen(loc);
                    item.put("alpha", String.format("%.1f", v.getAlpha()));
                    item.put("visibility", v.getVisibility());
                    item.put("class", v.getClass());
                    item.put("rect", new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight()).toShortString());
                    obsViews.put(item);
                }
                payload.put("obs", obsViews);

                JSONObject ad = new JSONObject();
                Rect rect = new Rect();
                if (adView.getGlobalVisibleRect(rect)) {
                    ad.put("onScreen", rect.toShortString());
                } else {
                    ad.put("onScreen", new Rect(0,0,0,0).toShortString());
                }

                ad.put("license", licenseKey);

                {
                    int[] loc = {0, 0};
                    adView.getLocationOnScreen(loc);
                    ad.put("rect", new Rect(loc[0], loc[1], loc[0] + adView.getWidth(), loc[1] + adView.getHeight()).toShortString());
                }
                payload.put("ad", ad);


                AdLog.debug("AbsVponAdController", "obs payload : " + payload.toString());
                return payload.toString();
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Posts the payload 1000 ms (100 × 10) later through a Handler on the calling thread, which
     * therefore needs a Looper. The payload is built when the delay ends, and obsScheduled blocks
     * further scheduling until reset clears it.
     */
    public void scheduleObsPayload() {
        if(!obsScheduled) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    postPayload("ObsPayload", buildObsPayload());
                }
            }, 100 * 10);
            obsScheduled = true;
        }
    }

    /**
     * A null errorCode means success and calls onAdLoaded, and otherwise onAdFailedToLoad gets the
     * numeric code. Holding listenerLock keeps setAdListener from swapping the listener mid-call,
     * and the listener runs on the caller's thread while the lock is held.
     */
    public void notifyAdResult(VponAdRequest.VponErrorCode errorCode) {
        synchronized (listenerLock) {
            if (null != adListener) {
                if (null == errorCode) {
                    AdLog.debug("VPON-AD-LIFECYCLE", "onAdLoaded invoked");
                    adListener.onAdLoaded();
                } else {
                    AdLog.debug("VPON-AD-LIFECYCLE", "onAdFailedToLoad(" + errorCode.getErrorDescription() + ") invoked!!");
                    adListener.onAdFailedToLoad(errorCode.getErrorCode());
                }
            }
        }
    }

    /**
     * Logs the outcome of a payload post under tag; verbose picks info instead of trace for the
     * status code, and postPayload always passes false.
     */
    public class ResponseCallback implements Callback<ResponseBody> {
        public String tag;
        public boolean verbose;

        public ResponseCallback(String tag_, boolean verbose_) {
            tag = tag_;
            verbose = verbose_;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if(verbose) AdLog.info(tag, "response.code : " + response.code());
            else AdLog.trace(tag, "response.code : " + response.code());
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            AdLog.error(tag, t.getMessage(), t);
        }

    }

    /**
     * Static, so controllers registered from any instance share one map keyed by uid.
     */
    public static ConcurrentHashMap<String, AdControllerApi> registry = new ConcurrentHashMap<>();
    /**
     * Reads and then removes the entry, so an unknown uid gives null, as does a second take of the
     * same uid unless it was registered again.
     */
    public static AdControllerApi takeController(String uid) {
        AdControllerApi controller = registry.get(uid);
        registry.remove(uid);
        return controller;
    }
    /**
     * Writes to the static map, replacing any existing entry for uid.
     */
    public void registerController(String uid, AdControllerApi controller) {
        registry.put(uid, controller);
    }

    /**
     * Stores the peak and the last sample, so [60, 82, 71] gives a maximum of 82 and a last value
     * of 71; an empty list leaves data unchanged.
     */
    public final void reportViewability(List<Integer> viewables,AdData data) {
        if(!viewables.isEmpty()) {
            int peak = Collections.max(viewables);
            data.setMaxViewablePercent(peak);
            data.setLastViewablePercent(viewables.get(viewables.size() - 1));
        }
    }
}
