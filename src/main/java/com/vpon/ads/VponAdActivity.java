/*
 * Full-screen activity that shows the view of an ad controller, taken from the factory by the name
 * given in its intent. The kind of controller chooses which view is shown. On destroy, the same
 * kind decides how the view is handed back: in-read controllers leave full screen, and native
 * controllers get their view restored. A missing controller finishes the activity at once.
 */
package com.vpon.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import pelvarix.AdControllerApi;
import pelvarix.AdControllerFactory;
import pelvarix.InReadController;
import pelvarix.NativeAdController;

/**
 * Full-screen host of an ad: the extra "k3y_vp0n_controller_" names the controller registered for
 * it; an in-read video gets its full-screen view, a native video its stored view, other ads their
 * ad view.
 */
public class VponAdActivity extends Activity {
    private AdControllerApi controller = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is passed as read; when it is missing, null is passed.
        controller = AdControllerFactory.takeController(getIntent().getStringExtra("k3y_vp0n_controller_"));
        if (controller == null) {
            finish();
            return;
        }
        // The controller is told about this activity before its view is moved here.
        controller.setActivity(this);
        View view;
        if (controller instanceof InReadController) {
            view = AdControllerFactory.getVideoView(controller);
        } else if (controller instanceof NativeAdController) {
            view = ViewManager.getStoredView();
        } else {
            view = controller.getAdView();
        }
        // A null view leaves the activity running with no content.
        if (view != null) {
            // A view can have only one parent, so it is detached from its old one before
            // setContentView.
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            setContentView(view);
        }
    }

    @Override
    protected void onDestroy() {
        // Also runs after the early finish, when controller is null and neither branch applies.
        if (controller instanceof InReadController) {
            ((InReadController) controller).exitFullScreen();
        } else if (controller instanceof NativeAdController) {
            AdControllerFactory.restoreNativeAdView(controller);
        }
        super.onDestroy();
    }
}
