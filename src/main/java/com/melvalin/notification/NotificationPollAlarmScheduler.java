/*
 * Any broadcast it receives arms one repeating alarm that wakes the device and fires the poll
 * broadcast every DEFAULT_NOTIFICATION_CHECKING_PERIOD milliseconds.
 */
package com.melvalin.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melvalin.AppConstants;
import com.melvalin.util.Logger;

/**
 * Sets the repeating alarm that polls for notifications. The alarm reaches the
 * NotificationPollAlarmReceiver subclass in the app's own package.
 */
public class NotificationPollAlarmScheduler extends BroadcastReceiver
{
	private static final String TAG = NotificationPollAlarmScheduler.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.logDebug(TAG, "onReceive()", intent);

		Intent pollIntent = new Intent();
		pollIntent.setClassName(context, context.getPackageName() + ".NotificationPollAlarmReceiver");
		// Request code 0 with FLAG_UPDATE_CURRENT yields a matching pending intent on every run,
		// and setRepeating replaces an alarm with a matching pending intent, so repeated
		// broadcasts still leave a single alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, pollIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Elapsed-realtime timing counts time asleep and ignores wall-clock changes; the first
		// poll comes one full period after scheduling, not at once.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		    SystemClock.elapsedRealtime() + AppConstants.DEFAULT_NOTIFICATION_CHECKING_PERIOD,
		    AppConstants.DEFAULT_NOTIFICATION_CHECKING_PERIOD, pendingIntent);
	}
}
