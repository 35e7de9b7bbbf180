/*
 * Turns one ad object of the ad server's JSON into plain fields through fromJson, and also carries
 * state the controller sets later: forced orientation, custom close and viewability percentages.
 * fromJson reads every key with opt calls, so a missing key leaves null, 0 or an empty list
 * instead of throwing.
 */
package pelvarix;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad of the ad server's answer (an item of "ads"):
 * {"id", "banner_url" (creative page), "url" (native ad URL), "refresh" (s),
 *  "impressions": [..], "clicks": [..], "om": {"type", "verifications": [{"vendor","params","scripts":[..]}]}}.
 */
public class AdData {

    /**
     * The Open Measurement part of an ad: its type and one VerificationResource per entry of
     * "verifications", kept in server order.
     */
    public static class OmConfig {
        public String type;
        public List<VerificationResource> params = new ArrayList<>();

        public String getType() {
            return type;
        }

        public List<VerificationResource> getParams() {
            return params;
        }
    }

    public String id;
    public String bannerUrl;
    public String url;
    /**
     * Seconds, from "refresh"; 0 when the key is absent or not a number.
     */
    public int refreshTime;
    public List<String> impressionUrls = new ArrayList<>();
    public List<String> clickUrls = new ArrayList<>();
    public OmConfig omConfig;
    /**
     * Stays NONE until setForceOrientation is called; fromJson never sets it.
     */
    public AdLoader.Orientation forceOrientation = AdLoader.Orientation.NONE;
    public boolean useCustomClose = false;
    /**
     * maxViewablePercent and lastViewablePercent are stored exactly as given; nothing in this
     * class compares or bounds them.
     */
    public int maxViewablePercent;
    public int lastViewablePercent;

    public static AdData fromJson(JSONObject ad) {
        AdData data = new AdData();
        // The null fallback keeps an absent id as null rather than an empty string, so
        // getControllerKey would then give "k_null".
        data.id = ad.optString("id", null);
        data.bannerUrl = ad.optString("banner_url", null);
        data.url = ad.optString("url", null);
        data.refreshTime = ad.optInt("refresh", 0);
        readList(ad.optJSONArray("impressions"), data.impressionUrls);
        readList(ad.optJSONArray("clicks"), data.clickUrls);
        JSONObject om = ad.optJSONObject("om");
        if (om != null) {
            data.omConfig = new OmConfig();
            data.omConfig.type = om.optString("type", null);
            JSONArray verifications = om.optJSONArray("verifications");
            // The null check sits in the loop condition, so an absent "verifications" array simply
            // leaves params empty.
            for (int i = 0; verifications != null && i < verifications.length(); i++) {
                // Each entry is expected to be a JSON object, since optJSONObject gives null for
                // anything else and v is used without a check.
                JSONObject v = verifications.optJSONObject(i);
                List<String> scripts = new ArrayList<>();
                readList(v.optJSONArray("scripts"), scripts);
                data.omConfig.params.add(new VerificationResource(v.optString("vendor", null), v.optString("params", null), scripts));
            }
        }
        return data;
    }

    /**
     * Appends each element's string form, in order, onto the caller's list; a null array adds
     * nothing, and a number element such as 5 is added as "5".
     */
    public static void readList(JSONArray array, List<String> into) {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(array.optString(i));
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Prefixes "k_" to the id, so id "42" gives "k_42".
     */
    public String getControllerKey() {
        return "k_" + id;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getRefreshTime() {
        return refreshTime;
    }

    public List<String> getImpressionUrls() {
        return impressionUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public OmConfig getOmConfig() {
        return omConfig;
    }

    public void setForceOrientation(AdLoader.Orientation orientation) {
        forceOrientation = orientation;
    }

    public void setUseCustomClose(boolean useCustomClose) {
        this.useCustomClose = useCustomClose;
    }

    public void setMaxViewablePercent(int percent) {
        maxViewablePercent = percent;
    }

    public void setLastViewablePercent(int percent) {
        lastViewablePercent = percent;
    }
}
