/*
 * Reports the active network type and whether the SIM is ready, through a process-wide singleton
 * that holds a weak application context. Both methods read that context and give a neutral answer
 * when it is gone.
 */
package pelvarix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;

/**
 * The active network's type and the SIM state.
 */
public class NetworkInfoManager {
    /**
     * Equal to ConnectivityManager.TYPE_WIFI, so it can be compared with getActiveNetType's
     * result.
     */
    public static final int wifiType = ConnectivityManager.TYPE_WIFI;

    public static NetworkInfoManager instance;

    public WeakReference<Context> contextRef;

    public NetworkInfoManager(Context context) {
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public static synchronized NetworkInfoManager getInstance(Context context) {
        // Rebuilt when the weak reference has been cleared, as in LocationProvider.
        if (instance == null || instance.contextRef.get() == null) {
            instance = new NetworkInfoManager(context);
        }
        return instance;
    }

    /**
     * ConnectivityManager's TYPE_* of the active network, -1 with none.
     */
    public int getActiveNetType() {
        Context context = contextRef.get();
        // Missing network-state permission gives -1, the same as having no active network.
        if (context == null || !new PermissionHelper(context).canAccessNetworkState()) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    public boolean isSimReady() {
        Context context = contextRef.get();
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; no context or no telephony service gives false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
