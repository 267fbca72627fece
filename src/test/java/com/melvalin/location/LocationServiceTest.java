/*
 * Checks under Robolectric that LocationService registers one GPS update request when started,
 * then either stops itself after the first fix or keeps tracking until destroyed, according to
 * EXTRA_CONTINUOUS. Each test goes through start, which creates the service, delivers one start
 * command and drains the main looper so any work the service posted runs before the assertions.
 * gps reads the shadow LocationManager where the requests land, and fix supplies one GPS location.
 */
package com.melvalin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void singleFixModeStopsAfterTheFirstFix() {
        ServiceController<LocationService> service =
            start(new Intent().putExtra(LocationService.EXTRA_CONTINUOUS, false));
        // There is exactly one request after start. simulateLocation delivers the fix to it, and
        // idling lets the service react before isStoppedBySelf is read.
        assertEquals(1, gps().getLocationRequests(android.location.LocationManager.GPS_PROVIDER).size());

        gps().simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void continuousModeKeepsTrackingUntilDestroyed() {
        // An intent without EXTRA_CONTINUOUS must mean continuous tracking.
        ServiceController<LocationService> service = start(new Intent());

        gps().simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // A second start, as on a repeated geofence entry, goes on with the same updates.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one request, so a repeated start must not register a second listener.
        assertEquals(1, gps().getLocationRequests(android.location.LocationManager.GPS_PROVIDER).size());

        service.destroy();
        // This is checked without idling, so the request must be removed synchronously during
        // destroy.
        assertTrue(gps().getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
    }

    private static ServiceController<LocationService> start(Intent intent) {
        ServiceController<LocationService> service =
            Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static ShadowLocationManager gps() {
        return shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE));
    }

    private static android.location.Location fix() {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setLongitude(-80.25);
        return fix;
    }
}
