/*
 * Sends one location fix and one batch of activities through ActivityLocationJobIntentService and
 * checks both outputs: the values saved in default shared preferences and the local broadcasts.
 * StartInBackgroundService is created and started directly, and the main looper is idled so its
 * update requests are registered before Phone sends anything. Receivers are registered before the
 * updates because local broadcasts are not kept for later receivers.
 */
package de.dravizo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLocationJobIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        Phone.newProcess();
    }

    @Test
    public void updatesFromThePhoneEndInPreferencesAndLocalBroadcasts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // startCommand registers the update requests; idling the main looper runs the work that
        // posted there.
        Robolectric.buildService(StartInBackgroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> received = new ArrayList<>();
        // One receiver serves both actions, so the list records both kinds in delivery order.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(Constants.BROADCAST_DETECTED_LOCATION));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(Constants.BROADCAST_DETECTED_ACTIVITY));

        Phone phone = new Phone();
        // Phone.fix sets accuracy 8 itself, sends the location and runs the job the receiver
        // enqueued.
        phone.fix(52.52, 13.405, 1.5f);
        // below 60 the confidence is too low, so walking stays the stored activity
        ActivityRecognitionClient.sendActivities(app, Arrays.asList(new DetectedActivity(7, 90), new DetectedActivity(3, 50)));
        // The job handles only the latest broadcast, which is the activity batch here.
        phone.runEnqueuedJob();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(52.52f, prefs.getFloat("dravizo_location_intent_extra_latitude", 0), 0f);
        assertEquals(13.405f, prefs.getFloat("dravizo_location_intent_extra_longitude", 0), 0f);
        assertEquals(1.5f, prefs.getFloat("dravizo_location_intent_extra_speed", 0), 0f);
        // The expected 8 comes from Phone.fix; the key is spelled exactly as the service writes
        // it.
        assertEquals(8f, prefs.getFloat("dravizo_location_intent_extra_accurancy", 0), 0f);
        assertEquals(7, prefs.getInt("dravizo_activity_intent_extra_activity_type", 0));
        assertEquals(90, prefs.getInt("dravizo_activity_intent_extra_activity_confidence", 0));
        // Two broadcasts in send order: the location first, then the activity.
        assertEquals(2, received.size());
        assertEquals(52.52, received.get(0).getDoubleExtra(Constants.EXTRA_LATITUDE, 0), 0);
        assertEquals(7, received.get(1).getIntExtra(Constants.EXTRA_ACTIVITY_TYPE, 0));
    }
}
