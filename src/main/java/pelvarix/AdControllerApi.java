package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.vpon.ads.VponAdListener;
import com.vpon.ads.VponAdRequest;

/**
 * What every ad controller offers to the public ad classes, the factory and the ad activities.
 */
public interface AdControllerApi<T> {

    /**
     * Told once the ad request has an answer: null on success, else the error.
     */
    interface AdLoadCallback {
        void onAdResult(VponAdRequest.VponErrorCode errorCode);
    }

    void clearAd();

    boolean isAdReady();

    void setActivity(Activity activity);

    void loadAdConfig(ControllerAdRequest request, AdLoadCallback callback);

    void setAdView(View adView);

    View getAdView();

    Context getContext();

    void setAdListener(VponAdListener adListener);

    void openLandingPage(String landingPage);

    T getAdData();

    void onAdViewable();

    void onLeftApplication();
}
