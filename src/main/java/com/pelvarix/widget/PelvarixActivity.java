package com.pelvarix.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import pelvarix.AdControllerApi;
import pelvarix.AdControllerFactory;

/**
 * Shows an interstitial: the extra "k3y_vp0n_controller_" names the registered controller, whose
 * ad view fills the screen; back closes the ad like its close button.
 */
public class PelvarixActivity extends Activity {
    private AdControllerApi controller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = AdControllerFactory.takeController(getIntent().getStringExtra("k3y_vp0n_controller_"));
        if (controller == null || controller.getAdView() == null) {
            finish();
            return;
        }
        controller.setActivity(this);
        View view = controller.getAdView();
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        setContentView(view);
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            controller.clearAd();
        } else {
            super.onBackPressed();
        }
    }
}
