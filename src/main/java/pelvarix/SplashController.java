/*
 * Loads, shows and dismisses a full-container splash image ad. loadSplashAd uses restored metadata
 * or fetches it, parsing the response on the callback thread and posting the outcome to the main
 * looper. onSplashData saves the metadata, then shows the image from the cache or downloads it
 * first. show puts the image into the container, reports success and starts a one-second tick that
 * counts down and calls clearAd at zero. clearAd stops the tick, removes the view and reports
 * dismissal only if an ad was shown.
 */
package pelvarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vpon.ads.VponAdRequest;
import com.vpon.ads.VponSplashAd;
import com.vpon.pojo.SplashAdData;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Splash ads: the metadata comes from the ad server (GET HttpClient.AD_SERVER/ad?type=sp&unit=..,
 * ads[0] = {"id","image_url","lnk","countdown"}) or, when restoring, from SplashMetaDataCache;
 * the image is downloaded into the splash image cache, shown in the given ViewGroup, and the
 * countdown runs one second at a time until the splash is dismissed.
 */
public class SplashController extends AbsVponAdController<SplashAdData> {

    public ViewGroup container;
    public int adCount;
    /**
     * When set, it replaces licenseKey as the unit of the fetch.
     */
    public String bumpingSlotId = null;
    /**
     * Seconds used when the response has no countdown or the countdown is not positive.
     */
    public int adTimeout = 5;
    /**
     * Seconds left, set in show and decreased by tick.
     */
    public int countdown = 0;
    public SplashAdData adData = null;
    public VponSplashAd.SplashAdListener splashAdListener = null;
    public AdLoadCallback loadCallback = null;
    public ImageView imageView = null;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starting from 3, the listener sees 2, 1 and 0 one second apart, and clearAd runs on the tick
     * that reaches 0.
     */
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (splashAdListener != null) splashAdListener.onCountdown(countdown);
            if (countdown > 0) {
                mainHandler.postDelayed(this, 1000);
            } else {
                clearAd();
            }
        }
    };

    public SplashController(Context context, String slotId, ViewGroup container, int adCount) {
        super(context, slotId);
        this.container = container;
        this.adCount = adCount;
        // The container is registered as the ad view at construction.
        setAdView(container);
    }

    public void loadSplashAd(ControllerAdRequest request, AdLoadCallback callback, SplashAdData restored, boolean needRestore) {
        loadAdConfig(request, callback);
        loadCallback = callback;
        // Restoring needs both the flag and data; otherwise a network fetch follows.
        if (needRestore && restored != null) {
            onSplashData(restored);
            return;
        }
        Uri.Builder builder = Uri.parse(HttpClient.AD_SERVER + "/ad").buildUpon()
                .appendQueryParameter("unit", bumpingSlotId != null ? bumpingSlotId : licenseKey)
                .appendQueryParameter("type", "sp")
                .appendQueryParameter("count", String.valueOf(adCount));
        AbsAdController.appendDeviceInfo(builder, deviceInfo);
        request.appendTo(builder);
        try {
            HttpClient.getInstance(AdWebView.getDefaultUserAgent(getContext())).sendRequest(builder.build().toString(), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    SplashAdData data = null;
                    // The code starts as NETWORK_ERROR for a failed or empty response, becomes
                    // NO_FILL once a body is read, and becomes INTERNAL_ERROR when reading or
                    // parsing fails, including when getString finds no id or image_url.
                    VponAdRequest.VponErrorCode code = VponAdRequest.VponErrorCode.NETWORK_ERROR;
                    if (response.isSuccessful() && response.body() != null) {
                        try (ResponseBody body = response.body()) {
                            JSONObject root = new JSONObject(body.string());
                            JSONArray ads = root.optJSONArray("ads");
                            code = VponAdRequest.VponErrorCode.NO_FILL;
                            // Needs status "ok" and a non-empty ads array; only the first ad is
                            // used.
                            if ("ok".equals(root.optString("status")) && ads != null && ads.length() > 0) {
                                JSONObject ad = ads.getJSONObject(0);
                                // A missing lnk gives null, which later makes clicks do nothing,
                                // and a missing countdown takes adTimeout as it is at parse time.
                                data = new SplashAdData(ad.getString("id"), ad.getString("image_url"),
                                        ad.optString("lnk", null), ad.optInt("countdown", adTimeout));
                            }
                        } catch (IOException | JSONException e) {
                            code = VponAdRequest.VponErrorCode.INTERNAL_ERROR;
                        }
                    }
                    final SplashAdData result = data;
                    final VponAdRequest.VponErrorCode error = code;
                    // Posted because showing the ad changes views, which must happen on the main
                    // thread.
                    mainHandler.post(() -> {
                        if (result != null) onSplashData(result);
                        else onFailed(error);
                    });
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    mainHandler.post(() -> onFailed(VponAdRequest.VponErrorCode.NETWORK_ERROR));
                }
            });
        } catch (GeneralSecurityException e) {
            // Here onFailed runs on the calling thread, not through the handler.
            onFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Keeps the metadata for the next start, then shows the image from the cache, downloading it
     * first when it isn't there.
     */
    public void onSplashData(final SplashAdData data) {
        adData = data;
        ((SplashMetaDataCache) new MetaDataCacheFactory(getContext()).createCache()).saveData(data);
        final PelvarixDiskLruCache cache = (PelvarixDiskLruCache) new ImgLruCacheFactory(getContext()).createCache();
        // get also refreshes the file's modified time, so a shown image is the last to be trimmed.
        if (cache.get(data.getImageUrl()) != null) {
            show(cache.get(data.getImageUrl()));
            return;
        }
        ImageDownloadTask task = ImageDownloadTaskFactory.create(getContext(), new ImageDownloadTask.ImageLoadListener() {
            @Override
            public void onImageLoaded(String url, ImageDownloadTask.ImageSource source) {
                // The file is looked up again by URL; if it is missing, show reports
                // INTERNAL_ERROR.
                show(cache.get(url));
            }

            @Override
            public void onImageUnavailable() {
                onFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
            }

            @Override
            public void onDownloadFailed() {
                onFailed(VponAdRequest.VponErrorCode.NETWORK_ERROR);
            }
        }, cache);
        task.setUrl(data.getImageUrl());
        task.setSource(ImageDownloadTask.ImageSource.ONLINE);
        task.execute(data.getImageUrl());
    }

    public void show(File image) {
        if (image == null) {
            onFailed(VponAdRequest.VponErrorCode.INTERNAL_ERROR);
            return;
        }
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no landing URL a click does nothing.
                if (adData.getLandingUrl() != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.getLandingUrl()));
                    // NEW_TASK is needed because the context may not be an Activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                    if (splashAdListener != null) splashAdListener.onAdClicked();
                }
            }
        });
        // Anything already in the container is removed before the image fills it.
        container.removeAllViews();
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adReady = true;
        // A countdown of 0 in the data falls back to adTimeout, 5 seconds by default.
        countdown = adData.getCountdown() > 0 ? adData.getCountdown() : adTimeout;
        notifyAdResult(null);
        if (loadCallback != null) loadCallback.onAdResult(null);
        if (splashAdListener != null) splashAdListener.onAdShown(countdown);
        // The first tick comes one second after the ad is shown.
        mainHandler.postDelayed(tick, 1000);
    }

    public void onFailed(VponAdRequest.VponErrorCode code) {
        notifyAdResult(code);
        if (loadCallback != null) loadCallback.onAdResult(code);
    }

    @Override
    public void clearAd() {
        // Removing the pending tick stops an early dismissal from being followed by a second
        // clearAd at zero.
        mainHandler.removeCallbacks(tick);
        if (imageView != null) {
            container.removeView(imageView);
            imageView = null;
        }
        // onAdDismissed is sent only when adReady is set, so a load that failed reports no
        // dismissal.
        if (adReady && splashAdListener != null) splashAdListener.onAdDismissed();
        super.clearAd();
    }

    public void setSplashAdListener(VponSplashAd.SplashAdListener listener) {
        splashAdListener = listener;
    }

    /**
     * Seconds the splash stays when the ad names no countdown.
     */
    public void setAdTimeout(int seconds) {
        adTimeout = seconds;
    }

    public int getCountdown() {
        return countdown;
    }

    public void setBumpingSlotId(String slotId) {
        bumpingSlotId = slotId;
    }

    @Override
    public SplashAdData getAdData() {
        return adData;
    }

    /**
     * Left empty: splash ads do nothing when they become viewable.
     */
    @Override
    public void onAdViewable() {
    }

    @Override
    public void onLeftApplication() {
        synchronized (listenerLock) {
            if (adListener != null) adListener.onAdLeftApplication();
        }
    }

    @Override
    public boolean isTrackingEnabled() {
        // Splash ads have no measurement, so there is no viewability tracker either.
        return false;
    }

    @Override
    public MeasureController getViewabilityTracker() {
        return null;
    }
}
