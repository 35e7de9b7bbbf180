package com.vpon.consent;

import android.content.Context;

/**
 * The holder of the user's consent to personalised ads (one per app).
 */
public class VponUCB {
    private static VponUCB instance = null;

    private VponUCB() {
    }

    public static synchronized VponUCB instance(Context context) {
        if (instance == null) {
            instance = new VponUCB();
        }
        return instance;
    }
}
