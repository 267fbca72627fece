/*
 * Builds the app-wide singletons once in onCreate and hands them out through static getters. Any
 * code that runs after the application is created therefore reaches the same dealer, location and
 * notification services.
 */
package com.melvalin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melvalin.location.DefaultLocationManager;
import com.melvalin.location.LocationManager;
import com.melvalin.notification.NotificationManager;
import com.melvalin.service.DealerService;
import com.melvalin.util.ImageCacher;
import com.melvalin.webservice.MelvaLinService;

/**
 * Holds the app-wide services. The image cache is cleared when the device runs low on storage.
 */
public class BaseApplication extends Application
{
	/**
	 * Set only in onCreate, so every getter returns null if it is called before the application
	 * has been created.
	 */
	private static Context sContext;
	private static DealerService sDealerService;
	private static NotificationManager sNotificationManager;
	private static LocationManager sLocationManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned first because the notification manager and the web service instance below are
		// both built from it.
		sContext = getApplicationContext();
		sDealerService = new DealerService();
		sLocationManager = new DefaultLocationManager();
		sNotificationManager = new NotificationManager(sContext,
		    MelvaLinService.getInstance(sContext));
		registerReceiver(new ImageCacher(sContext),
		    new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
	}

	public static Context getContext()
	{
		return sContext;
	}

	public static DealerService getDealerService()
	{
		return sDealerService;
	}

	public static NotificationManager getNotificationManager()
	{
		return sNotificationManager;
	}

	public static LocationManager getLocationManager()
	{
		return sLocationManager;
	}
}
