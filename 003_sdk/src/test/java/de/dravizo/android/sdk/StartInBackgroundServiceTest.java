/*
 * Checks, under Robolectric, how StartInBackgroundService drives the Play services location
 * classes: which activity and location requests it leaves with them, which GoogleApiClient it
 * keeps connected, and what it does without location permission. Each test seeds the default
 * SharedPreferences, builds the service, and then idles the main looper, because
 * GoogleApiClient.connect reports onConnected only from a posted message. Requests are read back
 * through the static device-side getters, which return the latest request of this app or null.
 */
package de.dravizo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartInBackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storeSettings() {
        // commit writes at once, so the values are in place before create runs: 12000 comes back
        // as the activity interval, 3000 and 100 as the location interval and priority.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("dravizo_activity_detection_rate", 12000L)
                .putLong("dravizo_gps_detection_rate_extra_gps_rate_ms", 3000L)
                .putInt("dravizo_gps_detection_rate_extra_gps_priority", 100).commit();
    }

    @Test
    public void requestsActivityAndLocationUpdatesAtTheStoredRatesAndTheBinderReplacesThem() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<StartInBackgroundService> controller = Robolectric.buildService(StartInBackgroundService.class).create();
        // The activity request already exists after create alone, before any start command or
        // looper idle.
        assertEquals(Long.valueOf(12000L), ActivityRecognitionClient.getRequestedDetectionInterval(app));

        controller.startCommand(0, 1);
        // Runs the posted connect callback; the location request is only read after this.
        shadowOf(Looper.getMainLooper()).idle();
        LocationRequest request = FusedLocationProviderClient.getRequestedLocationUpdates(app);
        assertEquals(3000L, request.getInterval());
        assertEquals(100, request.getPriority());

        StartInBackgroundService.LocalBinder binder = (StartInBackgroundService.LocalBinder) controller.get().onBind(new Intent());
        // Checked without idling, so the new request must replace the kept one synchronously.
        binder.getServerInstance().setRequestInterval(1000L, LocationRequest.PRIORITY_NO_POWER);
        request = FusedLocationProviderClient.getRequestedLocationUpdates(app);
        assertEquals(1000L, request.getInterval());
        assertEquals(LocationRequest.PRIORITY_NO_POWER, request.getPriority());
    }

    @Test
    public void eachStartDisconnectsTheEarlierClientAndDestroyDisconnectsTheLast() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<StartInBackgroundService> controller = Robolectric.buildService(StartInBackgroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Read directly as a field, which works because the test shares the service's package.
        GoogleApiClient first = controller.get().mLocationClient;

        controller.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleApiClient last = controller.get().mLocationClient;
        assertFalse(first.isConnected());
        assertTrue(last.isConnected());

        // No idle follows, so the disconnect must happen inside destroy itself.
        controller.destroy();
        assertFalse(last.isConnected());
    }

    @Test
    public void requestsNoLocationUpdatesWithoutPermissionThenRetriesUntilCoarseLocationIsGranted() throws Exception {
        Robolectric.buildService(StartInBackgroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(FusedLocationProviderClient.getRequestedLocationUpdates(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Nothing here triggers the service after the grant, so the request can only appear
        // through its own retry; the test waits for it rather than asserting at once.
        Phone.waitFor(() -> FusedLocationProviderClient.getRequestedLocationUpdates(app) != null);
    }
}
