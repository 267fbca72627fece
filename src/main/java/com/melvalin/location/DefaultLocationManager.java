/*
 * Keeps the Play services geofences registered on the device in step with a list of locations. For
 * each location, saveLocations builds a 300 m dwell geofence with a three-minute loiter and a 1500
 * m enter/exit tracking geofence, and stores the whole set as JSON in the default preferences. It
 * queues new geofences in mGeofences and stale ids in mGeofencesToRemove, then connects a
 * LocationClient. The connection callbacks form a chain: onConnected adds the queue with
 * GeofenceService as target, onAddGeofencesResult removes the queued ids or disconnects, and
 * either removal result disconnects. mInProgress limits this to one cycle at a time. On a
 * broadcast, InitializeGeofences refreshes dealer data and re-registers every stored geofence.
 */
package com.melvalin.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.melvalin.AppConstants;
import com.melvalin.BaseApplication;
import com.melvalin.R;
import com.melvalin.dealer.Dealer;
import com.melvalin.service.DealerService;
import com.melvalin.util.MelvaLinException;
import com.melvalin.util.Logger;
import com.melvalin.webservice.MelvaLinService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultLocationManager extends BroadcastReceiver implements
	LocationManager, GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener,
	LocationClient.OnAddGeofencesResultListener,
	LocationClient.OnRemoveGeofencesResultListener
{
	private static final String TAG = DefaultLocationManager.class.getSimpleName();

	/**
	 * A new client is created for each cycle and set to null in onDisconnected.
	 */
	private LocationClient mLocationClient;
	/**
	 * Geofences waiting to be added at the next onConnected; the list is emptied once handed to
	 * addGeofences.
	 */
	private List<Geofence> mGeofences = new ArrayList<Geofence>();
	/**
	 * Request ids to remove after the add step of a cycle.
	 */
	private List<String> mGeofencesToRemove = new ArrayList<String>();
	/**
	 * True from connect() until the cycle disconnects or the connection fails.
	 */
	private boolean mInProgress = false;

	/*
	 * Distance in meters to proximity-trigger notifications
	 */
	public static final float PROXIMITY_RADIUS = 300f;

	/*
	 * Distance in meters to utilize continuous location tracking via GPS
	 */
	public static final float PROXIMITY_TRACKING_RADIUS = 1500f;

	/*
	 * Amount of time for consumer to remain in the geofence to trigger
	 * a notification, in milliseconds
	 */
	public static final int LOITERING_DURATION  = 180 * 1000; // 3 minutes

	public DefaultLocationManager()
	{
	}

	@Override
	public boolean saveLocations(Context context, List<Location> locations)
	{
		// The stored set from the previous save decides which geofences are kept and which ids are
		// removed.
		List<AutomotionGeofence> oldGeofences = getGeofences(context);
		// This array receives every geofence built, new or kept, so the stored set is complete
		// even when the notifications_enabled resource is false.
		JSONArray geofences = new JSONArray();
		List<AutomotionGeofence> geofencesToKeep = new ArrayList<AutomotionGeofence>();

		for(Location location : locations) {
			try {
				/*
				 * Create a geofence for proximity notifications
				 */
				AutomotionGeofence geofence =
				    new AutomotionGeofence(location.getLatitude(),
				        location.getLongitude(),
				        DefaultLocationManager.PROXIMITY_RADIUS,
				        Geofence.NEVER_EXPIRE,
				        Geofence.GEOFENCE_TRANSITION_DWELL,
				        DefaultLocationManager.LOITERING_DURATION);
				// toJSON returns a string, so it is parsed back here to keep the array made of
				// objects rather than strings.
				geofences.put(new JSONObject(geofence.toJSON()));

				/*
				 * If this geofence already exists, then don't set it again
				 */
				if(oldGeofences.contains(geofence)) {
					// contains() uses equals, which matches on latitude, longitude and transition
					// type only.
					Logger.logDebug(TAG, "Location already saved; skipping");
					geofencesToKeep.add(geofence);
				}
				else if(context.getResources()
				    .getBoolean(R.bool.notifications_enabled)) {
					Logger.logDebug(TAG, "Location: " + location);
					// A new geofence is queued only when notifications are enabled. Otherwise it
					// is stored but not registered.
					addGeofence(context, location);
				}

				/*
				 * Create a geofence to utilize continuous location tracking
				 * between consumer and closest dealer
				 */
				AutomotionGeofence geofenceTracking =
				    new AutomotionGeofence(location.getLatitude(),
				        location.getLongitude(),
				        DefaultLocationManager.PROXIMITY_TRACKING_RADIUS,
				        Geofence.NEVER_EXPIRE,
				        Geofence.GEOFENCE_TRANSITION_ENTER
				            | Geofence.GEOFENCE_TRANSITION_EXIT, 0);
				// It shares a point with the dwell geofence, but its transition type differs, so
				// its id and equality are distinct and both fit in the stored list.
				geofences.put(new JSONObject(geofenceTracking.toJSON()));

				/*
				 * If this geofence already exists, then don't set it again
				 */
				if(oldGeofences.contains(geofenceTracking)) {
					Logger.logDebug(TAG, "Location already saved; skipping");
					geofencesToKeep.add(geofenceTracking);
				}
				else if(context.getResources().getBoolean(
				    R.bool.notifications_enabled)) {
					Logger.logDebug(TAG, "Location: " + location);
					addTrackingGeofence(context, location);
				}
			}
			catch(JSONException e) {
				Logger.logException(TAG, "Error building JSONArray of " +
				    "locations", e);
				// The early return skips the preference write and the connect. Geofences already
				// queued for earlier locations stay in mGeofences.
				return false;
			}
		}

		/*
		 * Remove geofences that are no longer needed
		 */
		for(AutomotionGeofence geofence : oldGeofences) {
			// An old geofence not rebuilt from the current locations gets its id queued for
			// removal.
			if(!geofencesToKeep.contains(geofence))
				mGeofencesToRemove.add(geofence.getId());
		}
		
		// Only one connect cycle runs at a time. If one is running, this call only updates the
		// queues and preferences, and the running cycle keeps its client.
		if(!mInProgress) {
			mInProgress = true;
			mLocationClient = new LocationClient(context, this, this);
			// connect() is asynchronous; the work continues in onConnected.
			mLocationClient.connect();
		}

		// Save the new set of geofences
		SharedPreferences.Editor editor = PreferenceManager
		    .getDefaultSharedPreferences(context).edit();
		// The whole stored set is replaced, and commit writes it synchronously.
		editor.putString(AppConstants.PREFERENCE_KEY_GEOFENCES,
		    geofences.toString());
		editor.commit();

		return true;
	}

	@Override
	public List<AutomotionGeofence> getGeofences(Context context)
	{
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		String geofencesJsonArray =
		    prefs.getString(AppConstants.PREFERENCE_KEY_GEOFENCES, null);
		List<AutomotionGeofence> geofences = new ArrayList<AutomotionGeofence>();

		try {
			if(geofencesJsonArray != null) {
				JSONArray geofencesArray = new JSONArray(geofencesJsonArray);
				int numGeofences = geofencesArray.length();

				for(int iGeofence = 0; iGeofence < numGeofences; iGeofence++) {
					JSONObject geofenceObj = geofencesArray.getJSONObject(iGeofence);
					// Each object is serialized again because parseGeofence takes a string. A
					// malformed entry throws IllegalArgumentException, which the catch below does
					// not handle.
					AutomotionGeofence geofence =
					    AutomotionGeofence.parseGeofence(geofenceObj.toString());
					geofences.add(geofence);
				}
			}
		}
		catch(JSONException e) {
			Logger.logException(TAG, "Error loading geofences from persistent " +
			    "storage", e);
		}

		// On a JSONException, this returns the geofences read before the failure.
		return geofences;
	}

	private void addGeofence(Context context, Location location)
	{
		// These parameters must match the dwell geofence built in saveLocations, so the registered
		// request id equals the stored one.
		AutomotionGeofence geofence =
		    new AutomotionGeofence(location.getLatitude(), location.getLongitude(),
		        DefaultLocationManager.PROXIMITY_RADIUS,
		        Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_DWELL,
		        DefaultLocationManager.LOITERING_DURATION);

		mGeofences.add(geofence.toGeofence());
	}

	private void addTrackingGeofence(Context context, Location location)
	{
		// These parameters must match the tracking geofence built in saveLocations for the same
		// reason.
		AutomotionGeofence geofence =
		    new AutomotionGeofence(location.getLatitude(), location.getLongitude(),
		        DefaultLocationManager.PROXIMITY_TRACKING_RADIUS,
		        Geofence.NEVER_EXPIRE,
		        Geofence.GEOFENCE_TRANSITION_ENTER
		            | Geofence.GEOFENCE_TRANSITION_EXIT, 0);

		mGeofences.add(geofence.toGeofence());
	}

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		Logger.logDebug(TAG, "onReceive()", intent);

		/*
		 * Set geofences for this dealer
		 */
		DealerService dealerService = BaseApplication.getDealerService();
		if(dealerService == null) {
			Logger.logError(TAG, "dealerService is null; cannot register " +
			    "for proximity updates");
			return;
		}
		Dealer dealer = dealerService.getAppDealer(context);
		if(dealer == null) {
			Logger.logError(TAG, "dealer is null; cannot register " +
			    "for proximity updates");
			return;
		}
		// The AsyncTask moves the service start and the network call off the main thread, so
		// onReceive returns at once.
		new InitializeGeofences(context).execute(dealer);
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		// From saveLocations, the queue holds only new geofences; from InitializeGeofences, it
		// holds every stored one.
		int numGeofencesToAdd = mGeofences.size();
		if(numGeofencesToAdd > 0) {
			Intent intent = new Intent(BaseApplication.getContext(),
			    GeofenceService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT means every cycle reuses one PendingIntent
			// to GeofenceService.
			PendingIntent pendingIntent = PendingIntent.getService(
			    BaseApplication.getContext(), 0, intent,
			    PendingIntent.FLAG_UPDATE_CURRENT);
			mLocationClient.addGeofences(mGeofences, pendingIntent, this);		
			mGeofences.clear();
		}
		else {
			// With nothing to add, the result handler is called directly with status 0 and null
			// ids, so the removal or disconnect step still runs.
			onAddGeofencesResult(0, null);
		}
	}

	@Override
	public void onDisconnected()
	{
		mInProgress = false;
		mLocationClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// The queues are left intact for the next cycle, which also replaces mLocationClient.
		mInProgress = false;
	}

	@Override
	public void onAddGeofencesResult(int status, String[] geofenceRequestIds)
	{
		// The add status is not checked; removal proceeds either way.
		if(mGeofencesToRemove.size() > 0) {
			Logger.logDebug(TAG, "Removing old geofences");
			mLocationClient.removeGeofences(mGeofencesToRemove, this);
			mGeofencesToRemove.clear();
		}
		else {
			// A cycle with nothing to remove ends here.
			mInProgress = false;
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onRemoveGeofencesByPendingIntentResult(int status,
		PendingIntent requestIntent)
	{
		// Finishing a removal always ends the cycle.
		mInProgress = false;
		mLocationClient.disconnect();		
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int status,
		String[] requestIds)
	{
		mInProgress = false;
		mLocationClient.disconnect();		
	}
	
	/**
	 * Refreshes the dealer's locations in the background, then registers
	 * the stored geofences.
	 */
	private class InitializeGeofences extends AsyncTask<Dealer, Void, Void>
	{
	    Context mContext = null;
	 
	    public InitializeGeofences(Context context)
	    {
	        this.mContext = context;
	    }
	 
	    /*
	     * This method runs in a non-UI thread, hence it cannot update any UI component.
	     * 
	     * (non-Javadoc)
	     * @see android.os.AsyncTask#doInBackground(Params[])
	     */
	    protected Void doInBackground(Dealer... dealer)
	    {
	    	// With EXTRA_CONTINUOUS false, LocationService stops itself after its first location
	    	// fix.
	    	Intent intent = new Intent(mContext, LocationService.class);
	    	intent.putExtra(LocationService.EXTRA_CONTINUOUS, false);
	    	mContext.startService(intent);

			MelvaLinService amtvService =
			    MelvaLinService.getInstance(mContext);
			if(amtvService == null) {
				Logger.logError(DefaultLocationManager.TAG, "amtvService is " +
				    "null; cannot register for proximity updates");
			}
			else {
				try {
					// Only the first dealer is used. A failure here is only logged, and
					// onPostExecute still registers the stored geofences.
					amtvService.getCategories(mContext, dealer[0]);
				}
				catch(MelvaLinException e) {
					Logger.logException(DefaultLocationManager.TAG,
					    "Error refreshing locations", e);
				}
			}

			return null;
	    }
	 
	    protected void onProgressUpdate(Integer... progress)
	    {
	    	
	    }

	    /*
	     * This method runs in the UI thread, after doInBackground has finished.
	     * 
	     * (non-Javadoc)
	     * @see android.os.AsyncTask#onPostExecute(Result)
	     */
	    @Override
		protected void onPostExecute(Void result)
	    {
			// The queue is replaced by every stored geofence, so each broadcast re-registers the
			// whole persisted set; mGeofencesToRemove is left untouched.
			mGeofences.clear();
			List<AutomotionGeofence> oldGeofences = getGeofences(mContext);
			for(AutomotionGeofence geofence : oldGeofences)
				mGeofences.add(geofence.toGeofence());

	        // If a cycle is already running, this queue is added only if that cycle's onConnected
	        // has not yet run. Otherwise it waits for the next cycle.
	        if(!mInProgress) {
	        	mInProgress = true;
	        	mLocationClient = new LocationClient(mContext,
	        	    DefaultLocationManager.this, DefaultLocationManager.this);
	        	mLocationClient.connect();
	        }
	    }
	}
}
