/*
 * Both check methods ask the provider for the app's dealer's notifications and pass the result to
 * one synchronized post step. That step drops ids seen before, posts the rest and writes the grown
 * id set back to preferences. The poll receiver calls checkForNotifications from a worker thread.
 * A single instance lives in BaseApplication, so the lock covers every caller.
 */
package com.melvalin.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvalin.AppConstants;
import com.melvalin.BaseApplication;
import com.melvalin.R;
import com.melvalin.activities.MainActivity;
import com.melvalin.dealer.Dealer;
import com.melvalin.util.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches the app dealer's notifications and posts each one not posted before in the status bar.
 * The ids already posted are kept in preferences.
 */
public class NotificationManager
{
	private static final String TAG = NotificationManager.class.getSimpleName();

	private final Context mContext;
	private final NotificationProvider mProvider;

	public NotificationManager(Context context, NotificationProvider provider)
	{
		mContext = context;
		mProvider = provider;
	}

	public void checkForNotifications()
	{
		post(mProvider.getNotifications(mContext, getDealer()));
	}

	public void checkForGeoNotifications()
	{
		post(mProvider.getGeoNotification(mContext, getDealer()));
	}

	/**
	 * Read anew on each check; it is null when the build names no dealer, and that null goes to
	 * the provider as is.
	 */
	private Dealer getDealer()
	{
		return BaseApplication.getDealerService().getAppDealer(mContext);
	}

	/**
	 * Synchronized, so that a poll and a geofence transition never post the same notification.
	 */
	private synchronized void post(Collection<Notification> notifications)
	{
		if(notifications == null) {
			Logger.logError(TAG, "No notifications to check");
			return;
		}

		SharedPreferences prefs = mContext.getSharedPreferences(AppConstants.PREFERENCES,
		    Context.MODE_PRIVATE);
		// Copied because the set that getStringSet returns must not be modified; the copy is
		// changed here and then saved back.
		Set<String> readIds = new HashSet<String>(prefs.getStringSet(
		    AppConstants.PREFERENCE_KEY_READ_NOTIFICATIONS, new HashSet<String>()));
		android.app.NotificationManager statusBar = (android.app.NotificationManager) mContext
		    .getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// One shared pending intent with request code 0 serves every notification posted here, so
		// tapping any of them opens the main screen.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
		    PendingIntent.FLAG_UPDATE_CURRENT);

		for(Notification notification : notifications) {
			// add returns false for an id already in the set, which skips notifications posted
			// before and duplicates within the same batch. For example, with 6 already stored, ids
			// 5, 5, 6 post only 5, and post it once.
			if(!readIds.add(Integer.toString(notification.getId())))
				continue;
			Logger.logDebug(TAG, "Posting notification " + notification.getId());
			statusBar.notify(notification.getId(), new android.app.Notification.Builder(mContext)
			    .setSmallIcon(android.R.drawable.stat_notify_more)
			    .setContentTitle(mContext.getString(R.string.app_name))
			    .setContentText(notification.getMessage())
			    .setContentIntent(contentIntent)
			    .setAutoCancel(true)
			    .build());
		}

		prefs.edit().putStringSet(AppConstants.PREFERENCE_KEY_READ_NOTIFICATIONS, readIds)
		    .commit();
	}
}
