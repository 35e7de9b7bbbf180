package pelvarix;

import android.view.View;

/**
 * The web view that shows a banner or interstitial creative: AdWebViewClient follows its page
 * load, and the creative's script reaches the controller through the JS bridge.
 */
public class AdContentView extends AdWebView implements AdPresenter.ShowListener {
    public static final String BRIDGE_NAME = "VponNativeBridge";

    public AdContentView(AbsAdController controller) {
        super(controller.getContext());
        setWebViewClient(new AdWebViewClient(controller));
        addJavascriptInterface(new NativeBridge(controller), BRIDGE_NAME);
    }

    @Override
    public void onShow() {
        setVisibility(View.VISIBLE);
    }
}
