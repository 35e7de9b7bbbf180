// A stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vpon, not served), not the real library:
// it measures nothing and only records what it is told (activation, sessions, events), in order, for getEvents().
package com.iab.omid.library.vpon;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Omid {

    private static final List<String> events = new ArrayList<>();

    private Omid() {
    }

    public static void activate(Context context) {
        record("activate");
    }

    /** What the stand-in was told so far, e.g. "activate", or a session id and "start" (not in OMID's API). */
    public static List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Used by the stand-in's own classes. */
    public static void record(String event) {
        synchronized (events) {
            events.add(event);
        }
    }
}
