// A stand-in for AdMob's AdSize (play-services-ads is not served), not the real library: the banner sizes the code uses.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LARGE_BANNER = new AdSize(320, 100);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	/** Full width; its height follows the screen height, as AdMob's smart banner does. */
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getHeightInPixels(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		int dp = height;
		if (height == -2) {
			int screenDp = (int) (context.getResources().getDisplayMetrics().heightPixels / density);
			dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
		}
		return (int) (dp * density + 0.5f);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}
}
