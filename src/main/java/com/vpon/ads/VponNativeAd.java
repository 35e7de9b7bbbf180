/*
 * Front end for native ads. loadAd hands the factory a fresh NativeAdData to fill, and the
 * listener given to withNativeAdLoadedListener is registered on the same controller. NativeAdData
 * holds the text fields, the icon and cover images with their sizes, and a rating.
 * DownloadImagesTask fetches image URLs on a worker thread and reports back on the main thread,
 * all or nothing; VponUnifiedNativeAdMapper takes such a map of drawables keyed by name. destroy
 * detaches the listener and then clears the ad.
 */
package com.vpon.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;
import pelvarix.AdControllerApi;
import pelvarix.AdControllerFactory;
import pelvarix.AdWebView;
import pelvarix.HttpClient;

/**
 * A native ad: loadAd fetches its fields (NativeAdData) for the publisher's own layout;
 * registerViewForInteraction hands that layout to the SDK for clicks and impressions.
 */
public class VponNativeAd {

    /**
     * Receives the ad's data; registered through withNativeAdLoadedListener.
     */
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAdData nativeAdData);
    }

    /**
     * Callbacks of DownloadImagesTask, both posted to the main thread.
     */
    public interface ImageDownloadListener {
        void onDownloadFailed();

        /**
         * The map holds one drawable for each requested key.
         */
        void onDownloadSuccess(HashMap<String, Drawable> imageMap);
    }

    public static class NativeAdData {

        /**
         * An image URL with its width and height, immutable once made.
         */
        public static class Image {
            private final String url;
            private final int width;
            private final int height;

            public Image(String url, int width, int height) {
                this.url = url;
                this.width = width;
                this.height = height;
            }

            public String getUrl() {
                return url;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }

        /**
         * Rating value and the scale it is measured against; the AdMob mapper turns value / scale
         * into five stars.
         */
        public static class Rating {
            private final double value;
            private final double scale;

            public Rating(double value, double scale) {
                this.value = value;
                this.scale = scale;
            }

            public double getValue() {
                return value;
            }

            public double getScale() {
                return scale;
            }
        }

        private String title;
        private String body;
        private String socialContent;
        private String callToAction;
        /**
         * Kept apart from coverImage; setting one doesn't change the other.
         */
        private String coverUrl;
        private Image icon;
        private Image coverImage;
        private Rating rating;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getSocialContent() {
            return socialContent;
        }

        public void setSocialContent(String socialContent) {
            this.socialContent = socialContent;
        }

        public String getCallToAction() {
            return callToAction;
        }

        public void setCallToAction(String callToAction) {
            this.callToAction = callToAction;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public Image getIcon() {
            return icon;
        }

        /**
         * Arguments come as width, height, url, while Image takes the url first; each call
         * replaces the whole Image.
         */
        public void setIcon(int width, int height, String url) {
            icon = new Image(url, width, height);
        }

        public Image getCoverImage() {
            return coverImage;
        }

        public void setCoverImage(int width, int height, String url) {
            coverImage = new Image(url, width, height);
        }

        public Rating getRating() {
            return rating;
        }

        /**
         * Value comes before scale, matching the Rating constructor.
         */
        public void setRating(double value, double scale) {
            rating = new Rating(value, scale);
        }
    }

    /**
     * Downloads the images of a map (key -> URL) in the background and hands back
     * key -> Drawable on the main thread; one failure fails the whole map.
     */
    public static class DownloadImagesTask {
        private final ImageDownloadListener listener;

        public DownloadImagesTask(ImageDownloadListener listener) {
            this.listener = listener;
        }

        /**
         * Returns at once and the listener hears back later on the main thread; the caller's map
         * is read on the worker thread, so it should not change until a callback arrives.
         */
        public void execute(final HashMap<String, String> urls) {
            // Callbacks go through the main looper so listeners can touch views.
            final Handler main = new Handler(Looper.getMainLooper());
            // A new single-thread executor for each call; the shutdown below lets its thread end
            // after this one task.
            ExecutorService worker = Executors.newSingleThreadExecutor();
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    final HashMap<String, Drawable> images = new HashMap<>();
                    try {
                        // Client obtained with the default web-view user agent and used for every
                        // URL.
                        HttpClient client = HttpClient.getInstance(AdWebView.getDefaultUserAgent(null));
                        // Downloads run one after another in the map's iteration order; an empty
                        // map succeeds at once with an empty result.
                        for (Map.Entry<String, String> e : urls.entrySet()) {
                            // try-with-resources closes the stream and the body for each image,
                            // even when decoding fails.
                            try (ResponseBody body = client.execute(e.getValue()); InputStream in = body.byteStream()) {
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                // A response that doesn't decode to a bitmap counts as a failure,
                                // which aborts the whole map.
                                if (bitmap == null) throw new java.io.IOException("not an image : " + e.getValue());
                                // Stored under the same key as its URL.
                                images.put(e.getKey(), new BitmapDrawable(null, bitmap));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, whether network or decode, discards the images already
                        // fetched and reports a single failure.
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFailed();
                            }
                        });
                        // Returning here keeps the success post below from also running.
                        return;
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // The map is handed over only after the worker has finished writing
                            // it.
                            listener.onDownloadSuccess(images);
                        }
                    });
                }
            });
            // shutdown doesn't cancel the queued task; it only refuses new ones.
            worker.shutdown();
        }
    }

    /**
     * One controller per instance, made in the constructor under the native controller name.
     */
    private final AdControllerApi controller;

    public VponNativeAd(Context context, String licenseKey) {
        controller = AdControllerFactory.createController("_vpon_ctrl_native", context, licenseKey);
    }

    public void setAdListener(VponAdListener listener) {
        controller.setAdListener(listener);
    }

    public VponNativeAd withNativeAdLoadedListener(OnNativeAdLoadedListener listener) {
        AdControllerFactory.setNativeAdLoadedListener(controller, listener);
        return this;
    }

    public void loadAd(VponAdRequest request) {
        // Each load passes a new, empty NativeAdData, so data from an earlier load is not reused.
        AdControllerFactory.loadNativeAd(controller, request.getRequest(), null, new NativeAdData());
    }

    /**
     * The publisher's view that shows this ad: taps open the ad, its exposure counts the
     * impression.
     */
    public void registerViewForInteraction(View view) {
        controller.setAdView(view);
    }

    public void destroy() {
        controller.setAdListener(null);
        controller.clearAd();
    }
}
