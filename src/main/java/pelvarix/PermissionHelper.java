/*
 * Reports whether the host app holds given Android permissions, checked through the PackageManager
 * of a weakly held Context. Every mask and single-permission query delegates to
 * arePermissionsGranted with requireAll set to true and one permission per call. When no live
 * Context is available, every query reports the permission as not granted.
 */
package pelvarix;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

public final class PermissionHelper {
    /**
     * Held weakly so the helper does not keep the Context alive; once the Context is collected,
     * every check returns false.
     */
    public WeakReference<Context> contextRef;

    public PermissionHelper(Context context) {
        this.contextRef = new WeakReference(context);
    }

    /**
     * Bit 1 means read and bit 2 means write, so the result ranges from 0 to 3. For example, write
     * alone gives 2, and both together give 3.
     */
    public int getStoragePermissionMask() {
        int mask = 0;
        if (this.arePermissionsGranted(true, "android.permission.READ_EXTERNAL_STORAGE")) {
            mask = 1;
        }

        if (this.arePermissionsGranted(true, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            mask += 2;
        }

        return mask;
    }

    /**
     * Uses the same encoding as the storage mask: 1 for coarse, 2 for fine, 3 for both.
     */
    public int getLocationPermissionMask() {
        int mask = 0;
        if (this.arePermissionsGranted(true, "android.permission.ACCESS_COARSE_LOCATION")) {
            mask = 1;
        }

        if (this.arePermissionsGranted(true, "android.permission.ACCESS_FINE_LOCATION")) {
            mask += 2;
        }

        return mask;
    }

    public boolean canGetAccounts() {
        return this.arePermissionsGranted(true, "android.permission.GET_ACCOUNTS");
    }

    public boolean canChangeWifiState() {
        return this.arePermissionsGranted(true, "android.permission.CHANGE_WIFI_STATE");
    }

    public boolean canAccessNetworkState() {
        return this.arePermissionsGranted(true, "android.permission.ACCESS_NETWORK_STATE");
    }

    public boolean canReadPhoneState() {
        return this.arePermissionsGranted(true, "android.permission.READ_PHONE_STATE");
    }

    public boolean canAccessWifiState() {
        return this.arePermissionsGranted(true, "android.permission.ACCESS_WIFI_STATE");
    }

    // requireAll == false: one granted permission is enough
    public final boolean arePermissionsGranted(boolean requireAll, String... permissionNames) {
        boolean res = false;
        // The Context is read through the weak reference again on each use below. If it is cleared
        // between these reads, the resulting exception is caught and the method returns false.
        if (this.contextRef != null && this.contextRef.get() != null) {
            try {
                PackageManager packageManager = this.contextRef.get().getPackageManager();
                String packageName = this.contextRef.get().getPackageName();
                int permissionLength = permissionNames.length;
                int grantedCounts = 0;
                int count = permissionNames.length;

                for(int i = 0; i < count; ++i) {
                    String permissionName = permissionNames[i];
                    AdLog.debug("PermissionHelper", "packageManager.checkPermission(" + permissionName + ", " + packageName + ") : " + packageManager.checkPermission(permissionName, packageName));
                    // 0 is PackageManager.PERMISSION_GRANTED. Each permission is checked twice,
                    // once for the log line and once for the count.
                    if (packageManager.checkPermission(permissionName, packageName) == 0) {
                        ++grantedCounts;
                    }
                }
                AdLog.debug("PermissionHelper", "grantedCounts : " + grantedCounts);
                AdLog.debug("PermissionHelper", "permissionLength : " + permissionLength);
                // For example, with two names and one granted, requireAll false gives true and
                // requireAll true gives false. With an empty list, grantedCounts and
                // permissionLength are both 0, so the result is true either way.
                if (grantedCounts > 0 && !requireAll) {
                    res = true;
                } else if (grantedCounts == permissionLength) {
                    res = true;
                }
            } catch (Exception e) {
                // Any exception, including one from a null names array, leaves res false.
                AdLog.debug("PermissionHelper", "isPermissionGranted exception, return false");
            }
        }
        return res;
    }

}
