/*
 * Tests DrivingAnalysis in two ways. One is end to end through the SDK, the started service and
 * Phone's simulated walk, drive and walk, checking the leaving event, the parking position, the
 * stored state and the uploads. The others call DrivingAnalysis directly: its track and state are
 * rebuilt by a new instance, isValidSuccessEvent is checked on synthetic tracks, and distFrom is
 * checked against known great-circle distances. Direct tests send activities and locations with
 * sendBroadcastSync, so each update is handled before the next line runs.
 */
package de.dravizo.android.sdk;

import static de.dravizo.android.sdk.Phone.KEY;
import static de.dravizo.android.sdk.Phone.LAT;
import static de.dravizo.android.sdk.Phone.LNG;
import static de.dravizo.android.sdk.Phone.PARKED_LAT;
import static de.dravizo.android.sdk.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import de.dravizo.api.sdk.route.RoutePoint;
import de.dravizo.stubs.ParkingServiceStandIn;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrivingAnalysisTest {
    /**
     * Points built here use x for longitude and y for latitude, as the SDK's Point values do.
     */
    private static final GeometryFactory GEOMETRY = new GeometryFactory();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void newProcess() {
        Phone.newProcess();
    }

    @Test
    public void walkDriveWalkSendsLeavingAndSuccessEventsAndUploadsTheRoute() throws Exception {
        // The finally block stops this server even when an assertion fails.
        ParkingServiceStandIn server = Phone.parkingService();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            DravizoSDK sdk = new DravizoSDK(app, server.getUrl(), server.getUrl(), KEY);
            List<ParkingPosition> positions = new ArrayList<>();
            sdk.setOnNewParkingPositionListener(positions::add);
            List<Intent> leaving = new ArrayList<>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    leaving.add(intent);
                }
            }, new IntentFilter(Constants.BROADCAST_LEAVING_EVENT));
            Phone phone = new Phone();
            // Waits for the started intent, runs the service and waits until it has requested
            // locations, so walkDriveWalk's fixes have a receiver.
            phone.runStartedService();

            phone.walkDriveWalk();

            // the car was left at the last walking fix before the first driving one
            assertEquals((float) (LAT + 0.00002), prefs.getFloat("dravizo_leaving_intent_extra_latitude", 0), 0f);
            assertEquals(1, leaving.size());
            // The broadcast carries the double value, so a 1e-9 tolerance suffices.
            assertEquals(LAT + 0.00002, leaving.get(0).getDoubleExtra(Constants.EXTRA_LATITUDE, 0), 1e-9);
            assertEquals(1, positions.size());
            // PARKED_LAT is LAT + 0.0001 + 11 × 0.0009, the last driving fix, not the walking-off
            // fix 0.00002 further north.
            assertEquals(PARKED_LAT, positions.get(0).getPosition().getY(), 1e-9);
            assertEquals(LNG, positions.get(0).getPosition().getX(), 1e-9);
            // The 8 m accuracy is the one Phone.fix sets on every fix.
            assertEquals(8f, positions.get(0).getAccuracy(), 0f);
            assertEquals((float) PARKED_LAT, prefs.getFloat("dravizo_success_intent_extra_latitude", 0), 0f);
            assertEquals("WALKING", prefs.getString("dravizo_current_state_intent_extra_state", null));
            // Both uploads finish asynchronously; the test waits until there is one of each.
            waitFor(() -> server.getLiveParkEvents().size() == 1 && server.getRoutes().size() == 1);
            // The stored event writes longitude before latitude.
            assertTrue(server.getLiveParkEvents().get(0).contains("[" + LNG + "," + (LAT + 0.00002) + "]"));
            assertTrue(server.getRoutes().get(0).contains("TRACK_ARRIVAL_LOCATION_WALKING"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void stateAndTrackSurviveANewDrivingAnalysis() {
        DrivingAnalysis analysis = new DrivingAnalysis(app);
        activity(7);
        Intent location = new Intent(Constants.BROADCAST_DETECTED_LOCATION);
        location.putExtra(Constants.EXTRA_LATITUDE, LAT);
        location.putExtra(Constants.EXTRA_LONGITUDE, LNG);
        location.putExtra(Constants.EXTRA_ACCURANCY, 8f);
        // sendBroadcastSync runs the analysis's receiver before returning, so the fix is recorded
        // under the walking state.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(location);
        activity(3);
        // The new instance below must see what this one recorded, which is what the test checks.
        analysis.onDestroy();

        DrivingAnalysis restored = new DrivingAnalysis(app);
        // One entry is the walking fix; the other is a point-less entry for the STILL activity.
        assertEquals(2, restored.gpsTrack.size());
        assertEquals(LAT, restored.gpsTrack.get(0).getPoint().getY(), 0);
        assertEquals(8f, restored.gpsTrack.get(0).getAccuracy(), 0f);
        assertEquals("WALKING", restored.gpsTrack.get(0).getState());
        assertNull(restored.gpsTrack.get(1).getPoint());
        assertEquals("STILL", restored.gpsTrack.get(1).getState());
        // from STILL a vehicle only starts the validation; from an unknown state it would be driving
        activity(0);
        assertEquals("DRIVING_VALIDATION", prefs.getString("dravizo_current_state_intent_extra_state", null));
    }

    @Test
    public void successEventNeedsTenGoodPointsOver500MetresArrivedWithoutALongLastGap() {
        DrivingAnalysis analysis = new DrivingAnalysis(app);

        // 12 points with steps of 0.001° latitude make 11 steps of about 111 m, about 1223 m in
        // all, ending in an arrival state.
        assertTrue(analysis.isValidSuccessEvent(track(12, 0.001, "TRACK_ARRIVAL_LOCATION_WALKING", 1000)));
        assertTrue(analysis.isValidSuccessEvent(track(12, 0.001, "TRACK_ARRIVAL_LOCATION_STILL", 1000)));
        assertFalse("too few points", analysis.isValidSuccessEvent(track(9, 0.001, "TRACK_ARRIVAL_LOCATION_WALKING", 1000)));
        List<RoutePoint> inaccurate = track(12, 0.001, "TRACK_ARRIVAL_LOCATION_WALKING", 1000);
        for (int i = 0; i < 3; i++) {
            // Accuracy 100 on three of twelve points leaves nine accurate ones, one short of ten.
            inaccurate.get(i).setAccuracy(100f);
        }
        assertFalse("too few accurate points", analysis.isValidSuccessEvent(inaccurate));
        // 11 steps of 0.00004° are about 4.4 m each, about 49 m in all.
        assertFalse("too short", analysis.isValidSuccessEvent(track(12, 0.00004, "TRACK_ARRIVAL_LOCATION_WALKING", 1000)));
        // 400 m north, then the last step 111 m back: only the whole path, last step included, is 500 m
        List<RoutePoint> turningBack = track(11, 0.0004, "TRACK_ARRIVAL_LOCATION_WALKING", 1000);
        turningBack.get(10).setPoint(point(LAT + 0.0026, LNG));
        // The path is about 444 + 111 = 555 m, while the straight line from the first point,
        // 0.0026°, is only about 289 m.
        assertTrue("500 m along the path", analysis.isValidSuccessEvent(turningBack));
        // DRIVING as the last state is not an arrival state.
        assertFalse("not arrived", analysis.isValidSuccessEvent(track(12, 0.001, "DRIVING", 1000)));
        // 600001 ms is one millisecond over ten minutes.
        assertFalse("last gap over 10 minutes", analysis.isValidSuccessEvent(track(12, 0.001, "TRACK_ARRIVAL_LOCATION_WALKING", 10 * 60 * 1000 + 1)));
    }

    @Test
    public void distFromGivesMetresOnTheGreatCircle() {
        // One degree of latitude on a 6371 km sphere is 2π × 6371000 / 360 ≈ 111195 m.
        assertEquals(111195, DrivingAnalysis.distFrom(point(0, 13), point(1, 13)), 1);
        assertEquals(0, DrivingAnalysis.distFrom(point(LAT, LNG), point(LAT, LNG)), 0);
        // At 60° a degree of longitude shrinks by cos 60° = 0.5, to about 55597 m; the 50 m
        // tolerance covers the gap between the great circle and the parallel.
        assertEquals(111195 * Math.cos(Math.toRadians(60)), DrivingAnalysis.distFrom(point(60, 10), point(60, 11)), 50);
    }

    /**
     * Sends only the type, with no confidence extra, straight to the local receivers rather than
     * through the job.
     */
    private void activity(int type) {
        Intent intent = new Intent(Constants.BROADCAST_DETECTED_ACTIVITY);
        intent.putExtra(Constants.EXTRA_ACTIVITY_TYPE, type);
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
    }

    /** Points stepping north, driving then in the last state, the last one lastGapMs after the one before. */
    private static List<RoutePoint> track(int size, double stepLat, String lastState, long lastGapMs) {
        // Point i gets time 1000000 + i × 1000 ms; the last point is shifted by lastGapMs − 1000,
        // so the last gap is exactly lastGapMs (with 1000, every gap is 1 s).
        List<RoutePoint> track = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            long time = 1000000L + i * 1000L + (i == size - 1 ? lastGapMs - 1000 : 0);
            track.add(new RoutePoint(-1L, new Timestamp(time), point(LAT + i * stepLat, LNG), 10f, 8f, i == size - 1 ? lastState : "DRIVING", 0f, 0f));
        }
        return track;
    }

    private static Point point(double lat, double lng) {
        // Coordinate takes x first, so longitude comes before latitude.
        return GEOMETRY.createPoint(new Coordinate(lng, lat));
    }
}
