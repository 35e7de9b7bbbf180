// A stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vpon, not served), not the real library: only the constants the code uses.
package com.iab.omid.library.vpon.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER
}
