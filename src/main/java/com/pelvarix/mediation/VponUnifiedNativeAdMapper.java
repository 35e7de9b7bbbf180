/*
 * Copies a Vpon native ad's title, body, call to action, star rating and already downloaded images
 * into AdMob's unified native format. The constructor does all the work in one pass. Images come
 * from a map keyed by fixed names, and the matching URLs are read from the ad data.
 */
package com.pelvarix.mediation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.vpon.ads.VponNativeAd;

import java.util.Collections;
import java.util.HashMap;

/**
 * Hands a Vpon native ad's fields and downloaded images to AdMob.
 */
public class VponUnifiedNativeAdMapper extends UnifiedNativeAdMapper {
    /**
     * An image AdMob can show: the downloaded drawable and where it came from.
     */
    public static class MappedImage extends NativeAd.Image {
        private final Drawable drawable;
        private final Uri uri;

        public MappedImage(Drawable drawable, String url) {
            this.drawable = drawable;
            // A null URL gives a null Uri and skips the parse call.
            this.uri = url == null ? null : Uri.parse(url);
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public double getScale() {
            // The drawable is passed at scale 1, unscaled.
            return 1;
        }
    }

    public VponUnifiedNativeAdMapper(Context context, VponNativeAd nativeAd, VponNativeAd.NativeAdData data, HashMap<String, Drawable> images) {
        setHeadline(data.getTitle());
        setBody(data.getBody());
        setCallToAction(data.getCallToAction());
        // A missing rating, or a scale of zero or less, sets no rating, which also keeps the
        // division below from dividing by zero.
        if (data.getRating() != null && data.getRating().getScale() > 0) {
            // Rescales to five stars: a value of 8 on a scale of 10 gives 5 * 8 / 10 = 4.0.
            setStarRating(5 * data.getRating().getValue() / data.getRating().getScale());
        }
        // An icon is set only when a drawable was downloaded under this key; the data's icon is
        // then dereferenced for its URL, so it must be set whenever the drawable is.
        if (images.get("_vpon_icon") != null) {
            setIcon(new MappedImage(images.get("_vpon_icon"), data.getIcon().getUrl()));
        }
        // The same rule applies to the cover image, which is handed over as a one-element image
        // list.
        if (images.get("_vpon_cover_image") != null) {
            setImages(Collections.<NativeAd.Image>singletonList(new MappedImage(images.get("_vpon_cover_image"), data.getCoverImage().getUrl())));
        }
    }
}
