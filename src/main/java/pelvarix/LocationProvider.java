/*
 * Gives the device's newest last-known location through a process-wide singleton that holds only a
 * weak application context. getLastLocation checks the permission mask, then asks each enabled
 * provider and keeps the most recent fix.
 */
package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.lang.ref.WeakReference;

/**
 * The device's last known location, when a location permission is granted.
 */
public class LocationProvider {
    public static LocationProvider instance;

    public WeakReference<Context> contextRef;

    public LocationProvider(Context context) {
        // The application context outlives any single screen, so the singleton does not hold an
        // Activity.
        contextRef = new WeakReference<>(context.getApplicationContext());
    }

    public static synchronized LocationProvider getInstance(Context context) {
        // A cleared weak reference also forces a new instance, built from the context passed in
        // now.
        if (instance == null || instance.contextRef.get() == null) {
            instance = new LocationProvider(context);
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        Context context = contextRef.get();
        // A zero permission mask returns null without asking the system service.
        if (context == null || new PermissionHelper(context).getLocationPermissionMask() == 0) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location l = manager.getLastKnownLocation(provider);
                // Newest wins by fix time: a fix stamped 1000 loses to one stamped 2000, and null
                // fixes are skipped.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                AdLog.warn("LocationProvider", e.getMessage());
            }
        }
        return best;
    }
}
