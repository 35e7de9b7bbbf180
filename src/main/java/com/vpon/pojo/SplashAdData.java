/*
 * Holds one splash ad as an immutable value: id, image URL, landing URL and countdown are set once
 * by the constructor and only read back. It implements Serializable, so instances can be written
 * with Java serialization.
 */
package com.vpon.pojo;

import java.io.Serializable;

/**
 * A splash ad as the splash cache keeps it.
 */
public class SplashAdData implements Serializable {
    /**
     * Fixed serial version; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String imageUrl;
    private final String landingUrl;
    private final int countdown;

    public SplashAdData(String id, String imageUrl, String landingUrl, int countdown) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.landingUrl = landingUrl;
        this.countdown = countdown;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public int getCountdown() {
        return countdown;
    }
}
