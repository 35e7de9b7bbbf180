/*
 * Supplies three resources an ad view needs: a native video HTML template, an open measurement
 * script and the MRAID script. Each is kept in SharedPreferences as a body plus the time it was
 * last stored. A getter starts a background download when the stored time is at least 24 hours old
 * or absent, and meanwhile returns the stored copy. When nothing is stored, it falls back to a
 * bundled asset, or for the MRAID script to a blocking download. The runnables write body and time
 * together and only after a non-empty download, so a failed fetch keeps the old copy and the next
 * call retries.
 */
package pelvarix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ResourcesHelper {
    /**
     * The getters and runnables need this Context to still be reachable at the moment they run.
     */
    public WeakReference<Context> contextRef;

    public ResourcesHelper(Context _context) {
        this.contextRef = new WeakReference(_context);
    }


    public String getNativeVideoHtmlResource(){
        final String LAST_CHECK_TIME = "_vpon_native_video_html_last_check_time";
        final String PREF_JS_CONTENT = "_vpon_native_video_html";


        final String url = "https://static.example/tpl/nativead-video-tpl-v2.html";
        String tag = "ResourcesHelper";
        AdLog.debug(tag,"getNativeVideoHtmlResource invoked!!");
        // Mode 0 is MODE_PRIVATE. The native video HTML and the open measurement script share this
        // preferences file under different keys.
        SharedPreferences preferences = contextRef.get().getSharedPreferences("_vpon_0pen_measurement", 0);

        if(needsNativeVideoUpdate(preferences)) {
            // The download runs on its own thread, so its result only becomes visible to a later
            // call. This call returns whatever was stored before the download started.
            new Thread(new UpdateNativeVideoHtmlRunnable(preferences,url)).start();
        } else {
            AdLog.warn(tag,"getNativeVideoHtmlResource.doesn't need update this time");
        }

        long lastTimeMark = preferences.getLong(LAST_CHECK_TIME,0L);
        AdLog.debug(tag,"getNativeVideoHtmlResource.lastTimeMark : "+lastTimeMark);
        String htmlResource = preferences.getString(PREF_JS_CONTENT,"");
        AdLog.debug(tag,"getNativeVideoHtmlResource.htmlResource : "+htmlResource);
        // A zero time or an empty body means nothing usable has been stored yet, so the bundled
        // asset is returned instead.
        if(lastTimeMark == 0L || htmlResource.isEmpty()) {
            return ResourceLoader.readAsset(contextRef.get(), "vpon_native_video.html");
        } else {
            AdLog.debug(tag,"------> getNativeVideoHtmlResource from sharedPreference");
            return htmlResource;
        }

    }

    public String getOpenMeasurementServiceResource(){
        final String LAST_CHECK_TIME = "_vpon_JS_last_check_time";
        final String PREF_JS_CONTENT = "_vpon_Js";

        String url = "https://assets.example/om/omsdk-latest.js";
        String tag = "ResourcesHelper";
        AdLog.debug(tag,"getOpenMeasurementServiceResource invoked!!");
        SharedPreferences preferences = contextRef.get().getSharedPreferences("_vpon_0pen_measurement", 0);

        if(needsJsUpdate(preferences)) {
            new Thread(new UpdateServiceJsRunnable(preferences,url)).start();
        } else {
            AdLog.warn(tag,"getOpenMeasurementServiceResource.doesn't need update this time");
        }
        long lastTimeMark = preferences.getLong(LAST_CHECK_TIME,0L);
        AdLog.debug(tag,"getOpenMeasurementServiceResource.lastTimeMark : "+lastTimeMark);
        String serviceJs = preferences.getString(PREF_JS_CONTENT,"");
        AdLog.debug(tag,"getOpenMeasurementServiceResource.serviceJs : "+serviceJs);
        if(lastTimeMark == 0L || serviceJs.isEmpty()) {
            // Same fallback as the native video getter, here to the bundled script asset.
            return ResourceLoader.readAsset(contextRef.get(), "vpon_omsdk-v1.js");
        } else {
            AdLog.debug(tag,"------> getOpenMeasurementServiceResource from sharedPreference");
            return serviceJs;
        }
    }

    /**
     * Returns true when 24 hours (86,400,000 ms) or more have passed since the stored time. With
     * no stored time the mark is 0, so the elapsed time is the whole epoch time and the answer is
     * true. A clock set backwards makes the difference negative, so the answer stays false until
     * the clock catches up.
     */
    public final boolean needsNativeVideoUpdate(SharedPreferences preferences) {
        final String LAST_CHECK_TIME = "_vpon_native_video_html_last_check_time";
        long lastTimeMark = preferences.getLong(LAST_CHECK_TIME,0L);
        AdLog.debug("ResourcesHelper","native-video-html-lastTimeMark : "+lastTimeMark);
        long passTimeInMillis = System.currentTimeMillis() - lastTimeMark;
        int millisecondsInOneHour = 1000 * 60 *60;
        return passTimeInMillis >= millisecondsInOneHour*24;
    }

    /**
     * Applies the same 24-hour rule to the script time key. getMraidJsResource also calls it with
     * its own preferences file, where a key of the same name holds the MRAID script's time.
     */
    public final boolean needsJsUpdate(SharedPreferences preferences) {
        final String LAST_CHECK_TIME = "_vpon_JS_last_check_time";
        long lastTimeMark = preferences.getLong(LAST_CHECK_TIME,0L);
        AdLog.debug("ResourcesHelper", "js-lastTimeMark : " + lastTimeMark);
        long passTimeInMillis = System.currentTimeMillis() - lastTimeMark;
        int millisecondsInOneHour = 1000 * 60 *60;
        return passTimeInMillis >= millisecondsInOneHour*24;

    }

    /**
     * fetches the js resource and saves it in the preferences
     */
    public class UpdateServiceJsRunnable implements Runnable {
        public SharedPreferences preferences;
        public String url;

        public UpdateServiceJsRunnable(SharedPreferences preferences,String url) {
            this.preferences = preferences;
            this.url = url;
        }

        @Override
        public void run() {
            final String LAST_CHECK_TIME = "_vpon_JS_last_check_time";
            final String PREF_JS_CONTENT = "_vpon_Js";

            try {
                Context context = contextRef.get();
                // Blocks on the network, which is why this runs on a worker thread. An IOException
                // is swallowed and nothing is written, so the previous copy and time stay in
                // place.
                String bodyResponse = ResourceLoader.download(context, url);
                AdLog.debug("UpdateServiceJsRunnable","bodyResponse.body.string : "+bodyResponse);
                if (!bodyResponse.isEmpty()) {
                    // Time and body go into one edit so they are stored together; apply writes
                    // them to disk asynchronously.
                    preferences.edit().putLong(LAST_CHECK_TIME, System.currentTimeMillis())
                            .putString(PREF_JS_CONTENT, bodyResponse).apply();
                    AdLog.debug("UpdateServiceJsRunnable", "------> serviceJs updated!!");
                }
            } catch (IOException e) {}
        }
    }

    /**
     * fetches the html resource and saves it in the preferences
     */
    public class UpdateNativeVideoHtmlRunnable implements Runnable {
        public SharedPreferences preferences;
        public String url;

        public UpdateNativeVideoHtmlRunnable(SharedPreferences preferences,String url) {
            this.preferences = preferences;
            this.url = url;
        }

        @Override
        public void run() {
            final String LAST_CHECK_TIME = "_vpon_native_video_html_last_check_time";
            final String PREF_JS_CONTENT = "_vpon_native_video_html";

            try {
                Context context = contextRef.get();
                String bodyResponse = ResourceLoader.download(context, url);
                AdLog.debug("UpdateNativeVideoHtmlRunnable","bodyResponse.body.string : "+bodyResponse);
                // An empty body is not stored, so the old HTML is kept and its old time makes the
                // next call try again.
                if (!bodyResponse.isEmpty()) {
                    preferences.edit().putLong(LAST_CHECK_TIME, System.currentTimeMillis())
                            .putString(PREF_JS_CONTENT, bodyResponse).apply();
                    AdLog.debug("UpdateNativeVideoHtmlRunnable", "------> htmlContent updated!!");
                }
            } catch (IOException e) {}
        }
    }



    /**
     * Unlike the other getters, this one returns fresh content when an update is due. It starts
     * the background refresh, which stores a dated copy, and then downloads the plain URL again on
     * the calling thread. The caller therefore blocks on the network, and an IOException
     * propagates to it.
     */
    public String getMraidJsResource() throws IOException {
        final String LAST_CHECK_TIME = "_vpon_JS_last_check_time";
        final String PREF_JS_CONTENT = "_vpon_Js";

        String url = "https://static.example/sdk/a-mraid3.js";
        String tag = "ResourcesHelper";
        AdLog.debug(tag,"getMraidJsResource invoked!!");
        // A separate preferences file from the other two resources, although its key names are the
        // same as the open measurement script's keys.
        SharedPreferences preferences = this.contextRef.get().getSharedPreferences("_vp0n_mraid", 0);
        if(needsJsUpdate(preferences)) {
            String dateFormat = "yyyyMMdd";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.TAIWAN);
            // A yyyyMMdd stamp is added as a query string, so the stored copy is fetched from a
            // URL that changes once per day.
            String now = sdf.format(Calendar.getInstance().getTime());
            new Thread(new UpdateServiceJsRunnable(preferences,url+"?"+now)).start();
            return ResourceLoader.download(this.contextRef.get(), url);

        } else {
            AdLog.warn(tag, "getMraidJsResource.doesn't need update this time");
            long lastTimeMark = preferences.getLong(LAST_CHECK_TIME, 0L);
            AdLog.debug(tag, "getMraidJsResource.lastTimeMark : " + lastTimeMark);
            String serviceJs = preferences.getString(PREF_JS_CONTENT, "");
            AdLog.debug(tag, "getMraidJsResource.serviceJs : " + serviceJs);
            if(lastTimeMark == 0L || serviceJs.isEmpty()) {
                // Nothing usable is stored, so the script is downloaded synchronously rather than
                // read from an asset.
                return ResourceLoader.download(contextRef.get(), url);
            } else {
                AdLog.debug(tag, "------> getMraidJsResource from sharedPreference");
                return serviceJs;
            }
        }

    }


}
