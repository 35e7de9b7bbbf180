/*
 * Immutable banner width and height in dp, with a text form for printing.
 */
package com.vpon.ads;

/**
 * Banner sizes in dp; SMART_BANNER takes the screen's width.
 */
public final class VponAdSize {
    public static final VponAdSize BANNER = new VponAdSize(320, 50);
    /**
     * Holds -1 and -2, not dp figures.
     */
    public static final VponAdSize SMART_BANNER = new VponAdSize(-1, -2);
    public static final VponAdSize IAB_BANNER = new VponAdSize(468, 60);
    public static final VponAdSize IAB_MRECT = new VponAdSize(300, 250);
    public static final VponAdSize IAB_LEADERBOARD = new VponAdSize(728, 90);

    private final int width;
    private final int height;

    public VponAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Compares by identity, so only this constant prints as SMART_BANNER: new VponAdSize(-1,
        // -2) prints "-1x-2", and BANNER prints "320x50".
        return this == SMART_BANNER ? "SMART_BANNER" : width + "x" + height;
    }
}
