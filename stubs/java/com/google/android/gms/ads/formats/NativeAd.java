// A stand-in for AdMob's formats.NativeAd (play-services-ads is not served), not the real library: only its Image type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {

	public abstract static class Image {

		public abstract Drawable getDrawable();

		public abstract Uri getUri();

		public abstract double getScale();
	}
}
