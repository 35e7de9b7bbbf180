/*
 * Lists what a controller whose creative is a web page offers beyond AdControllerApi, typed to
 * AdData, plus the listener types it hands out and the forced orientation values.
 */
package pelvarix;

import android.graphics.Rect;
import android.webkit.WebView;

import com.vpon.ads.VponAdRequest;

/**
 * A controller whose creative is a web page: what AdWebViewClient and NativeBridge call.
 */
public interface AdLoader extends AdControllerApi<AdData> {

    /**
     * Each event carries the WebView that raised it; a timeout is reported through onPageTimeout,
     * apart from onPageFinished.
     */
    interface StateListener {
        void onPageStarted(WebView view);

        void onPageFinished(WebView view);

        void onPageTimeout(WebView view);
    }

    /**
     * Media and exposure events of a native video ad, for the publisher.
     */
    interface VideoAdListener {
        void onAdStarted();

        void onAdEnded();

        void onExposureChanged(double percent, Rect visibleRect, Rect totalRect, Rect clipRect);
    }

    /**
     * Each constant carries the lowercase text returned by getValue, so LANDSCAPE gives
     * "landscape".
     */
    enum Orientation {
        NONE("none"),
        LANDSCAPE("landscape"),
        PORTRAIT("portrait");

        private final String value;

        Orientation(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    StateListener getStateListener();

    void notifyError(VponAdRequest.VponErrorCode errorCode);

    void setMraidIncluded(boolean included);

    /**
     * The click position arrives as two strings, x then y, not as numbers.
     */
    void setClickPosition(String x, String y);

    void handleClick();

    void close();

    void setBackButtonEnabled(boolean enabled);

    Rect getCurrentRect();

    void open(String url);

    void setAdData(AdData adData);
}
