/*
 * Fixed banner dimensions in dp, held as immutable width and height pairs with value equality, so
 * two instances built from the same numbers are equal and hash alike.
 */
package com.pelvarix.ads;

/**
 * Pelvarix banner sizes in dp.
 */
public final class PelvarixAdSize {
    public static final PelvarixAdSize BANNER = new PelvarixAdSize(320, 50);
    /**
     * SMART_BANNER holds -1 by -2, not dp figures; equals treats any size built from -1 and -2 as
     * equal to it.
     */
    public static final PelvarixAdSize SMART_BANNER = new PelvarixAdSize(-1, -2);
    public static final PelvarixAdSize IAB_BANNER = new PelvarixAdSize(468, 60);
    public static final PelvarixAdSize IAB_MRECT = new PelvarixAdSize(300, 250);
    public static final PelvarixAdSize IAB_LEADERBOARD = new PelvarixAdSize(728, 90);

    private final int width;
    private final int height;

    public PelvarixAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PelvarixAdSize && ((PelvarixAdSize) o).width == width && ((PelvarixAdSize) o).height == height;
    }

    @Override
    public int hashCode() {
        // Example: BANNER hashes to 320 * 31 + 50 = 9970; equal sizes give equal hashes because
        // equals compares only these two fields.
        return width * 31 + height;
    }
}
