package pelvarix;

import java.util.List;

/**
 * The in-read ad that plays: a finished VAST chain and its media file.
 */
public class VastAd extends VideoMeta {
    public final String id;
    public final MediaFile mediaFile;

    public VastAd(VideoMeta meta) {
        super(meta);
        this.mediaFile = meta.getCreative();
        this.id = "inread_" + Integer.toHexString(System.identityHashCode(this));
    }

    public String getId() {
        return id;
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    public List<VerificationResource> getMeasureConfig() {
        return getVerifications();
    }
}
