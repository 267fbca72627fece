/*
 * Tests the location manager in two ways: through a boot broadcast that fetches the dealer from
 * the local server, and through direct saveLocations calls. Each time, the stored geofences and
 * those registered with LocationClient must match the latest locations. Each location yields two
 * geofence ids, one for dwell and one for enter or exit, so whole id sets are compared.
 */
package com.melvalin.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.melvalin.BaseApplication;
import com.melvalin.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DefaultLocationManagerTest {
    /**
     * The %s slot takes the comma-separated location objects, so one template serves both the
     * two-location and the one-location response.
     */
    private static final String DATA = """
        {"dealers": [{"id": "7", "code": "champs", "name": "The Car Champs", "flurry_key": "K",
                      "locations": [%s], "categories": [], "notifications": []}]}
        """;
    private static final String HERE = "{\"latitude\": 40.5, \"longitude\": -80.25}";
    private static final String THERE = "{\"latitude\": 41.0, \"longitude\": -81.5}";

    @Rule
    public TestSupport server = new TestSupport();

    @Test
    public void bootRefreshStoresAndRegistersTheDealersGeofences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.startServer(String.format(DATA, HERE + ", " + THERE));

        // The boot broadcast starts the refresh; waitFor keeps the main looper running until both
        // the stored ids and the registered ones reflect the response.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Set<String> both = ids(40.5, -80.25, 41.0, -81.5);
        TestSupport.waitFor(() -> both.equals(storedIds(app))
            && LocationClient.getRegisteredGeofenceIds().containsAll(both));

        Intent fix = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), fix.getComponent().getClassName());
        // The extra is read with a default of true, so false shows the boot path set
        // non-continuous mode explicitly.
        assertFalse(fix.getBooleanExtra(LocationService.EXTRA_CONTINUOUS, true));

        // The dealer's second location is gone: its geofences are dropped.
        server.writeData(String.format(DATA, HERE));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Set<String> here = ids(40.5, -80.25);
        Set<String> there = ids(41.0, -81.5);
        // The wait ends only once the stored ids have shrunk to the remaining location and none of
        // the removed ids is still registered; the next assertion checks that the kept ids are
        // still registered.
        TestSupport.waitFor(() -> here.equals(storedIds(app))
            && Collections.disjoint(there, LocationClient.getRegisteredGeofenceIds()));
        assertTrue(LocationClient.getRegisteredGeofenceIds().containsAll(here));
    }

    @Test
    public void eachSaveEndsWithItsLocationsRegistered() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = BaseApplication.getLocationManager();
        List<Location> both = List.of(new Location(42.5, -82.25), new Location(43.0, -83.5));
        manager.saveLocations(app, both);
        // A second save while the first one's cycle still runs.
        manager.saveLocations(app, List.of(new Location(42.5, -82.25)));
        // The two saves run with no looper drain between them, so their work overlaps; one idle
        // then lets all queued work finish before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LocationClient.getRegisteredGeofenceIds().containsAll(ids(42.5, -82.25)));
        // The final state follows the last save, not the earlier, larger one.
        assertTrue(Collections.disjoint(ids(43.0, -83.5), LocationClient.getRegisteredGeofenceIds()));

        // The dropped location comes back.
        manager.saveLocations(app, both);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationClient.getRegisteredGeofenceIds().containsAll(ids(42.5, -82.25, 43.0, -83.5)));
    }

    /** The dwell and the tracking geofence of each location. */
    private static Set<String> ids(double... latitudeLongitude) {
        Set<String> ids = new HashSet<String>();
        // Reads its arguments as latitude and longitude pairs; for example, ids(40.5, -80.25,
        // 41.0, -81.5) gives up to four ids, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < latitudeLongitude.length; i += 2) {
            ids.add(AutomotionGeofence.getGeofenceId(latitudeLongitude[i], latitudeLongitude[i + 1],
                Geofence.GEOFENCE_TRANSITION_DWELL));
            ids.add(AutomotionGeofence.getGeofenceId(latitudeLongitude[i], latitudeLongitude[i + 1],
                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT));
        }
        return ids;
    }

    private static Set<String> storedIds(Application app) {
        Set<String> ids = new HashSet<String>();
        // Reflects what the manager reports as stored, apart from what LocationClient has
        // registered.
        for (AutomotionGeofence geofence : BaseApplication.getLocationManager().getGeofences(app)) {
            ids.add(geofence.getId());
        }
        return ids;
    }
}
