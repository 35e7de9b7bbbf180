/*
 * Holds a request's targeting as mutable fields with getters and setters. Nothing is validated, so
 * any value, null included, is stored as given.
 */
package com.pelvarix.ads;

import android.location.Location;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A Pelvarix ad request: the publisher's targeting.
 */
public class PelvarixAdRequest {

    public enum Gender {
        UNKNOWN, FEMALE, MALE
    }

    public enum PelvarixErrorCode {
        NO_FILL, INTERNAL_ERROR, INVALID_REQUEST, NETWORK_ERROR, EXCEED_ENDURANCE
    }

    private Date birthday;
    /**
     * Gender starts as UNKNOWN and autoRefresh as true until a setter changes them.
     */
    private Gender gender = Gender.UNKNOWN;
    private Location location;
    private boolean autoRefresh = true;
    /**
     * Both sets are final and their getters return them directly, so callers add test devices and
     * keywords by changing the returned set. LinkedHashSet drops duplicates and keeps insertion
     * order.
     */
    private final Set<String> testDevices = new LinkedHashSet<>();
    private final Set<String> keywords = new LinkedHashSet<>();

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public Set<String> getTestDevices() {
        return testDevices;
    }

    public Set<String> getKeywords() {
        return keywords;
    }
}
