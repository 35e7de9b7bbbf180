// A stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vpon, not served), not the real library:
// the integration partner's name and version.
package com.iab.omid.library.vpon.adsession;

public final class Partner {

    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
