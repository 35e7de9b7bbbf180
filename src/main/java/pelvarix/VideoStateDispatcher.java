/*
 * Turns player events for an ad video into tracking requests and forwards most of them to an
 * optional measurement listener. Each event name is resolved to URLs from the VideoMeta and sent
 * fire-and-forget through an HttpClient built in the constructor. Two flags, fullscreen and
 * completed, gate the fullscreen transitions so that each entry and exit is reported once. No
 * fullscreen starts after completion until a rewind. Some events also drive the AdHost directly.
 */
package pelvarix;

import android.content.Context;

import com.iab.omid.library.vpon.adsession.media.InteractionType;
import com.iab.omid.library.vpon.adsession.media.PlayerState;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoStateDispatcher implements VideoEventListener {

    public AdHost host;
    public VideoMeta adData;
    public MeasureController.Listener listener = null;

    public HttpClient tracker = null;

    /**
     * Tracks whether the player is fullscreen, as seen through onFullscreen and onExitFullscreen.
     */
    public boolean fullscreen = false;

    public boolean completed = false;

    public VideoStateDispatcher(AdHost host, VideoMeta adData) {

        this.host = host;
        this.adData = adData;

        WeakReference<Context> contextRef = new WeakReference<>(this.host.getContext());
        try {

            // If client creation fails, the error is logged and tracker stays null, so
            // sendTrackingUrl sends nothing.
            this.tracker = HttpClient.create(AdWebView.getDefaultUserAgent(contextRef.get()));
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            Logger.error("VideoStateDispatcher", e.getMessage(), e);
        }
    }

    @Override
    public void onError(final int errorCode) {

        Logger.e("VideoStateDispatcher", "onError(" + errorCode + ") invoked!!");

        // Codes -1010, -1007 and -110 report the unsupported-media URLs, -1004 reports the timeout
        // URLs, and every other code reports the general linear error URLs. With no adData nothing
        // is sent.
        if (this.adData != null) {

            List<String> tracking;
            switch (errorCode) {
                case -1010:
                case -1007:
                case -110:
                    tracking = this.adData.getErrorUrls(VideoMeta.ErrorType.MEDIA_FILE_NOT_SUPPORTED_RUNTIME);
                    break;
                case -1004:
                    tracking = this.adData.getErrorUrls(VideoMeta.ErrorType.MEDIA_FILE_TIMEOUT);
                    break;
                default:
                    tracking = this.adData.getErrorUrls(VideoMeta.ErrorType.GENERAL_LINEAR_ERROR);
                    break;
            }

            if (tracking != null) {
                for (String event : tracking) {
                    Logger.i("VideoStateDispatcher", "event.errors.url : " + event);
                    sendTrackingUrl(event);
                }
            }
        }
    }

    public final void reportEvent(final String eventName) {

        Logger.i("VideoStateDispatcher", "reportEvent(" + eventName + ") invoked!!");

        if (this.adData != null) {

            List<String> events;
            // Impression and ClickTracking use their own URL lists. Any other name, such as
            // firstQuartile or ClickThrough, is looked up among the tracking events and reduced to
            // their URLs.
            if ("Impression".equals(eventName)) {

                events = this.adData.getImpressions();
            } else if ("ClickTracking".equals(eventName)) {

                events = this.adData.getClickTrackings();
            } else {

                List<VideoMeta.Tracking> trackings = this.adData.getTrackings(eventName);

                events = new ArrayList<>();
                for (VideoMeta.Tracking t : trackings) {

                    events.add(t.getUrl());
                }
            }

            if (events != null) {
                Logger.i("VideoStateDispatcher", "event.size : " + events.size());

                for (String event : events) {

                    sendTrackingUrl(event);
                }
            }
        }
    }

    public final void sendTrackingUrl(String event) {

        if (this.tracker == null) return;
        // Responses are not inspected. A body is closed only to release it, and failures are
        // logged with no retry.
        this.tracker.request(event, new Callback<ResponseBody>() {

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                Logger.w("VideoStateDispatcher", "report.onFailure : " + t.getMessage());
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.body() != null) {
                    try {

                        response.body().close();
                    } catch (Exception e) { /*Ignore*/ }
                }
            }
        });
    }

    @Override
    public void onStart(float videoLength, float volume) {

        Logger.i("VideoStateDispatcher", "onStart(" + videoLength + "/" + volume + ") invoked!!");

        if (this.host != null) this.host.onAdClosed();

        // start is reported before Impression, each to its own URL set, and both before the
        // listener hears of the start.
        reportEvent("start");
        reportEvent("Impression");

        if (this.listener != null) this.listener.onStart(videoLength, volume);
    }

    @Override
    public void onFirstQuartile() {

        Logger.i("VideoStateDispatcher", "onFirstQuartile invoked!!");

        reportEvent("firstQuartile");

        if (this.listener != null) this.listener.onFirstQuartile();
    }

    @Override
    public void onMute() {

        Logger.i("VideoStateDispatcher", "onMute invoked!!");

        reportEvent("mute");
        // The listener gets volume 0 here and 1 on unmute.
        if (this.listener != null) this.listener.onVolumeChange(0L);
    }

    @Override
    public void onBufferFinished() {

        Logger.i("VideoStateDispatcher", "onBufferFinished invoked!!");

        if (this.listener != null) this.listener.onBufferFinish();
    }

    @Override
    public void onUnMute() {

        Logger.i("VideoStateDispatcher", "onUnMute invoked!!");

        reportEvent("unmute");
        if (this.listener != null) this.listener.onVolumeChange(1L);
    }

    @Override
    public void onExitFullscreen() {

        // This only acts while fullscreen, so a repeated exit event sends nothing.
        if (fullscreen) {
            fullscreen = false;

            if (this.host != null) this.host.exitFullScreen();

            reportEvent("exitFullscreen");
            if (this.listener != null) this.listener.onPlayerStateChange(PlayerState.NORMAL);
        }
    }

    @Override
    public void onPause() {

        Logger.i("VideoStateDispatcher", "onPause invoked!!");

        reportEvent("pause");
        if (this.listener != null) this.listener.onPause();
    }

    @Override
    public void onLoaded() {

        Logger.i("VideoStateDispatcher", "onLoaded invoked!!");

        // setInReadAutoPlay casts host to InReadController, so any other host type throws
        // ClassCastException here.
        if (this.host != null) AdControllerFactory.setInReadAutoPlay(this.host, true);
    }

    @Override
    public void onRewind() {

        Logger.i("VideoStateDispatcher", "onRewind invoked!!");

        // Clearing completed lets fullscreen be entered again after the video is replayed.
        this.completed = false;
        reportEvent("rewind");
    }

    @Override
    public void onComplete() {

        Logger.i("VideoStateDispatcher", "onComplete invoked!!");

        // Once completed is set, onFullscreen is ignored until onRewind clears the flag.
        this.completed = true;
        reportEvent("complete");
        if (this.listener != null) this.listener.onComplete();
    }

    @Override
    public void onResume() {

        Logger.i("VideoStateDispatcher", "onResume invoked!!");

        reportEvent("resume");
        if (this.listener != null) this.listener.onResume();
    }

    @Override
    public void onThirdQuartile() {

        Logger.i("VideoStateDispatcher", "onThirdQuartile invoked!!");

        reportEvent("thirdQuartile");
        if (this.listener != null) this.listener.onThirdQuartile();
    }

    @Override
    public void onFullscreen() {

        // This is ignored after completion or while already fullscreen. For example, two
        // fullscreen events in a row open the host view and report only once.
        if (!completed && !fullscreen) {

            fullscreen = true;

            if (this.host != null) this.host.openFullScreen();

            reportEvent("fullscreen");
            if (this.listener != null) this.listener.onPlayerStateChange(PlayerState.FULLSCREEN);
        }
    }

    @Override
    public void onClickThrough() {

        // The host is paused before the click is reported and before it reaches the listener as a
        // CLICK interaction.
        if (this.host != null) this.host.onAdPause();

        reportEvent("ClickThrough");
        if (this.listener != null) this.listener.onUserInteraction(InteractionType.CLICK);
    }

    @Override
    public void onBufferStart() {

        Logger.i("VideoStateDispatcher", "onBufferStart invoked!!");

        if (this.listener != null) this.listener.onBufferStart();
    }

    @Override
    public void onMidPoint() {

        Logger.i("VideoStateDispatcher", "onMidPoint invoked!!");

        reportEvent("midpoint");
        if (this.listener != null) this.listener.onMidpoint();
    }

    @Override
    public void onProgress(final double percentage) {

        // not interested.
    }

    /**
     * The listener may be set at any time. While it is null, events still fire their tracking URLs
     * but nothing is forwarded.
     */
    public void setListener(MeasureController.Listener listener) {
        this.listener = listener;
    }
}
