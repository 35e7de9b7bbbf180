/*
 * Adds friendly obstruction views to the shared ad request, and appendTo writes the targeting
 * fields as query parameters onto a Uri.Builder, leaving out unset ones except gender.
 */
package pelvarix;

import android.net.Uri;

import com.vpon.pojo.VponObstructView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The request a controller sends: the targeting, the friendly obstructions and whether the ad
 * refreshes; appendTo writes the targeting into the ad request's query.
 */
public class ControllerAdRequest extends InternalAdRequest {
    public List<VponObstructView> obstructViews = new ArrayList<>();

    public List<VponObstructView> getObstructViews() {
        return obstructViews;
    }

    public boolean isRefreshEnabled() {
        return autoRefresh;
    }

    public void appendTo(Uri.Builder builder) {
        if (birthday != null) {
            // Formatted as yyyy-MM-dd with Locale.US so the digits stay ASCII whatever the device
            // locale.
            builder.appendQueryParameter("bday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday));
        }
        // Gender has no unset check, so it is always sent, as the value's name().
        builder.appendQueryParameter("gender", gender.name());
        if (location != null) {
            // Latitude and longitude joined by a comma, e.g. 25.03 and 121.56 give "25.03,121.56".
            builder.appendQueryParameter("loc", location.getLatitude() + "," + location.getLongitude());
        }
        if (!keywords.isEmpty()) {
            builder.appendQueryParameter("kw", String.join(",", keywords));
        }
        if (!testDevices.isEmpty()) {
            builder.appendQueryParameter("test", String.join(",", testDevices));
        }
        // -1 means unset; any other value is sent as its decimal text.
        if (childDirected != -1) {
            builder.appendQueryParameter("child", String.valueOf(childDirected));
        }
        if (contentUrl != null) {
            builder.appendQueryParameter("content_url", contentUrl);
        }
        // Each content data pair becomes its own parameter with a "cd_" prefix, so key "genre" is
        // sent as cd_genre.
        for (Map.Entry<String, String> e : contentData.entrySet()) {
            builder.appendQueryParameter("cd_" + e.getKey(), e.getValue());
        }
    }
}
