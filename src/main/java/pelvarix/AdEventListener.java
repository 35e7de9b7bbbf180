/*
 * Callbacks for an ad's lifecycle: ready, start, pause, resume, complete and closed.
 */
package pelvarix;

public interface AdEventListener {
    public void onAdReady();

    public void onAdStart();

    public void onAdPause();

    public void onAdResume();

    public void onAdComplete();

    public void onAdClosed();
}
