/*
 * Stand-in for Google Play Services' LocationRequest, written for this app from its callers (see
 * README). The stand-in's updates always come from the GPS provider at the request's interval, so
 * the priority and fastest interval are not kept.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Zero until setInterval runs, while a request from Play Services' create starts with an
     * interval of one hour.
     */
    private long mInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    long getInterval() {
        return mInterval;
    }
}
