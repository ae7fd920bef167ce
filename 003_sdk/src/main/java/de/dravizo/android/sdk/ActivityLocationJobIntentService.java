/*
 * Turns location and activity-recognition intents, queued through enqueueWork, into stored values
 * and local broadcasts. onHandleWork runs on the JobIntentService worker thread and picks a branch
 * by the intent action. Each location fix is written to the default SharedPreferences and then
 * broadcast synchronously. Each detected activity with confidence 60 or more is written the same
 * way and then broadcast asynchronously. A DrivingAnalysis is built in onCreate and released in
 * onDestroy, so its lifetime matches one service instance.
 */
package de.dravizo.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.List;

public class ActivityLocationJobIntentService extends JobIntentService {
    protected static final String TAG =
            ActivityLocationJobIntentService.class.getSimpleName();
    /**
     * JobIntentService expects every enqueue for this class to use the same job id, and the id
     * must not clash with other job ids in the host app.
     */
    private static final int JOB_ID = 1000;

    SharedPreferences sharedPreferences;
    /**
     * One editor is shared by both senders; each commits right after its puts, so the stored
     * values are on disk before the broadcast goes out.
     */
    SharedPreferences.Editor editor;
    DrivingAnalysis drivingAnalysis;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ActivityLocationJobIntentService.class, JOB_ID, work);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = sharedPreferences.edit();

        // JobIntentService can be destroyed once its queue drains and created again for later
        // work, so a new DrivingAnalysis is built for each service instance.
        this.drivingAnalysis = new DrivingAnalysis(getApplicationContext());

        Log.i(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Counterpart of the construction in onCreate.
        drivingAnalysis.onDestroy();

        Log.i(TAG, "onDestroy");
    }

    /**
     * Handles incoming intents.
     *
     * @param intent location or activity update forwarded by LocationUpdatesBroadcastReceiver.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {


        if (intent!=null) {
            final String action = intent.getAction();



            if (LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult yields null when the intent carries no location result, which the
                // null check below handles.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    // the locations

                    List<Location> locations = result.getLocations();


                    // A batched delivery can hold several fixes; they are stored and broadcast in
                    // list order, so the preferences end up holding the last fix of the batch.
                    for (Location location:locations) {
                        Log.i(TAG, "location " + locations + " accuracy: " + location.getAccuracy());

                        sendNewLocation(location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getTime(), location.getBearing(), location.getAltitude(), location.getAccuracy());
                    }
                }
            }


            if (LocationUpdatesBroadcastReceiver.ACTION_PROCESS_ACTIVITY_UPDATES.equals(action)) {

                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);


                // Get the list of the probable activities associated with the current state of the device. Each activity is associated with a confidence level, which is an int between 0 and 100.
                ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

                // With confidences 75, 62 and 40, the first two are stored and broadcast in turn
                // and 40 is skipped; the preferences keep whichever qualifying activity comes
                // later in the list.
                for (DetectedActivity activity : detectedActivities) {
                    // skip activities with a confidence below 60
                    if (activity.getConfidence() < 60)
                        continue;
                    Log.i(TAG, "Detected activity: " + activity.getType() + ", " + activity.getConfidence());
                    broadcastActivity(activity);
                }

            }


        }
    }


    /**
     * Preference keys are BROADCAST_DETECTED_ACTIVITY plus "_" plus the extra name. sendBroadcast
     * returns at once, and receivers run later on the main thread.
     */
    private void broadcastActivity(DetectedActivity activity) {

        this.editor.putInt("dravizo_activity_intent_extra_activity_type", activity.getType());
        this.editor.putInt("dravizo_activity_intent_extra_activity_confidence", activity.getConfidence());
        this.editor.commit();


        Intent intent = new Intent(Constants.BROADCAST_DETECTED_ACTIVITY);
        intent.putExtra(Constants.EXTRA_ACTIVITY_TYPE, activity.getType());
        intent.putExtra(Constants.EXTRA_ACTIVITY_CONFIDENCE, activity.getConfidence());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Preference keys follow the pattern BROADCAST_DETECTED_LOCATION plus "_" plus the extra name,
     * e.g. "dravizo_location_intent_extra_speed".
     */
    private void sendNewLocation(Double lat, Double lng, Float speed, Long time, Float bearing, Double altitude, Float accurancy) {
        // SharedPreferences has no double type, so latitude, longitude and altitude are stored at
        // float precision; the broadcast below carries the full doubles.
        this.editor.putFloat("dravizo_location_intent_extra_latitude", (float) (double) lat);
        this.editor.putFloat("dravizo_location_intent_extra_longitude", (float) (double) lng);
        this.editor.putFloat("dravizo_location_intent_extra_speed", speed);
        this.editor.putLong("dravizo_location_intent_extra_timestamp", time);
        this.editor.putFloat("dravizo_location_intent_extra_bearing", bearing);
        this.editor.putFloat("dravizo_location_intent_extra_altitude",(float) (double) altitude);
        this.editor.putFloat("dravizo_location_intent_extra_accurancy", accurancy);
        this.editor.commit();

        Intent intent = new Intent(Constants.BROADCAST_DETECTED_LOCATION);
        intent.putExtra(Constants.EXTRA_LATITUDE, lat);
        intent.putExtra(Constants.EXTRA_LONGITUDE, lng);
        intent.putExtra(Constants.EXTRA_SPEED, speed);
        intent.putExtra(Constants.EXTRA_TIMESTAMP, time);
        intent.putExtra(Constants.EXTRA_BEARING, bearing);
        intent.putExtra(Constants.EXTRA_ALTITUDE, altitude);
        intent.putExtra(Constants.EXTRA_ACCURANCY, accurancy);
        // sendBroadcastSync dispatches to every matching receiver on the calling worker thread
        // before it returns, so those receivers run off the main thread.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }



}
