package pelvarix;

/**
 * Player events of a video view.
 */
public interface VideoEventListener {
    void onLoaded();

    void onStart(float videoLength, float volume);

    void onProgress(double percentage);

    void onFirstQuartile();

    void onMidPoint();

    void onThirdQuartile();

    void onComplete();

    void onPause();

    void onResume();

    void onRewind();

    void onMute();

    void onUnMute();

    void onFullscreen();

    void onExitFullscreen();

    void onClickThrough();

    void onBufferStart();

    void onBufferFinished();

    void onError(int errorCode);
}
