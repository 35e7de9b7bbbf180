package com.vpon.ads;

import android.view.View;

/**
 * Holds the native video view while it is shown full screen.
 */
public final class ViewManager {
    private static View storedView = null;

    public static View getStoredView() {
        return storedView;
    }

    public static void setStoredView(View view) {
        storedView = view;
    }
}
