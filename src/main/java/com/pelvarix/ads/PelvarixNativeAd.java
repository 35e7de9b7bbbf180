/*
 * Mutable holder of a native ad's text, images and rating, filled through setters and read through
 * public fields. Each image setter writes the URL, width and height together, so the three come
 * from one call.
 */
package com.pelvarix.ads;

/**
 * A native ad's fields for the publisher's layout.
 */
public class PelvarixNativeAd extends PelvarixAd {
    public String title;
    public String body;
    public String socialContent;
    public String callToAction;
    public String coverImageUrl;
    public int coverImageWidth;
    public int coverImageHeight;
    public String iconUrl;
    public int iconWidth;
    public int iconHeight;
    public double ratingScale;
    public double ratingValue;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSocialContent(String socialContent) {
        this.socialContent = socialContent;
    }

    public void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    /**
     * Nothing checks the URL or the size, and a later call replaces all three values.
     */
    public void setCoverImage(String url, int width, int height) {
        coverImageUrl = url;
        coverImageWidth = width;
        coverImageHeight = height;
    }

    public void setIcon(String url, int width, int height) {
        iconUrl = url;
        iconWidth = width;
        iconHeight = height;
    }

    /**
     * Scale and value are stored as given; nothing checks that the value lies within the scale.
     */
    public void setRating(double scale, double value) {
        ratingScale = scale;
        ratingValue = value;
    }
}
