/*
 * Plays a video into a TextureView through a VponMediaPlayer and turns player callbacks into
 * viewership events on a VideoStateDispatcher. setVideoPath resets the quartile count and prepares
 * asynchronously. play either starts at once or sets playWhenReady, which onPrepared uses to start
 * playback. While playing, a Runnable on the main-looper Handler polls every 200 ms, stores
 * position and percent on the player and fires each quartile event once. Pause, completion, error
 * and stopPlayback remove that Runnable. The surface is attached by whichever comes later: setting
 * the player or the texture becoming available.
 */
package com.vpon.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import java.io.IOException;

import pelvarix.AbsVideoView;
import pelvarix.VideoStateDispatcher;
import pelvarix.VponMediaPlayer;

/**
 * The in-read video player view: a TextureView over a VponMediaPlayer. Its player events
 * (loaded, start, quartiles, pause, resume, complete, error) go to the VideoStateDispatcher.
 */
public class VponVideoView extends AbsVideoView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final int PROGRESS_INTERVAL = 200;

    private VponMediaPlayer mediaPlayer = null;
    private VideoStateDispatcher dispatcher = null;
    private boolean playWhenReady = false;
    /**
     * Number of quartile events already fired for the current source, 0 to 3.
     */
    private int quartile = 0;
    /**
     * Bound to the main looper, so progress polls run on the UI thread whichever thread calls
     * play.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // Ends the polling chain: when not playing, the Runnable returns without reposting
            // itself.
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;
            int duration = mediaPlayer.getDuration();
            int position = mediaPlayer.getCurrentPosition();
            mediaPlayer.setPosition(position);
            // While the duration is not positive, percent and quartiles are skipped and polling
            // just continues.
            if (duration > 0) {
                double percent = 100.0 * position / duration;
                mediaPlayer.setProgress((int) percent);
                if (dispatcher != null) {
                    dispatcher.onProgress(percent);
                    // A loop rather than an if, so a jump past several marks fires every missed
                    // event in order: at quartile 0 and 80 percent it fires first quartile,
                    // midpoint and third quartile in one pass.
                    while (quartile < 3 && percent >= 25 * (quartile + 1)) {
                        quartile++;
                        if (quartile == 1) dispatcher.onFirstQuartile();
                        else if (quartile == 2) dispatcher.onMidPoint();
                        else dispatcher.onThirdQuartile();
                    }
                }
            }
            // Reposts itself; the chain stops only at the early return above or when a callback
            // removes it.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VponVideoView(Context context) {
        super(context);
    }

    public VponVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupViews() {
        // Added at child index 0, so the texture is drawn beneath any children added later.
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(textureView, 0, params);
    }

    public VponMediaPlayer getVponMediaPlayer() {
        return mediaPlayer;
    }

    public void setVponMediaPlayer(VponMediaPlayer player) {
        mediaPlayer = player;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface later.
        if (textureView != null && textureView.isAvailable()) {
            player.setSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }

    public void setVideoViewershipListener(VideoStateDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setVideoPath(String path) throws IOException {
        if (mediaPlayer == null) {
            // A player is created on demand, so setVideoPath also works before any
            // setVponMediaPlayer.
            setVponMediaPlayer(new VponMediaPlayer());
        }
        // Counts quartiles from zero again for the new source.
        quartile = 0;
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }

    /**
     * Plays, or plays once prepared; the first start reports start, later ones resume.
     */
    public void play() {
        if (mediaPlayer == null) return;
        // Not prepared yet: the request is remembered and onPrepared calls play again.
        if (!mediaPlayer.isPrepared()) {
            playWhenReady = true;
            return;
        }
        // Already playing or finished: returns without emitting a second start or resume event.
        if (mediaPlayer.isPlaying() || mediaPlayer.isCompleted()) return;
        boolean first = !mediaPlayer.started;
        mediaPlayer.start();
        if (dispatcher != null) {
            // Duration goes out in seconds and volume as 0 when muted, else 1; e.g. 30500 ms gives
            // 30.5.
            if (first) dispatcher.onStart(mediaPlayer.getDuration() / 1000f, mediaPlayer.isMuted() ? 0f : 1f);
            else dispatcher.onResume();
        }
        // Removing before posting keeps a single polling chain even when play is called twice in a
        // row.
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, PROGRESS_INTERVAL);
    }

    public void pause() {
        // Clears a pending play, so pausing before preparation keeps onPrepared from starting
        // playback.
        playWhenReady = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(progress);
            if (dispatcher != null) dispatcher.onPause();
        }
    }

    public void suspend() {
        pause();
    }

    public void stopPlayback() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            // With the field null, play and pause do nothing until setVideoPath creates a new
            // player.
            mediaPlayer.resetAndRelease();
            mediaPlayer = null;
        }
    }

    public void setVideoLayoutParams(RelativeLayout.LayoutParams params) {
        if (textureView != null) textureView.setLayoutParams(params);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer.setDuration(mp.getDuration());
        if (dispatcher != null) dispatcher.onLoaded();
        // Carries out a play that was requested before preparation finished.
        if (playWhenReady) play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progress);
        if (dispatcher != null) dispatcher.onComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handler.removeCallbacks(progress);
        // Reports extra when it is non-zero, else what. Returning true marks the error handled, so
        // MediaPlayer does not go on to call onCompletion.
        if (dispatcher != null) dispatcher.onError(extra != 0 ? extra : what);
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Covers the case where the player was set before the texture existed.
        if (mediaPlayer != null) mediaPlayer.setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // True lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
