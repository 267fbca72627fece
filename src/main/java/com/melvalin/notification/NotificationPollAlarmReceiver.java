/*
 * Hands each poll alarm to a fresh thread that runs the notification check, so the provider fetch
 * does not block onReceive, which runs on the main thread.
 */
package com.melvalin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvalin.BaseApplication;
import com.melvalin.util.Logger;

/**
 * Checks for new notifications each time the poll alarm goes off. The check runs off the main
 * thread.
 */
public class NotificationPollAlarmReceiver extends BroadcastReceiver
{
	private static final String TAG = NotificationPollAlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.logDebug(TAG, "onReceive()", intent);

		// Alarms that come close together can start overlapping threads; the lock on post keeps
		// them from posting the same id twice.
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				BaseApplication.getNotificationManager().checkForNotifications();
			}
		}).start();
	}
}
