/*
 * Supplies device identifiers for ad requests: the Google advertising ID with its
 * limit-ad-tracking flag, the App Set ID with its scope, and a locally generated ctid. All of them
 * are cached in one private SharedPreferences file. Each cached ID is reused until one day after
 * its last successful fetch. When stale, the advertising ID is fetched on a worker thread that the
 * caller waits for, while the App Set ID is refreshed in the background and only appears on a
 * later call. The worker runnables and the accessors share the prefs and contextRef fields
 * inherited from PrefsContextHolder.
 */
package pelvarix;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * 流程：
 * 取Advertising ID、Google App Set ID、Ctid
 *
 * Google Advertising ID策略：
 * 存於SharedPreferences，超過一天才重新取
 * 填Google App Set ID原則相同
 */
public class AdIdRepository extends PrefsContextHolder {

    private static final String TAG = "AdIdRepository";

    // 使用者廣告 id 控管
    private static final String SP_NAME = "_vpon_advertisingId";
    private static final String SP_AD_ID = "_vpon_advertisingId";
    private static final String SP_LIMIT_AD_TRACKING = "_vpon_limit_ad_tracking";
    private static final String SP_LAST_CHECK_TIME = "_vpon_last_check_time";

    // AppScope 控管
    private static final String SP_APP_SCOPE = "_vpon_app_scope";
    private static final String SP_APP_SCOPE_VAL = "_vpon_app_set_id";
    private static final String SP_APP_SCOPE_LAST_CHECK_TIME = "_vpon_app_set_id_last_check_time";

    /**
     * The context must be non-null here because its preferences are opened at once. Only a weak
     * reference is kept, so the workers skip their fetch once that context has been collected.
     */
    public AdIdRepository(Context context) {
        this.contextRef = new WeakReference<>(context);
        prefs = this.contextRef.get().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Fetches the advertising ID once and, on success, stores the ID, the tracking flag and the
     * current time together, so the one-day expiry check always refers to the stored ID's fetch.
     * adId is volatile so the thread that started this worker can read it.
     */
    public class UpdateAdIdRunnable implements Runnable {
        public volatile String adId;

        public String getAdId() {
            return adId;
        }

        @Override
        public void run() {
            Logger.i("UpdateAdIdRunnable", "updateAdIdThread invoked!!");
            Logger.i("UpdateAdIdRunnable", "getAdidThread.sp is null ? " + (prefs == null));
            Logger.i("UpdateAdIdRunnable", "getAdidThread:enter update AdInfo process...");
            // The Play services call blocks and is not allowed on the main thread, so the fetch is
            // skipped there and adId stays null. It is also skipped once the context is gone.
            if (contextRef != null && contextRef.get() != null && Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
                    adId = adInfo.getId();
                    Logger.i("UpdateAdIdRunnable", ">>>> getAdidThread.adid : " + adId);
                    boolean isLimitTracking = adInfo.isLimitAdTrackingEnabled();
                    Logger.i("UpdateAdIdRunnable", ">>>> getAdidThread.isLimitTracking ? " + isLimitTracking);
                    if (prefs != null && adId != null) {
                        prefs.edit().putString(SP_AD_ID, adId).putBoolean(SP_LIMIT_AD_TRACKING, isLimitTracking).putLong(SP_LAST_CHECK_TIME, System.currentTimeMillis()).apply();
                        Logger.i("UpdateAdIdRunnable", "UpdateAdIdRunnable done");
                    } else {
                        Logger.i("UpdateAdIdRunnable", "UpdateAdIdRunnable fail");
                        Logger.i("UpdateAdIdRunnable", "SP == null :" + String.valueOf(prefs == null) + " adId ==" + String.valueOf(adId == null));
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IllegalStateException exception) {
                    Logger.e("UpdateAdIdRunnable", exception.toString());
                }
            }
        }
    }

    /**
     * getAppSetIdInfo returns a task, so run() only registers a success listener and then ends.
     * The fields and the preferences are filled later, when the task succeeds, and a failed task
     * stores nothing.
     */
    public class UpdateAppScopeAndSetIdRunnable implements Runnable {

        public volatile String scope;
        public volatile String appSetId;

        @Override
        public void run() {
            Logger.i("UpdateAppScopeAndSetIdRunnable", "UpdateAppScopeAndSetIdRunnable invoked!!");
            Logger.i("UpdateAppScopeAndSetIdRunnable", "getAppSetIdThread.sp is null ? " + (prefs == null));
            Logger.i("UpdateAppScopeAndSetIdRunnable", "getAppSetIdThread:enter update id process...");
            if (contextRef != null && contextRef.get() != null && Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    if (contextRef.get() != null) {
                        AppSet.getClient(contextRef.get())
                                .getAppSetIdInfo()
                                .addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                                    @Override
                                    public void onSuccess(AppSetIdInfo appSetIdInfo) {
                                        // Scope and ID are stored together with the fetch time,
                                        // which is what isAppSetIdExpired compares against.
                                        scope = String.valueOf(appSetIdInfo.getScope());
                                        appSetId = String.valueOf(appSetIdInfo.getId());
                                        if (prefs != null && scope != null && appSetId != null) {
                                            prefs.edit()
                                                    .putString(SP_APP_SCOPE, scope)
                                                    .putString(SP_APP_SCOPE_VAL, appSetId)
                                                    .putLong(SP_APP_SCOPE_LAST_CHECK_TIME, System.currentTimeMillis())
                                                    .apply();

                                            Logger.i("UpdateAppScopeAndSetIdRunnable", "UpdateAppScopeAndSetIdRunnable done");
                                        } else {
                                            Logger.i("UpdateAppScopeAndSetIdRunnable", "UpdateAppScopeAndSetIdRunnable fail");
                                            Logger.i("UpdateAppScopeAndSetIdRunnable", "SP == null :" + String.valueOf(prefs == null) + " appSetId ==" + String.valueOf(appSetId == null));
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public boolean isAdIdExpired() {
        boolean expired = true;
        if (prefs != null) {
            final long lastTimeMark = prefs.getLong(SP_LAST_CHECK_TIME, 0);
            Logger.i(TAG, "getAdidThread.lastTimeMark : " + lastTimeMark);
            // One day is 24*60*60*1000 = 86,400,000 ms, which fits in an int. With no stored time
            // the mark is 0, so the whole epoch time counts and the ID is expired. A fetch stored
            // at 10:00 is still fresh at 09:59 the next day and expired from 10:00 on.
            expired = (System.currentTimeMillis() - lastTimeMark >= 24 * 60 * 60 * 1000);
        }
        return expired;
    }


    @Override
    public boolean isAppSetIdExpired() {
        boolean expired = true;
        if (prefs != null) {
            final long lastTimeMark = prefs.getLong(SP_APP_SCOPE_LAST_CHECK_TIME, 0);
            Logger.i(TAG, "getAdidThread.lastTimeMark : " + lastTimeMark);
            // This uses the same one-day window as isAdIdExpired, measured from the last App Set
            // ID fetch instead.
            expired = (System.currentTimeMillis() - lastTimeMark >= 24 * 60 * 60 * 1000);
        }
        return expired;
    }

    @Override
    public boolean hasCachedAdId() {
        // SP_NAME and SP_AD_ID hold the same string, so this reads the stored advertising ID, and
        // an empty value counts as absent.
        if (prefs != null && !"".equals(prefs.getString(SP_NAME, ""))) {
            Logger.i(TAG, "Ad Id Available");
            return true;
        }else{
            Logger.i(TAG, "Ad Id not Available");
            return false;
        }
    }


    @Override
    public boolean hasAppSetId() {
        if (prefs != null && !"".equals(prefs.getString(SP_APP_SCOPE_VAL, ""))) {
            Logger.i(TAG, "App set id Available");
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean hasAppScope() {
        if (prefs != null && !"".equals(prefs.getString(SP_APP_SCOPE, ""))) {
            Logger.i(TAG, "App scope Available");
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns an empty string when prefs exist but no ID is stored, and null only when prefs are
     * missing.
     */
    public final String getAdIdFromPrefs() {
        Logger.i(TAG, "getAdIdFromSP invoked!!");
        String localAdId = null;
        if (prefs != null) {
            localAdId = prefs.getString(SP_AD_ID, "");
        }
        return localAdId;
    }


    public String resolveGoogleAdId() {

        String adId;

        // A cached, fresh ID avoids the blocking fetch; otherwise getGoogleAdId runs that fetch
        // synchronously. Null from either path becomes an empty string.
        if (hasCachedAdId() && !isAdIdExpired()) {
            adId = getAdIdFromPrefs();
        } else {
            adId = getGoogleAdId();
        }
        Logger.i(TAG, "google ad id : " + (adId == null ? "" : adId));
        return adId == null ? "" : adId;
    }


    @Override
    public void updateAppScopeAndSetId() {

        Logger.i(TAG, "updateAppScopeAndSetId invoked!!");
        UpdateAppScopeAndSetIdRunnable appScopeAndSetIdRunnable = new UpdateAppScopeAndSetIdRunnable();
        Thread updateAppScopeAndSetIdThread = new Thread(appScopeAndSetIdRunnable);
        updateAppScopeAndSetIdThread.start();
    }

    @Override
    public String getGoogleAdId() {
        Logger.i(TAG, "updateGoogleAdId invoked!!");

        // join blocks the calling thread for the whole fetch. The new thread has no main looper,
        // so the worker's main-thread check passes on this path. An interrupt while waiting
        // returns null.
        UpdateAdIdRunnable adIdRunnable = new UpdateAdIdRunnable();
        Thread updateGoogleAdIdThread = new Thread(adIdRunnable);
        updateGoogleAdIdThread.start();
        try {
            updateGoogleAdIdThread.join();
            return adIdRunnable.getAdId();
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public String getAppSetId() {

        String cachedAppSetId;
        // Freshness depends on the stored scope and the App Set ID timestamp. When the data is
        // stale or absent, a background refresh starts and null is returned at once. The first
        // call after expiry therefore yields null, and a later call returns the refreshed value
        // once the task has succeeded.
        if (hasAppScope() && !isAppSetIdExpired()) {
            cachedAppSetId = getAppSetIdFromPrefs();
            Logger.i(TAG, "app set id : " + (cachedAppSetId == null ? "null" : cachedAppSetId));
            return cachedAppSetId;
        } else {
            updateAppScopeAndSetId();
        }
        return null;
    }

    @Override
    public TextFlagPair createAdInfo() {
        // resolveGoogleAdId runs first because a fresh fetch writes the tracking flag with
        // apply(). apply() updates the in-memory preferences immediately, so the flag read next
        // matches the ID.
        return new TextFlagPair(resolveGoogleAdId(), isLimitAdTracking());
    }


    @Override
    public String getAppScope() {
        String scope = getAppScopeFromPrefs();
        Logger.i(TAG, "app scope : " + (scope == null ? "null" : scope));
        return scope;
    }


    public final String getAppSetIdFromPrefs() {

        Logger.i(TAG, "getAppSetIdFromSP invoked!!");

        String appId = null;
        if (prefs != null) {
            appId = prefs.getString(SP_APP_SCOPE_VAL, null);
        }
        return appId;
    }

    public final String getAppScopeFromPrefs() {

        Logger.i(TAG, "getAppScopeFromSP invoked!!");

        String appScope = null;
        if (prefs != null) {
            appScope = prefs.getString(SP_APP_SCOPE, null);
        }
        return appScope;
    }

    /**
     * With no prefs or no stored flag, tracking is treated as limited (true).
     */
    public final boolean isLimitAdTracking() {
        boolean isLimit = true;
        if (prefs != null) {
            isLimit = prefs.getBoolean(SP_LIMIT_AD_TRACKING, true);
        }
        return isLimit;
    }

    @Override
    public String getCtid() {
        // The ctid is created once and kept. The first call stores v1_, a random UUID, a dot and
        // the current epoch milliseconds, and later calls return that stored value. prefs must be
        // non-null here.
        String ctid = prefs.getString("_vpon_ctid", null);
        if (ctid == null) {
            ctid = "v1_" + UUID.randomUUID() + "." + System.currentTimeMillis();
            prefs.edit().putString("_vpon_ctid", ctid).apply();
        }
        return ctid;
    }
}
