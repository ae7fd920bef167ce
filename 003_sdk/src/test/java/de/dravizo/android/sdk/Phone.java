package de.dravizo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;

import de.dravizo.stubs.ParkingServiceStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: plays what Android and the phone do around the SDK. It starts the parking service
 * stand-in, runs the service the SDK started, sends updates through the Play services stand-in
 * and runs the job they enqueue.
 */
public class Phone {
    public static final String KEY = "test-key";
    public static final double LAT = 52.52;
    public static final double LNG = 13.405;
    /** Where walkDriveWalk's last driving fix, and so the car, is. */
    public static final double PARKED_LAT = LAT + 0.0001 + 11 * 0.0009;

    final Application app = RuntimeEnvironment.getApplication();
    private ActivityLocationJobIntentService job;

    /**
     * Android runs each test's app as a new process; Robolectric keeps the classes loaded, so the
     * support library's singletons that hold the last test's app go here.
     */
    public static void newProcess() {
        // A null instance makes the next getInstance build one for the new app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so that enqueued work gets enqueuers built for this test's app.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /** The shipped settings, each extra line ("KEY=value") replacing one of them. */
    public static ParkingServiceStandIn parkingService(String... extraSettings) throws Exception {
        File settings = File.createTempFile("parking-service", ".properties");
        settings.deleteOnExit();
        String shipped = new String(Files.readAllBytes(Paths.get("../stubs/parking-service.properties")), StandardCharsets.UTF_8);
        Files.write(settings.toPath(), (shipped + "\n" + String.join("\n", extraSettings)).getBytes(StandardCharsets.UTF_8));
        ParkingServiceStandIn service = new ParkingServiceStandIn(0, KEY, settings.getPath());
        service.start();
        return service;
    }

    /** Idles the main looper until the condition holds, for work that other threads post there. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep each give about 10 s before timing out.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Runs the service that DravizoSDK started, once Play services asked for locations. */
    public StartInBackgroundService runStartedService() throws InterruptedException {
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // getNextStartedService consumes the intent, so a later call sees the next start or null.
        Intent started = shadowOf(app).getNextStartedService();
        StartInBackgroundService service = Robolectric.buildService(StartInBackgroundService.class, started).create().startCommand(0, 1).get();
        waitFor(() -> FusedLocationProviderClient.getRequestedLocationUpdates(app) != null);
        return service;
    }

    public void activity(int type) throws Exception {
        // A confidence of 90 keeps the activity above the 60 below which it is ignored.
        ActivityRecognitionClient.sendActivities(app, Collections.singletonList(new DetectedActivity(type, 90)));
        runEnqueuedJob();
    }

    public void fix(double lat, double lng, float speed) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(8f);
        // Each fix gets the wall-clock time, so the gaps between fixes are only as long as the
        // test takes.
        location.setTime(System.currentTimeMillis());
        FusedLocationProviderClient.sendLocations(app, Collections.singletonList(location));
        runEnqueuedJob();
    }

    /** Walks 3 fixes, drives 12 fixes of about 100 m each northwards, then walks off. */
    public void walkDriveWalk() throws Exception {
        activity(7);
        for (int i = 0; i < 3; i++) {
            fix(LAT + i * 0.00001, LNG, 1.2f);
        }
        activity(0);
        for (int i = 0; i < 12; i++) {
            fix(LAT + 0.0001 + i * 0.0009, LNG, 13f);
        }
        activity(7);
        activity(7);
        // This walking fix is 0.00002° past the parked point, so the car stays at the last driving
        // fix.
        fix(PARKED_LAT + 0.00002, LNG, 1.2f);
    }

    /** Delivers the update broadcast; the receiver enqueues the job, which is run here. */
    void runEnqueuedJob() {
        // Idling delivers the update broadcast to the receiver that enqueues the job.
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        assertNotNull("the receiver enqueued no job", jobScheduler.getPendingJob(1000));
        assertEquals(ActivityLocationJobIntentService.class.getName(), jobScheduler.getPendingJob(1000).getService().getClassName());
        // Cancelled so that the next call's assertion only sees a job enqueued by its own update.
        jobScheduler.cancelAll();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // One job instance is reused for every update sent through this Phone.
        if (job == null) {
            job = Robolectric.buildService(ActivityLocationJobIntentService.class).create().get();
        }
        // The last broadcast is the update just sent.
        job.onHandleWork(broadcasts.get(broadcasts.size() - 1));
        // Delivers whatever the job posted to the main looper, such as its local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
