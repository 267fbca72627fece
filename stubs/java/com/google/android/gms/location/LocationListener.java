/*
 * Stand-in for Google Play Services' LocationListener, written for this app from its callers (see
 * README).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
