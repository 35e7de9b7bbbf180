package pelvarix;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;

/**
 * Base of the id repositories: the context, the preferences, and the advertising-id view that
 * DeviceInfo reads, made from AdRepository's own calls.
 */
public abstract class PrefsContextHolder implements AdRepository {
    public WeakReference<Context> contextRef;
    public SharedPreferences prefs;

    public boolean isInitialized() {
        return prefs != null;
    }

    public boolean hasAdvertisingId() {
        return hasCachedAdId();
    }

    public boolean isExpired() {
        return isAdIdExpired();
    }

    public void refresh() {
        getGoogleAdId();
    }

    public boolean hasInfo() {
        return hasCachedAdId();
    }

    public boolean isInfoExpired() {
        return isAdIdExpired();
    }

    public void refreshInfo() {
        getGoogleAdId();
    }

    public AdvertisingIdClient.Info getInfo() {
        TextFlagPair info = createAdInfo();
        return new AdvertisingIdClient.Info(info.getText(), info.isEnabled());
    }

    public String getAdvertisingId() {
        return createAdInfo().getText();
    }

    /**
     * "gaid" when Google's advertising id is known, else "ctid" (the SDK's own id).
     */
    public String getAdvertisingIdSource() {
        return hasCachedAdId() ? "gaid" : "ctid";
    }

    /**
     * "limited" when the user limits ad tracking, else "enabled".
     */
    public String getAdvertisingIdStatus() {
        return createAdInfo().isEnabled() ? "limited" : "enabled";
    }
}
