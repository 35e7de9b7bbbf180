/*
 * Holds the targeting of one ad request. Setters replace single values, while the add methods
 * merge into insertion-ordered sets.
 */
package pelvarix;

import android.location.Location;

import com.vpon.ads.VponAdRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The targeting of an ad request.
 */
public class InternalAdRequest {
    public Date birthday;
    /**
     * UNSPECIFIED until setGender is called.
     */
    public VponAdRequest.Gender gender = VponAdRequest.Gender.UNSPECIFIED;
    public Location location;
    public boolean autoRefresh = true;
    /**
     * LinkedHashSet keeps the order of addition and drops duplicates, so adding the same id twice
     * stores it once.
     */
    public Set<String> testDevices = new LinkedHashSet<>();
    public Set<String> keywords = new LinkedHashSet<>();
    public int childDirected = -1;
    public String contentUrl;
    public HashMap<String, String> contentData = new HashMap<>();

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setGender(VponAdRequest.Gender gender) {
        this.gender = gender;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * A null set is ignored, and repeated calls add to what is there rather than replacing it.
     */
    public void addTestDevices(Set<String> devices) {
        if (devices != null) testDevices.addAll(devices);
    }

    public void addKeywords(Set<String> words) {
        if (words != null) keywords.addAll(words);
    }
}
