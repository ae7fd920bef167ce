/*
 * Tests DravizoSDK when tracking runs in StartInBackgroundService. Each test resets the
 * per-process singletons, starts its own parking service through Phone and builds the SDK against
 * it. Config fetching and service start finish on the main looper, so each test waits on a visible
 * effect: a started service or a stored preference. The cases are an accepted config saved under
 * the preference keys its readers use, a config that disables the SDK, a config request refused
 * for a wrong key, and the listener replaying a stored parking position.
 */
package de.dravizo.android.sdk;

import static de.dravizo.android.sdk.Phone.KEY;
import static de.dravizo.android.sdk.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.dravizo.stubs.ParkingServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DravizoSDKTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Stays null if a test fails before assigning it, which is why stopServer checks for null.
     */
    private ParkingServiceStandIn server;

    @Before
    public void newProcess() {
        Phone.newProcess();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startStoresTheConfigUnderTheKeysItsReadersUseAndStartsTracking() throws Exception {
        server = Phone.parkingService();
        new DravizoSDK(app, server.getUrl(), server.getUrl(), KEY);
        // The service starts asynchronously, so the test waits until a started-service intent is
        // queued.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);

        // getNextStartedService consumes the queued intent that peek only looked at.
        assertEquals(StartInBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(3000L, prefs.getLong("dravizo_gps_detection_rate_extra_gps_rate_ms", 0));
        assertEquals(100, prefs.getInt("dravizo_gps_detection_rate_extra_gps_priority", 0));
        assertEquals(10000L, prefs.getLong("dravizo_activity_detection_rate", 0));
        assertEquals(50, prefs.getInt("dravizo_min_accuracy_leaving_event", 0));
        assertEquals(50, prefs.getInt("dravizo_min_accurarcy_success_event", 0));
        // 1800000 ms is 30 minutes.
        assertEquals(1800000L, prefs.getLong("dravizo_max_still_driving_ms", 0));
        // 2.777778 m/s is 10 km/h, because 10 / 3.6 = 2.7777…
        assertEquals(2.777778f, prefs.getFloat("dravizo_driving_speed_threshold_mode_m_per_s", 0), 0f);
        assertEquals(2.777778f, prefs.getFloat("dravizo_driving_speed_threshold_trip_m_per_s", 0), 0f);
        assertEquals(60, prefs.getInt("dravizo_tracking_max_list_size_walking", 0));
        assertEquals(1000, prefs.getInt("dravizo_tracking_max_list_size", 0));
        assertEquals(server.getUrl(), prefs.getString("dravizo_sdk_url", null));
        assertEquals(KEY, prefs.getString("dravizo_sdk_key", null));
    }

    @Test
    public void configWithEnableSdkFalseStartsNothing() throws Exception {
        // The extra line replaces the shipped ENABLE_SDK setting.
        server = Phone.parkingService("ENABLE_SDK=FALSE");
        new DravizoSDK(app, server.getUrl(), server.getUrl(), KEY);
        // A stored config key shows the response was handled; only then is the absence of a
        // started service meaningful.
        waitFor(() -> prefs.contains("dravizo_tracking_max_list_size"));

        assertNull(shadowOf(app).peekNextStartedService());
        // With the SDK disabled, the URL is not stored either.
        assertFalse(prefs.contains("dravizo_sdk_url"));
    }

    @Test
    public void refusedConfigRequestStillStartsTracking() throws Exception {
        server = Phone.parkingService();
        // The server only accepts KEY, so this key gets the config request refused.
        new DravizoSDK(app, server.getUrl(), server.getUrl(), "another-key");
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);

        // No config was stored, yet the key was saved and tracking still started.
        assertFalse(prefs.contains("dravizo_tracking_max_list_size"));
        assertEquals("another-key", prefs.getString("dravizo_sdk_key", null));
    }

    @Test
    public void listenerGetsTheStoredPositionReplayedAndLastKnownPositionReadsIt() throws Exception {
        server = Phone.parkingService();
        DravizoSDK sdk = new DravizoSDK(app, server.getUrl(), server.getUrl(), KEY);
        List<ParkingPosition> positions = new ArrayList<>();
        sdk.setOnNewParkingPositionListener(positions::add);
        // With nothing stored, there is no replay and the last known position is null.
        assertEquals(0, positions.size());
        assertNull(sdk.getLastKnownParkingPosition());

        prefs.edit().putFloat("dravizo_success_intent_extra_latitude", 52.5f)
                .putFloat("dravizo_success_intent_extra_longitude", 13.4f)
                .putFloat("dravizo_success_intent_extra_accurancy", 7f)
                .putLong("dravizo_success_intent_extra_timestamp", 1234L).commit();
        // A second registration replays the position that is now stored.
        sdk.setOnNewParkingPositionListener(positions::add);

        assertEquals(1, positions.size());
        assertEquals(52.5, positions.get(0).getPosition().getY(), 0);
        // 13.4f widened to double is not exactly 13.4, so a tolerance is needed; 52.5 is exact as
        // a float.
        assertEquals(13.4, positions.get(0).getPosition().getX(), 1e-6);
        assertEquals(7f, positions.get(0).getAccuracy(), 0f);
        assertEquals(1234L, positions.get(0).getTimestamp().getTime());
        ParkingPosition last = sdk.getLastKnownParkingPosition();
        assertEquals(52.5, last.getPosition().getY(), 0);
        assertEquals(1234L, last.getTimestamp().getTime());
    }
}
