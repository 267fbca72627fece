/*
 * Feeds GeofenceService hand-built transition intents and checks what follows. A dwell posts the
 * dealer's geo notifications from the server and stops LocationService. An enter starts
 * LocationService and an exit stops it. An intent that carries an error code does neither.
 */
package com.melvalin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.melvalin.TestSupport;
import com.melvalin.notification.NotificationPollTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    @Rule
    public TestSupport server = new TestSupport();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dwellPostsTheGeoNotificationsAndStopsTracking() throws Exception {
        // Only the dwell case fetches from the server, so only this test starts it, with the poll
        // test's data.
        server.startServer(NotificationPollTest.DATA);

        handle(new Intent().putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_DWELL));

        ShadowNotificationManager posted = NotificationPollTest.posted(app);
        assertEquals(Set.of("Stop by, you are close"), NotificationPollTest.messages(posted));
        assertEquals(LocationService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void enterStartsTrackingExitStopsItAndAnErrorDoesNeither() {
        handle(new Intent().putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER));
        assertEquals(LocationService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());

        handle(new Intent().putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT));
        assertEquals(LocationService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With an error code present, the enter transition carried in the same intent is ignored.
        handle(new Intent().putExtra(LocationClient.EXTRA_ERROR_CODE, 1000)
            .putExtra(LocationClient.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER));
        // The getNext calls above consumed the earlier start and stop, so null here means this
        // intent caused neither.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    private static void handle(Intent intent) {
        // handleIntent runs onHandleIntent synchronously on the test thread, so its effects are
        // visible as soon as it returns.
        Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();
    }
}
