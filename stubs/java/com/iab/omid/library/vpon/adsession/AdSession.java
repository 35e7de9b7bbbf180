// A stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vpon, not served), not the real library:
// a measurement session; each call is recorded in Omid.getEvents() under the session's id.
package com.iab.omid.library.vpon.adsession;

import android.view.View;

import com.iab.omid.library.vpon.Omid;

import java.util.UUID;

public final class AdSession {

    private final String adSessionId = UUID.randomUUID().toString();

    private AdSession() {
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        AdSession session = new AdSession();
        session.record("create " + configuration + " " + context);
        return session;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    public void start() {
        record("start");
    }

    public void finish() {
        record("finish");
    }

    public void registerAdView(View adView) {
        record("registerAdView " + (adView == null ? null : adView.getClass().getSimpleName()));
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        record("addFriendlyObstruction " + purpose + " " + detailedReason);
    }

    /** Used by the stand-in's event classes. */
    public void record(String event) {
        Omid.record(adSessionId + " " + event);
    }
}
