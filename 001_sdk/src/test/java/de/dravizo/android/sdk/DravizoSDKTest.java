/*
 * Tests DravizoSDK tracking inside the test process. Each test first resets the per-process
 * singletons, starts the parking service through Phone and grants fine location. It then builds
 * the SDK against that service's URL and checks three things: what the SDK requested from the Play
 * services location and activity clients, what it stored in default shared preferences, and what
 * it handed to the parking position listener. Most of the SDK's work completes later on the main
 * looper, so assertions follow a waitFor.
 */
package de.dravizo.android.sdk;

import static de.dravizo.android.sdk.Phone.KEY;
import static de.dravizo.android.sdk.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;

import de.dravizo.stubs.ParkingServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The 2831 DravizoSDK, which tracks in its own process instead of starting a service. */
@RunWith(RobolectricTestRunner.class)
public class DravizoSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ParkingServiceStandIn server;

    @Before
    public void startParkingService() throws Exception {
        // Must run before the SDK touches LocalBroadcastManager or JobIntentService, or they would
        // still hold the previous test's app.
        Phone.newProcess();
        server = Phone.parkingService();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopParkingService() {
        server.stop();
    }

    @Test
    public void startTracksInProcessWithTheStoredSettingsAndSetRequestIntervalReplacesThem() throws Exception {
        DravizoSDK sdk = new DravizoSDK(app, server.getUrl(), server.getUrl(), KEY);
        // The constructor's work finishes on the main looper; waitFor idles it and polls up to 500
        // times, 20 ms apart, so it gives up after about 10 s.
        waitFor(() -> FusedLocationProviderClient.getRequestedLocationUpdates(app) != null);

        // The stored settings arrive as a detection interval of 10000 ms, a location interval of
        // 3000 ms and priority 100.
        assertEquals(Long.valueOf(10000L), ActivityRecognitionClient.getRequestedDetectionInterval(app));
        LocationRequest request = FusedLocationProviderClient.getRequestedLocationUpdates(app);
        assertEquals(3000L, request.getInterval());
        assertEquals(100, request.getPriority());
        // No service intent was started, which is how in-process tracking shows here.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(server.getUrl(), prefs.getString("dravizo_sdk_url", null));
        assertNotNull(sdk.getApi());

        // The request is read back on the next line without waiting, so setRequestInterval must
        // replace it synchronously.
        sdk.setRequestInterval(1000L, LocationRequest.PRIORITY_NO_POWER);
        request = FusedLocationProviderClient.getRequestedLocationUpdates(app);
        assertEquals(1000L, request.getInterval());
        assertEquals(LocationRequest.PRIORITY_NO_POWER, request.getPriority());
    }

    @Test
    public void requestsLocationUpdatesWithCoarseLocationAlone() throws Exception {
        // Setup granted fine location, so it is denied here to leave coarse location alone.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        new DravizoSDK(app, server.getUrl(), server.getUrl(), KEY);

        // The test passes only if updates are requested; otherwise waitFor throws AssertionError.
        waitFor(() -> FusedLocationProviderClient.getRequestedLocationUpdates(app) != null);
    }

    @Test
    public void listenerGetsTheStoredPositionThenTheParkingPositionOfADrive() throws Exception {
        // commit writes synchronously, so the values are in place before the constructor reads
        // them; they are stored as floats and a long.
        prefs.edit().putFloat("dravizo_success_intent_extra_latitude", 52.5f)
                .putFloat("dravizo_success_intent_extra_longitude", 13.4f)
                .putLong("dravizo_success_intent_extra_timestamp", 1234L).commit();
        DravizoSDK sdk = new DravizoSDK(app, server.getUrl(), server.getUrl(), KEY);
        assertEquals(1234L, sdk.getLastKnownParkingPosition().getTimestamp().getTime());
        List<ParkingPosition> positions = new ArrayList<>();
        sdk.setOnNewParkingPositionListener(positions::add);
        // Registering the listener replays the stored position at once, before any drive.
        assertEquals(1, positions.size());
        assertEquals(52.5, positions.get(0).getPosition().getY(), 0);
        waitFor(() -> FusedLocationProviderClient.getRequestedLocationUpdates(app) != null);

        new Phone().walkDriveWalk();

        assertEquals(2, positions.size());
        assertEquals(Phone.PARKED_LAT, positions.get(1).getPosition().getY(), 1e-9);
        // The stored position was kept as a float, so it is compared with the float-cast latitude
        // and a 1e-6 tolerance.
        assertEquals((float) Phone.PARKED_LAT, sdk.getLastKnownParkingPosition().getPosition().getY(), 1e-6);
        // The route upload finishes asynchronously, so the test waits for exactly one route to
        // reach the server.
        waitFor(() -> server.getRoutes().size() == 1);
    }
}
