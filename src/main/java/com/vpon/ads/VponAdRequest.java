/*
 * Request, made by the Builder, that carries the publisher's targeting to the ad controller. Each
 * Builder setter writes straight into one ControllerAdRequest and returns the builder for
 * chaining. build wraps that same object, so setters called after build also change requests
 * already built, and two builds share one request. The enums name genders, obstruction purposes
 * and error codes with their numbers.
 */
package com.vpon.ads;

import android.location.Location;
import android.view.View;

import com.vpon.pojo.VponObstructView;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import pelvarix.ControllerAdRequest;

/**
 * An ad request: the publisher's targeting, built by Builder.
 */
public class VponAdRequest {

    public enum Gender {
        UNKNOWN, UNSPECIFIED, FEMALE, MALE
    }

    public enum FriendlyObstructionPurpose {
        VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER
    }

    /**
     * The numeric codes don't follow declaration order: NO_FILL is 3 though declared first, so use
     * getErrorCode rather than ordinal().
     */
    public enum VponErrorCode {
        NO_FILL(3, "no ad to show"),
        INTERNAL_ERROR(0, "internal error"),
        INVALID_REQUEST(1, "invalid request"),
        NETWORK_ERROR(2, "network error"),
        EXCEED_ENDURANCE(4, "too many requests");

        private final int code;
        private final String description;

        VponErrorCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getErrorCode() {
            return code;
        }

        public String getErrorDescription() {
            return description;
        }
    }

    public static class Builder {
        /**
         * One request per builder, created along with it and shared by every VponAdRequest it
         * builds.
         */
        private final ControllerAdRequest request = new ControllerAdRequest();

        public Builder setBirthday(Date birthday) {
            request.setBirthday(birthday);
            return this;
        }

        public Builder setGender(Gender gender) {
            request.setGender(gender);
            return this;
        }

        public Builder setLocation(Location location) {
            request.setLocation(location);
            return this;
        }

        public Builder setAutoRefresh(boolean autoRefresh) {
            request.setAutoRefresh(autoRefresh);
            return this;
        }

        public Builder addTestDevices(Set<String> devices) {
            request.addTestDevices(devices);
            return this;
        }

        public Builder addKeywords(Set<String> keywords) {
            request.addKeywords(keywords);
            return this;
        }

        /**
         * Stored as given, with no check of the value.
         */
        public Builder tagForChildDirectedTreatment(int tag) {
            request.childDirected = tag;
            return this;
        }

        public Builder setContentUrl(String url) {
            request.contentUrl = url;
            return this;
        }

        public Builder setContentData(HashMap<String, String> data) {
            // putAll merges: keys already present take the new value and other keys stay; a null
            // map throws NullPointerException.
            request.contentData.putAll(data);
            return this;
        }

        /**
         * A view over the ad (a close button, controls) that measurement doesn't count as covering
         * it.
         */
        public Builder addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String description) {
            // Each call adds one entry that wraps the view with its purpose and description.
            request.obstructViews.add(new VponObstructView(view, purpose, description));
            return this;
        }

        public VponAdRequest build() {
            // Wraps the builder's request without copying it.
            return new VponAdRequest(request);
        }
    }

    private final ControllerAdRequest request;

    /**
     * Private, so requests come only from Builder.build.
     */
    private VponAdRequest(ControllerAdRequest request) {
        this.request = request;
    }

    public ControllerAdRequest getRequest() {
        return request;
    }
}
