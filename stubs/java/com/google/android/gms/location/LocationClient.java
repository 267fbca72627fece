/*
 * Stand-in for Google Play Services' LocationClient, the device's Location Services, written for
 * this app from its callers (see README). Connecting always succeeds; every answer comes through the
 * callbacks on the main looper, and a client that is not connected refuses requests. The request
 * ids of registered geofences are kept in one set for the device; location updates come from
 * android.location.LocationManager's GPS provider. The intent that reports a geofence transition or
 * an error carries them as the extras named below.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationClient {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";

    private static final int STATUS_SUCCESS = 0;

    /** The request ids of the geofences registered on the whole device. */
    private static final Set<String> sGeofenceIds = new HashSet<String>();

    private final Context mContext;
    private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mConnected;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
        new HashMap<LocationListener, android.location.LocationListener>();

    /**
     * failedListener is dropped, so onConnectionFailed never runs, whereas Play Services calls it
     * when connecting fails.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
        GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
    }

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    public void connect() {
        mHandler.post(() -> {
            mConnected = true;
            mCallbacks.onConnected(null);
        });
    }

    public void disconnect() {
        mConnected = false;
        mHandler.post(() -> mCallbacks.onDisconnected());
    }

    /** A geofence whose request id is registered already replaces it. */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
        OnAddGeofencesResultListener listener) {
        checkConnected();
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        synchronized (sGeofenceIds) {
            sGeofenceIds.addAll(Arrays.asList(ids));
        }
        // Always answers STATUS_SUCCESS, and the pending intent is never sent. Play Services can
        // report failures such as too many geofences, and it sends the intent on transitions.
        mHandler.post(() -> listener.onAddGeofencesResult(STATUS_SUCCESS, ids));
    }

    public void removeGeofences(List<String> geofenceRequestIds,
        OnRemoveGeofencesResultListener listener) {
        checkConnected();
        String[] ids = geofenceRequestIds.toArray(new String[0]);
        synchronized (sGeofenceIds) {
            sGeofenceIds.removeAll(geofenceRequestIds);
        }
        mHandler.post(() -> listener.onRemoveGeofencesByRequestIdsResult(STATUS_SUCCESS, ids));
    }

    /** @return the request ids of the geofences registered on the device. */
    public static Set<String> getRegisteredGeofenceIds() {
        // Has no counterpart in Play Services' LocationClient; it returns a copy of the shared
        // set.
        synchronized (sGeofenceIds) {
            return new HashSet<String>(sGeofenceIds);
        }
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        checkConnected();
        android.location.LocationListener gpsListener = listener::onLocationChanged;
        mListeners.put(listener, gpsListener);
        locationManager().requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
            request.getInterval(), 0f, gpsListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        checkConnected();
        android.location.LocationListener gpsListener = mListeners.remove(listener);
        if (gpsListener != null) {
            locationManager().removeUpdates(gpsListener);
        }
    }

    private void checkConnected() {
        if (!mConnected) {
            throw new IllegalStateException("The location client is not connected");
        }
    }

    private android.location.LocationManager locationManager() {
        return (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }
}
