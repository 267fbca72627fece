/*
 * A started service that connects a LocationClient and, once connected, requests high-accuracy
 * updates, then logs each fix. When started with EXTRA_CONTINUOUS false, it stops after the first
 * fix. Otherwise it runs until stopService is called, which GeofenceService does on dwell or exit.
 * onDestroy removes the updates and disconnects.
 */
package com.melvalin.location;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;

import com.melvalin.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class LocationService extends Service implements
	GooglePlayServicesClient.ConnectionCallbacks,
	GooglePlayServicesClient.OnConnectionFailedListener, LocationListener
{
	public static final String EXTRA_CONTINUOUS =
	    "com.melvalin.location.EXTRA_CONTINUOUS";

	private static final String TAG = LocationService.class.getSimpleName();

	private HandlerThread mThread;
	private LocationClient mLocationClient;
	private boolean mLocationClientConnected;
	/**
	 * Starts as true and changes only when a start intent carries the extra, so the mode persists
	 * across later starts of the same instance.
	 */
	private boolean mContinuous = true;

	@Override
	public void onCreate()
	{
		mThread =
		    new HandlerThread("ServiceStartArguments",
		        Process.THREAD_PRIORITY_BACKGROUND);
		mThread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A start while running goes on with the client it has.
		if(mLocationClient == null) {
			mLocationClient = new LocationClient(this, this, this);
			mLocationClient.connect();
		}

		// A start without the extra leaves the previous mode in place.
		if(intent.hasExtra(LocationService.EXTRA_CONTINUOUS)) {
			mContinuous = intent.getBooleanExtra(
			    LocationService.EXTRA_CONTINUOUS, true);
		}

		// If we get killed, after returning from here, restart
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		mLocationClientConnected = false;
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		mLocationClientConnected = true;

		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Values are in milliseconds: updates are wanted every 10 s, but may arrive as often as
		// every 5 s.
		locationRequest.setFastestInterval(5000);
		locationRequest.setInterval(10000);
		mLocationClient.requestLocationUpdates(locationRequest, this);		
	}

	@Override
	public void onDisconnected()
	{
		mLocationClientConnected = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mThread.quit();

		// The flag is set in onConnected and cleared on failure or disconnect, so updates are
		// removed only when they could have been requested.
		if(mLocationClientConnected)
			mLocationClient.removeLocationUpdates(this);
		mLocationClient.disconnect();
	}

	@Override
	public void onLocationChanged(android.location.Location location)
	{
		Logger.logDebug(TAG, "Current location: " + location);

		/*
		 * If only a single location is requested, then return after it's acquired
		 */
		if(!mContinuous) {
			Logger.logDebug(TAG, "Single location requested and received");
			// stopSelf leads to onDestroy, which stops the updates and disconnects the client.
			stopSelf();
		}
	}
}
