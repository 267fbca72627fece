/*
 * DefaultLocationManager implements this and BaseApplication creates it; the categories parser
 * feeds it locations, and getGeofences reads back what the last save stored.
 */
package com.melvalin.location;

import android.content.Context;

import java.util.List;

/**
 * Keeps the geofences of the dealer's locations.
 */
public interface LocationManager
{
	/**
	 * Stores the geofences of these locations in place of the earlier ones.
	 *
	 * @return false when they could not be stored.
	 */
	boolean saveLocations(Context context, List<Location> locations);

	List<AutomotionGeofence> getGeofences(Context context);
}
