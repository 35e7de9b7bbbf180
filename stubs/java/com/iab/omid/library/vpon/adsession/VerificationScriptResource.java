// A stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vpon, not served), not the real library:
// a verification script: vendor, script URL and parameters.
package com.iab.omid.library.vpon.adsession;

import java.net.URL;

public final class VerificationScriptResource {

    private final String vendorKey;
    private final URL resourceUrl;
    private final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl,
            String verificationParameters) {
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    @Override
    public String toString() {
        return vendorKey + " " + resourceUrl + " " + verificationParameters;
    }
}
