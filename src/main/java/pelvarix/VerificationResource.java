package pelvarix;

import java.util.List;

/**
 * One Open Measurement verification: vendor, its parameters and its script URLs.
 */
public class VerificationResource {
    public String vendorKey;
    public String verificationParameters;
    public List<String> jsResources;

    public VerificationResource(String vendorKey, String verificationParameters, List<String> jsResources) {
        this.vendorKey = vendorKey;
        this.verificationParameters = verificationParameters;
        this.jsResources = jsResources;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public String getVerificationParameters() {
        return verificationParameters;
    }

    public List<String> getScriptUrls() {
        return jsResources;
    }

    public List<String> getJsResources() {
        return jsResources;
    }
}
