package pelvarix;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

/**
 * Reads app info through a weakly held context.
 */
public abstract class ContextAppInfo {

    public WeakReference<Context> contextRef;
    public PermissionHelper helper;

    /**
     * Returns -1 if the package is not found. A cleared context fails with a NullPointerException.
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
}
