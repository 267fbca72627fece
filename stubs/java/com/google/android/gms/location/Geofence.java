/*
 * Stand-in for Google Play Services' Geofence, written for this app from its callers (see README):
 * a circular region whose transitions Location Services reports. The stand-in reports no
 * transitions by itself, so a geofence keeps only its request id.
 */
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    private final String mRequestId;

    private Geofence(String requestId) {
        mRequestId = requestId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public static class Builder {
        private String mRequestId;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setLoiteringDelay(int millis) {
            return this;
        }

        /**
         * Builds without any checks here; Play Services throws IllegalArgumentException when the
         * request id, region or transition types are missing.
         */
        public Geofence build() {
            return new Geofence(mRequestId);
        }
    }
}
