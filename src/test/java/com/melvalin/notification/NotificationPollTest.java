/*
 * Checks notification polling end to end. A boot broadcast must schedule a repeating alarm aimed
 * at the poll receiver, and firing that alarm must fetch the dealer data served by TestSupport and
 * post each non-geo notification once. Of DATA's three notifications, id 13 is geo, so only the
 * other two may appear. A later manual check must not repost them, and a check with no server
 * started must post nothing.
 */
package com.melvalin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melvalin.AppConstants;
import com.melvalin.BaseApplication;
import com.melvalin.TestSupport;
import com.melvalin.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NotificationPollTest {
    public static final String DATA = """
        {"dealers": [{"id": "7", "code": "champs", "name": "The Car Champs", "flurry_key": "K",
                      "locations": [], "categories": [],
                      "notifications": [{"id": 11, "message": "Oil change special", "geo": false},
                                        {"id": 12, "message": "Tires half off", "geo": false},
                                        {"id": 13, "message": "Stop by, you are close", "geo": true}]}]}
        """;

    /**
     * JUnit needs rule fields to be public; TestSupport provides the served data and waitFor.
     */
    @Rule
    public TestSupport server = new TestSupport();

    @Test
    public void bootSetsTheAlarmWhosePollsPostEachNewNotificationOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.startServer(DATA);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AppConstants.DEFAULT_NOTIFICATION_CHECKING_PERIOD, alarm.getIntervalMs());
        // The receiver is compared by its class name as a string, so moving or renaming that class
        // breaks this check.
        assertEquals("com.melvalin.thecarchamps.NotificationPollAlarmReceiver",
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        alarms.fireAlarm(alarm);
        ShadowNotificationManager posted = posted(app);
        // The test waits with waitFor until two notifications are posted rather than checking
        // right after fireAlarm, so the fetch may finish later.
        TestSupport.waitFor(() -> posted.size() == 2);
        // Set equality ignores order and set type, so the TreeSet from messages matches Set.of.
        assertEquals(Set.of("Oil change special", "Tires half off"), messages(posted));
        android.app.Notification first = posted.getAllNotifications().get(0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        // Checking the same data again must post nothing new, so the count stays at 2.
        BaseApplication.getNotificationManager().checkForNotifications();
        assertEquals(2, posted.size());
    }

    @Test
    public void aFailedFetchPostsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // There is no startServer call here, so the fetch fails and must end quietly with nothing
        // posted.
        BaseApplication.getNotificationManager().checkForNotifications();
        assertEquals(0, posted(app).size());
    }

    public static ShadowNotificationManager posted(Context ctx) {
        return shadowOf((android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static Set<String> messages(ShadowNotificationManager posted) {
        Set<String> messages = new TreeSet<String>();
        for (android.app.Notification notification : posted.getAllNotifications()) {
            // A posted notification without EXTRA_TEXT would throw NullPointerException here.
            messages.add(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        }
        return messages;
    }
}
