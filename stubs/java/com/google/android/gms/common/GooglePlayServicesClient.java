/*
 * Stand-in for Google Play Services' client callbacks, written for this app from its callers (see
 * README).
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Declares only the callback types here; the Play Services interface also declares connect,
 * disconnect and isConnected.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
