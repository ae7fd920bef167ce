/*
 * Runs in the background to request activity-recognition updates when it is created and fused
 * location updates after each start command, with both delivered by broadcast to
 * LocationUpdatesBroadcastReceiver under different actions. Control flows from onStartCommand
 * through the client connection to onConnected, then checkAndRequestLocation, and finally
 * setRequestInterval, which reads the rates and priority from default shared preferences.
 * isConnected is shared between the connection callbacks, onDestroy and the Timer thread, and it
 * gates the permission retry loop. Bound callers reach this instance through LocalBinder and can
 * call setRequestInterval directly to apply new settings.
 */
package de.dravizo.android.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Timer;
import java.util.TimerTask;

public class StartInBackgroundService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = StartInBackgroundService.class.getSimpleName();

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Volatile because it is written by the connection callbacks and onDestroy but read on a Timer
     * thread in the retry loop.
     */
    volatile boolean isConnected = false;
    GoogleApiClient mLocationClient;
    @SuppressLint("RestrictedApi")
    LocationRequest mLocationRequest = new LocationRequest();

    IBinder mBinder = new LocalBinder();

    private PendingIntent mPendingIntent;
    private ActivityRecognitionClient mActivityRecognitionClient;

    private Intent mIntentService;

    public StartInBackgroundService() {
    }

    /**
     * Returns the live service object, which only works for callers in the same process.
     */
    public class LocalBinder extends Binder {
        public StartInBackgroundService getServerInstance() {
            return StartInBackgroundService.this;
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate " + this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        mActivityRecognitionClient = new ActivityRecognitionClient(this);

        mIntentService = new Intent(this, ActivityLocationJobIntentService.class);
        // Must be built before requestActivityUpdatesButtonHandler runs, because that method
        // passes this PendingIntent and the recognition client created above.
        mPendingIntent = getPendingIntent("de.dravizo.android.sdk.action.PROCESS_ACTIVITY_UPDATES");

        requestActivityUpdatesButtonHandler();

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A new client is built and connected on every start command, so each start runs
        // onConnected and reapplies the stored location settings; the earlier one is disconnected.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        mLocationClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();


        mLocationClient.connect();

        // The system may restart the service after killing it and call this again, possibly with a
        // null intent; the intent is not read, so the connect sequence simply repeats.
        return START_STICKY;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        isConnected = true;
        Log.d(TAG, "Connected to Google API");

        checkAndRequestLocation();
    }


    private void checkAndRequestLocation() {
        Log.d(TAG, "checkAndRequestLocation");


        // Updates are requested only when at least one of fine or coarse location is granted;
        // otherwise the check repeats every second on a new Timer until permission appears or the
        // service is destroyed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No location permission yet: check again in a second
            final Timer myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each Timer runs one check; cancelling it ends its thread.
                    myTimer.cancel();
                    // Once onDestroy has cleared the flag, the pending check stops here and the
                    // retry chain ends.
                    if (isConnected) {
                        checkAndRequestLocation();
                    }
                }
            }, 1000);

        } else {

            // With no stored preference the interval is 5000 ms and the priority is PRIORITY_NO_POWER.
            setRequestInterval(
                    sharedPreferences.getLong("dravizo_gps_detection_rate_extra_gps_rate_ms", Constants.GPS_DETECTION_INTERVAL_IN_MILLISECONDS),
                    sharedPreferences.getInt("dravizo_gps_detection_rate_extra_gps_priority", LocationRequest.PRIORITY_NO_POWER));

        }

    }


    @SuppressLint("RestrictedApi")
    public void setRequestInterval(long requestInterval, int locationPriority) {
        Log.d(TAG, "requestInterval: " + requestInterval + " locationPriority: " + locationPriority);

        // For example, a 5000 ms interval sets both interval and fastest interval to 5000 ms and
        // the maximum wait to 10000 ms, so fixes may be batched and arrive up to 10 seconds late.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(requestInterval);
        mLocationRequest.setFastestInterval(requestInterval);
        mLocationRequest.setPriority(locationPriority);
        mLocationRequest.setMaxWaitTime(requestInterval * 2);

        // Removes the earlier registration first so only one request, with the current settings,
        // stays active; the new PendingIntent matches the old one because the action and receiver
        // are the same.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(getPendingIntent("de.dravizo.android.sdk.action.PROCESS_UPDATES"));

        // Either location permission leads to a request here; with coarse alone the fixes are
        // approximate.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "requestLocationUpdates");
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, getPendingIntent("de.dravizo.android.sdk.action.PROCESS_UPDATES"));
        }
    }

    /**
     * Both actions use request code 0, but their intents differ by action, so they yield distinct
     * PendingIntents; FLAG_UPDATE_CURRENT reuses an existing one for the same action instead of
     * creating a duplicate.
     */
    private PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only logged: isConnected stays true and nothing is re-requested here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Connection suspended");
    }

    /**
     * Only logged with no retry, so location updates wait for the next start command to build and
     * connect a new client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Failed to connect to Google API");
    }


    public void requestActivityUpdatesButtonHandler() {

        Log.d(TAG, "ActivityUpdates, rate: " + sharedPreferences.getLong("dravizo_activity_detection_rate", Constants.ACTIVITY_DETECTION_INTERVAL_IN_MILLISECONDS));

        // The rate comes from the same preference read in the log line above, falling back to the
        // Constants default; results go to the broadcast built in onCreate with the
        // PROCESS_ACTIVITY_UPDATES action.
        Task<Void> task =
                mActivityRecognitionClient.requestActivityUpdates(
                        sharedPreferences.getLong("dravizo_activity_detection_rate", Constants.ACTIVITY_DETECTION_INTERVAL_IN_MILLISECONDS),
                        mPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });

        // A failure is only logged; activity updates are not requested again until the service is
        // created again.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "ActivityUpdates failed", e);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy " + this);

        // Cleared before disconnecting so any timer retry that is already scheduled ends without
        // requesting updates.
        isConnected = false;
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
    }

}
