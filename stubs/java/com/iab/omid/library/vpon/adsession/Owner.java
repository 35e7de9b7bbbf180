// A stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vpon, not served), not the real library: only the constants the code uses.
package com.iab.omid.library.vpon.adsession;

public enum Owner {
    NATIVE, JAVASCRIPT, NONE
}
