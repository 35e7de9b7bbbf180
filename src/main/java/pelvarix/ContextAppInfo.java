/*
 * Base for readers of app and device details: its one concrete method reads the app's target SDK
 * level through the package manager, and the remaining details are abstract methods left to
 * subclasses.
 */
package pelvarix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

public abstract class ContextAppInfo {

    /**
     * Dereferenced without a null check, so it must be set and still alive before
     * getTargetSdkVersion runs.
     */
    public WeakReference<Context> contextRef;
    public PermissionHelper helper;

    /**
     * Returns the targetSdkVersion from this package's application info, for example 33 for an app
     * targeting that level, or -1 when the package manager reports the package name as not found.
     */
    public final int getTargetSdkVersion() {
        int version = -1;
        try {
            version = contextRef.get().getPackageManager().getPackageInfo(
                    contextRef.get().getPackageName(), 0).applicationInfo
                    .targetSdkVersion;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    /** What a device reader answers for an ad request. */
    public abstract void refreshAdState();
    public abstract void refreshAdTracking();
    public abstract String getEmptyAdId();
    public abstract String getAndroidId();
    public abstract String getAndroidIdMd5();
    public abstract String getAndroidIdSha1();
    public abstract String getAdvertisingId();
    public abstract String getAdvertisingIdSource();
    public abstract int getAppVersionCode();
    public abstract String getAdvertisingIdStatus();
    public abstract String getDeviceId();
    public abstract String getLocale();
    public abstract String getMacAddress();
    public abstract String getNetworkTypeString();
    public abstract int getOrientation();
    public abstract DisplayMetrics getDisplayMetrics();
    public abstract String getWifiMacAddress();
    public abstract String getPackageName();
    public abstract int getSdkVersion();
    public abstract JSONObject getAccounts();
    public abstract String getAppId();
    public abstract boolean hasCamera();
    public abstract String getAdvertisingIdValue();
    /**
     * True when the device reader reports that ad tracking is limited for this user.
     */
    public abstract boolean isAdTrackingLimited();
}
