// A stand-in for the IAB Open Measurement SDK (com.iab.omid.library.vpon, not served), not the real library:
// the session's video events, recorded in Omid.getEvents().
package com.iab.omid.library.vpon.adsession.media;

import com.iab.omid.library.vpon.adsession.AdSession;

public final class MediaEvents {

    private final AdSession adSession;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    /**
     * Accepts any session; OMID throws unless the session's media events are natively owned.
     */
    public static MediaEvents createMediaEvents(AdSession adSession) {
        return new MediaEvents(adSession);
    }

    /**
     * No checks here; OMID rejects a non-positive duration or a volume outside 0 to 1.
     */
    public void start(float duration, float mediaPlayerVolume) {
        adSession.record("start " + duration + " " + mediaPlayerVolume);
    }

    public void firstQuartile() {
        adSession.record("firstQuartile");
    }

    public void midpoint() {
        adSession.record("midpoint");
    }

    public void thirdQuartile() {
        adSession.record("thirdQuartile");
    }

    public void complete() {
        adSession.record("complete");
    }

    public void pause() {
        adSession.record("pause");
    }

    public void resume() {
        adSession.record("resume");
    }

    public void bufferStart() {
        adSession.record("bufferStart");
    }

    public void bufferFinish() {
        adSession.record("bufferFinish");
    }

    public void volumeChange(float mediaPlayerVolume) {
        adSession.record("volumeChange " + mediaPlayerVolume);
    }

    public void playerStateChange(PlayerState playerState) {
        adSession.record("playerStateChange " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        adSession.record("adUserInteraction " + interactionType);
    }
}
