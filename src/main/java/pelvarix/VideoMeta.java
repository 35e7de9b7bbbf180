package pelvarix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A VAST ad as it builds up over a wrapper chain: every hop's trackers, errors and impressions
 * are added to the same object. requestUrl is the URL to ask next (a wrapper's VASTAdTagURI);
 * setRequestUrl marks it asked and counts it.
 */
public class VideoMeta {

    public enum ErrorType {
        MEDIA_FILE_NOT_SUPPORTED_RUNTIME("405"),
        MEDIA_FILE_TIMEOUT("402"),
        GENERAL_LINEAR_ERROR("400");

        public final String code;

        ErrorType(String code) {
            this.code = code;
        }
    }

    public static class Tracking {
        public final String event;
        public final String offset;
        public final String url;

        public Tracking(String event, String offset, String url) {
            this.event = event;
            this.offset = offset;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class MediaFile {
        public final String delivery;
        public final String width;
        public final String height;
        public final String url;
        public final String apiFramework;

        public MediaFile(String delivery, String width, String height, String url, String apiFramework) {
            this.delivery = delivery;
            this.width = width;
            this.height = height;
            this.url = url;
            this.apiFramework = apiFramework;
        }

        public String getUrl() {
            return url;
        }
    }

    public String requestUrl;
    public Set<String> requestedUrls = new HashSet<>();
    public int requestCount = 0;

    public String version;
    public boolean inline = false;
    public String duration;
    public String videoClick;
    public List<MediaFile> mediaFiles = new ArrayList<>();
    public List<Tracking> trackings = new ArrayList<>();
    public List<String> errors = new ArrayList<>();
    public List<String> impressions = new ArrayList<>();
    public List<String> clickTrackings = new ArrayList<>();
    public List<VerificationResource> verifications = new ArrayList<>();

    public VideoMeta() {
    }

    /**
     * Shares the other ad's lists (VastAd is made from the finished chain).
     */
    public VideoMeta(VideoMeta other) {
        requestUrl = other.requestUrl;
        requestedUrls = other.requestedUrls;
        requestCount = other.requestCount;
        version = other.version;
        inline = other.inline;
        duration = other.duration;
        videoClick = other.videoClick;
        mediaFiles = other.mediaFiles;
        trackings = other.trackings;
        errors = other.errors;
        impressions = other.impressions;
        clickTrackings = other.clickTrackings;
        verifications = other.verifications;
    }

    public void setRequestUrl(String url) {
        requestUrl = url;
        requestedUrls.add(url);
        requestCount++;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public boolean isRequestedUrl(String url) {
        return requestedUrls.contains(url);
    }

    public int getRequestCount() {
        return requestCount;
    }

    public void setVastAdTagUri(String uri) {
        requestUrl = uri;
    }

    /**
     * The media file to play: the first progressive MP4 of an inline ad, or null.
     */
    public MediaFile getCreative() {
        if (!inline) {
            return null;
        }
        for (MediaFile file : mediaFiles) {
            if (file.url != null && !file.url.isEmpty()
                    && (file.delivery == null || "progressive".equalsIgnoreCase(file.delivery))
                    && (file.apiFramework == null || file.apiFramework.isEmpty())) {
                return file;
            }
        }
        return null;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void markInline() {
        inline = true;
    }

    public boolean isWrapper() {
        return !inline;
    }

    public void addMediaFile(String delivery, String width, String height, String url, String apiFramework) {
        mediaFiles.add(new MediaFile(delivery, width, height, url, apiFramework));
    }

    public void addTracking(String event, String offset, String url) {
        trackings.add(new Tracking(event, offset, url));
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void addError(String url) {
        errors.add(url);
    }

    public void addImpression(String url) {
        impressions.add(url);
    }

    public void addClickTracking(String url) {
        clickTrackings.add(url);
    }

    public void setVideoClick(String url) {
        videoClick = url;
    }

    public void addVerification(VerificationResource resource) {
        verifications.add(resource);
    }

    public String getVersion() {
        return version;
    }

    public List<String> getErrors() {
        return errors;
    }

    public String getDuration() {
        return duration;
    }

    public String getVideoClick() {
        return videoClick;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getClickTrackings() {
        return clickTrackings;
    }

    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public List<Tracking> getTrackings() {
        return trackings;
    }

    /**
     * The trackings of one event, e.g. "start" or "midpoint"; empty when there are none.
     */
    public List<Tracking> getTrackings(String event) {
        List<Tracking> list = new ArrayList<>();
        for (Tracking t : trackings) {
            if (event.equals(t.event)) list.add(t);
        }
        return list;
    }

    /**
     * The progress trackings (those with an offset).
     */
    public List<Tracking> getVideoTrackings() {
        List<Tracking> list = new ArrayList<>();
        for (Tracking t : trackings) {
            if (t.offset != null) list.add(t);
        }
        return list;
    }

    public List<VerificationResource> getVerifications() {
        return verifications;
    }

    public VerificationResource getVerification() {
        return verifications.isEmpty() ? null : verifications.get(0);
    }

    /**
     * The Error URLs with VAST's [ERRORCODE] macro filled for the given error.
     */
    public List<String> getErrorUrls(ErrorType type) {
        List<String> list = new ArrayList<>();
        for (String url : errors) {
            if (url != null && !url.isEmpty()) list.add(url.replace("[ERRORCODE]", type.code));
        }
        return list;
    }
}
