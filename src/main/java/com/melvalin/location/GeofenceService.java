/*
 * Handles the intents fired by the geofences that DefaultLocationManager registers. A dwell
 * transition checks for geo notifications and then stops LocationService. An enter transition
 * starts LocationService for continuous tracking, and an exit transition stops it. Errors are only
 * logged.
 */
package com.melvalin.location;

import android.app.IntentService;
import android.content.Intent;

import com.melvalin.BaseApplication;
import com.melvalin.notification.NotificationManager;
import com.melvalin.util.Logger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

public class GeofenceService extends IntentService
{
    private static final String TAG = GeofenceService.class.getSimpleName();

    public GeofenceService()
    {   
        super("GeofenceService");
    }

    public GeofenceService(String name)
    {
		super(name);
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
		Logger.logDebug(TAG, "onHandleIntent()", intent);

		// An error intent carries no transition, so it is logged and nothing else happens.
		if(LocationClient.hasError(intent)) {
			int errorCode = LocationClient.getErrorCode(intent);
			Logger.logError(TAG, "Location Services error: " +
			    Integer.toString(errorCode));
		}
		else {
			int transitionType = LocationClient.getGeofenceTransition(intent);
			if(transitionType == Geofence.GEOFENCE_TRANSITION_DWELL) {
				// Do the work
				NotificationManager notificationManager =
				    BaseApplication.getNotificationManager();
				notificationManager.checkForGeoNotifications();

				Intent locationService =
				    new Intent(this, LocationService.class);
				stopService(locationService);
			}
			// An enter start carries no EXTRA_CONTINUOUS, so a running LocationService keeps its
			// last mode.
			if(transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
				Intent locationService = new Intent(this, LocationService.class);
				startService(locationService);
			}
			if(transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
				Intent locationService = new Intent(this, LocationService.class);
				stopService(locationService);
			}
		}
	}
}
