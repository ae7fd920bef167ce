/*
 * Sets up parking-position detection for a host app and hands detected positions to a listener.
 * The constructor fetches remote configuration and copies the keys it recognises into default
 * SharedPreferences. Unless the server sends ENABLE_SDK FALSE, it then calls
 * startBackgroundService, which registers a local broadcast receiver, stores the SDK URL and key,
 * and starts tracking. Tracking requests activity-recognition updates and connects a Google API
 * client. Once that client is connected and a location permission is granted, it requests fused
 * location updates. Both kinds of update are delivered through PendingIntents to
 * LocationUpdatesBroadcastReceiver.
 */
package de.dravizo.android.sdk;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import de.dravizo.api.parkingarea.MapEntry;
import de.dravizo.api.requestsResponse.getConfig.GetConfigResponse;
import de.dravizo.api.sdk.SdkApi;
import de.dravizo.api.webservice.DravizoApi;

import java.sql.Timestamp;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The class is its own connection callback and failure listener for mLocationClient, so
 * onConnected is what starts location requests.
 */
public class DravizoSDK implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private String TAG = DravizoSDK.class.getSimpleName();

    /**
     * These are the default endpoints used by the two-argument constructor: the service-app URL
     * for the SDK config API and the service URL for the general API.
     */
    private static final String DRAVIZO_API_URL = "https://api.parking.example:8443/service/v1/";
    private static final String DRAVIZO_SDK_API_URL = "https://api.parking.example:8443/service-app/v1/";


    Context context;
    SharedPreferences sharedPreferences;
    /**
     * The editor is shared by the config subscriber and startBackgroundService, and
     * startParkPositionTracking replaces it; each write in this class is followed by a synchronous
     * commit.
     */
    SharedPreferences.Editor editor;
    BroadcastReceiver broadcastReceiver;
    /**
     * Stays null until setOnNewParkingPositionListener is called, and success broadcasts that
     * arrive before then are dropped.
     */
    OnNewParkingPositionListener onNewParkingPositionListener;
    DravizoApi dravizoApi;

    /**
     * The single key is used both for the SDK config API and for the general DravizoApi.
     */
    public DravizoSDK(Context context, String sdkApiKey){
        this(context, DRAVIZO_SDK_API_URL, DRAVIZO_API_URL , sdkApiKey);
    }

    public DravizoSDK(Context context, String sdkApiUrl, String apiUrl, String apiKey){
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
        // The API client is created synchronously, so getApi works at once, whatever happens to
        // the config request.
        dravizoApi = new DravizoApi(apiUrl, apiKey);

        SdkApi sdkApi = new SdkApi(sdkApiUrl, apiKey);
        // The config call runs on an IO thread and reports on the main thread, so the constructor
        // returns before tracking starts. startBackgroundService is reached later from onError or
        // onNext.
        sdkApi.getConfig(DeviceHelper.getConfigRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetConfigResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("SDKConfig", Log.getStackTraceString(e));
                        // A failed config fetch still starts tracking. It uses any values stored
                        // by an earlier fetch, or the Constants defaults.
                        startBackgroundService(sdkApiUrl, apiKey);
                    }

                    @Override
                    public void onNext(GetConfigResponse getConfigResponse) {
                        Log.d("SDKConfig", "success");
                        // Tracking stays enabled unless an ENABLE_SDK entry's first value is
                        // exactly FALSE. Any other value, or a missing key, leaves it on.
                        boolean enableSdk = true;
                        // Only the first value of each entry's list is read, and keys not listed
                        // below are ignored. An empty list makes get(0) throw, and a non-numeric
                        // value makes valueOf throw a NumberFormatException.
                        for (MapEntry.Entry<String, List<String>> entry : getConfigResponse.getOutputMap().getEntryList()){
                            Log.d("SDKConfig", entry.getKey() + " : " + entry.getValue());

                            switch (entry.getKey()){
                                case "ENABLE_SDK":
                                    if (entry.getValue().get(0).equals("FALSE")){
                                        enableSdk = false;
                                    }
                                    break;
                                case "REQUEST_INTERVAL":
                                    // checkAndRequestLocation reads this back as the location
                                    // request interval.
                                    editor.putLong("dravizo_gps_detection_rate_extra_gps_rate_ms", Long.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "ACTIVITY_DETECTION_INTERVAL":
                                    // requestActivityUpdatesButtonHandler reads this back as the
                                    // activity-detection interval.
                                    editor.putLong("dravizo_activity_detection_rate", Long.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "LOCATION_PRIORITY":
                                    // checkAndRequestLocation reads this back as the
                                    // LocationRequest priority code.
                                    editor.putInt("dravizo_gps_detection_rate_extra_gps_priority", Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "MIN_ACCURACY_LEAVING_EVENT":
                                    // This key and the ones after it are stored for other
                                    // components; no code in this class reads them.
                                    editor.putInt("dravizo_min_accuracy_leaving_event", Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "MIN_ACCURACY_SUCCESS_EVENT":
                                    editor.putInt("dravizo_min_accurarcy_success_event", Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "MAX_STILL_DRIVING_MS":
                                    editor.putLong("dravizo_max_still_driving_ms", Long.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "DRIVING_SPEED_THRESHOLD_MODE_M_PER_S":
                                    editor.putFloat("dravizo_driving_speed_threshold_mode_m_per_s", Float.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "DRIVING_SPEED_THRESHOLD_TRIP_M_PER_S":
                                    editor.putFloat("dravizo_driving_speed_threshold_trip_m_per_s", Float.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "TRACKING_MAX_LIST_SIZE_WALKING":
                                    editor.putInt("dravizo_tracking_max_list_size_walking", Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case "TRACKING_MAX_LIST_SIZE":
                                    editor.putInt("dravizo_tracking_max_list_size", Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;

                            }

                        }

                        if (enableSdk) {
                            Log.d("SDKConfig", "start background service");
                            startBackgroundService(sdkApiUrl, apiKey);
                        }else{
                            Log.d("SDKConfig", "background service disabled");
                        }
                    }
                });
    }

    /**
     * Registers the receiver before tracking begins, so success broadcasts raised by tracking can
     * be caught. Each call creates and registers a new receiver and replaces the field reference.
     */
    private void startBackgroundService(String sdkApiUrl, String apiKey) {

        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only one action is handled, matching the single action in the filter registered
                // below.
                switch (intent.getAction()){
                    case "dravizo_success_intent":
                        if (onNewParkingPositionListener != null) {
                            ParkingPosition parkingPosition = new ParkingPosition();
                            parkingPosition.setPosition(
                                    new Point(
                                            new CoordinateArraySequence(
                                                    new Coordinate[]{
                                                            new Coordinate(intent.getDoubleExtra("extra_longitude", 0), intent.getDoubleExtra("extra_latitude", 0))
                                                    }
                                            ), new GeometryFactory()
                                    )
                            );
                            // A missing timestamp extra gives epoch 0, and a missing accuracy
                            // extra gives -1.
                            parkingPosition.setTimestamp(new Timestamp(intent.getLongExtra("extra_timestamp", 0)));
                            parkingPosition.setAccuracy(intent.getFloatExtra("extra_accurancy", -1));
                            onNewParkingPositionListener.onNewParkingPosition(parkingPosition);

                        }
                        break;
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app process.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("dravizo_success_intent"));

        editor.putString("dravizo_sdk_url", sdkApiUrl);
        editor.putString("dravizo_sdk_key", apiKey);
        // commit writes synchronously, so the URL and key are stored before tracking starts.
        editor.commit();
        startParkPositionTracking();

    }

    /**
     * Replays the stored last success at once, so a listener set after a detection still receives
     * it. Passing null clears the listener and skips the replay.
     */
    public void setOnNewParkingPositionListener(OnNewParkingPositionListener onNewParkingPositionListener){
        this.onNewParkingPositionListener = onNewParkingPositionListener;

        //Return current parking position
        Float successLat = sharedPreferences.getFloat("dravizo_success_intent_extra_latitude", -1);
        Float successLng = sharedPreferences.getFloat("dravizo_success_intent_extra_longitude", -1);
        Float accuracy = sharedPreferences.getFloat("dravizo_success_intent_extra_accurancy", -1);
        Long successTime = sharedPreferences.getLong("dravizo_success_intent_extra_timestamp", -1);
        // Only the timestamp decides whether a stored position exists, and its default of -1 means
        // none was saved.
        if (successTime > -1 && onNewParkingPositionListener != null) {
            ParkingPosition parkingPosition = new ParkingPosition();
            parkingPosition.setPosition(
                    new Point(
                            new CoordinateArraySequence(
                                    new Coordinate[]{
                                            new Coordinate(successLng, successLat)
                                    }
                            ), new GeometryFactory()
                    )
            );
            parkingPosition.setTimestamp(new Timestamp(successTime));
            parkingPosition.setAccuracy(accuracy);
            onNewParkingPositionListener.onNewParkingPosition(parkingPosition);

        }

    }

    /**
     * Returns null unless latitude, longitude and timestamp all differ from -1, so a stored
     * coordinate of exactly -1.0 also counts as absent. Unlike the listener replay, this does not
     * set accuracy.
     */
    public ParkingPosition getLastKnownParkingPosition(){
        if (sharedPreferences.getFloat("dravizo_success_intent_extra_latitude", -1) != -1 && sharedPreferences.getFloat("dravizo_success_intent_extra_longitude", -1) != -1 && sharedPreferences.getLong("dravizo_success_intent_extra_timestamp", -1) != -1){
            ParkingPosition parkingPosition = new ParkingPosition();
            parkingPosition.setPosition(
                    new Point(
                            new CoordinateArraySequence(
                                    new Coordinate[]{
                                            new Coordinate(sharedPreferences.getFloat("dravizo_success_intent_extra_longitude", -1), sharedPreferences.getFloat("dravizo_success_intent_extra_latitude", -1))
                                    }
                            ), new GeometryFactory()
                    )
            );
            parkingPosition.setTimestamp(new Timestamp(sharedPreferences.getLong("dravizo_success_intent_extra_timestamp", 0)));
            return parkingPosition;
        }
        return null;
    }

    /**
     * Returns the same instance built in the constructor.
     */
    public DravizoApi getApi(){
        return dravizoApi;
    }




    /*
        Tracking code
     */

    private PendingIntent mPendingIntent;
    private ActivityRecognitionClient mActivityRecognitionClient;
    boolean isConnected = false;
    GoogleApiClient mLocationClient;
    LocationRequest mLocationRequest = new LocationRequest();

    /**
     * Reloads preferences and gets a fresh editor, then starts activity updates before connecting
     * the location client. Location updates only begin later, in onConnected.
     */
    private void startParkPositionTracking() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();

        mActivityRecognitionClient = new ActivityRecognitionClient(context);
        // Activity updates use the PROCESS_ACTIVITY_UPDATES action and location updates use
        // PROCESS_UPDATES, so the receiver can tell them apart by action.
        mPendingIntent = getPendingIntent("de.dravizo.android.sdk.action.PROCESS_ACTIVITY_UPDATES");

        requestActivityUpdatesButtonHandler();
        mLocationClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect returns at once; onConnected or onConnectionFailed is called later.
        mLocationClient.connect();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        isConnected = true;
        Log.d(TAG, "Connected to Google API");
        checkAndRequestLocation();
    }

    /**
     * When neither location permission is granted, this schedules itself again after 1000 ms on a
     * new Timer, whose thread ends after that one run, and keeps doing so until one is granted.
     * The defaults are a 5000 ms interval and PRIORITY_NO_POWER.
     */
    private void checkAndRequestLocation() {
        Log.d(TAG, "checkAndRequestLocation");

        // Retry every second until a location permission has been granted.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            final Timer myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    myTimer.cancel();
                    checkAndRequestLocation();
                }
            }, 1000);
        }else {
            setRequestInterval(sharedPreferences.getLong("dravizo_gps_detection_rate_extra_gps_rate_ms", Constants.GPS_DETECTION_INTERVAL_IN_MILLISECONDS), sharedPreferences.getInt("dravizo_gps_detection_rate_extra_gps_priority", LocationRequest.PRIORITY_NO_POWER));
        }

    }

    /**
     * Change the location update rate.
     *
     * @param requestInterval     the requestInterval to set in ms, also used for 'fastest interval' internally
     * @param locationPriority the type of location priority, example LocationRequest.PRIORITY_HIGH_ACCURACY
     */
    public void setRequestInterval(final long requestInterval, final int locationPriority) {
        Log.d(TAG, "requestInterval: " + requestInterval + " locationPriority: " + locationPriority);

        // Each call builds a new request. The maximum wait is twice the interval; for example,
        // 5000 ms allows batched delivery up to 10000 ms.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(requestInterval);
        mLocationRequest.setFastestInterval(requestInterval);
        mLocationRequest.setPriority(locationPriority);
        mLocationRequest.setMaxWaitTime(requestInterval * 2);

        // Removing with an equal PendingIntent (same receiver, action and request code 0) cancels
        // earlier location updates, so repeated calls do not stack registrations.
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(getPendingIntent("de.dravizo.android.sdk.action.PROCESS_UPDATES"));

        // GPS location data source requires fine location permission; coarse alone gives
        // approximate fixes.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "requestLocationUpdates");
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(mLocationRequest, getPendingIntent("de.dravizo.android.sdk.action.PROCESS_UPDATES"));
        }
    }

    /**
     * Gets a PendingIntent to be sent for each activity detection or location update.
     */
    private PendingIntent getPendingIntent(String action) {
        // Both actions use request code 0 with FLAG_UPDATE_CURRENT. Different actions therefore
        // give distinct PendingIntents, while repeated calls with the same action give the same
        // one.
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; no reconnect is attempted here.
        Log.d(TAG, "Connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Failed to connect to Google API");
    }

    /**
     * May only be called after startParkPositionTracking has set mActivityRecognitionClient and
     * mPendingIntent.
     */
    public void requestActivityUpdatesButtonHandler() {
        Log.d(TAG, "ActivityUpdates, rate: "+sharedPreferences.getLong("dravizo_activity_detection_rate", Constants.ACTIVITY_DETECTION_INTERVAL_IN_MILLISECONDS));
        // Uses the interval stored from ACTIVITY_DETECTION_INTERVAL if present, otherwise the
        // Constants default.
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(
                sharedPreferences.getLong("dravizo_activity_detection_rate", Constants.ACTIVITY_DETECTION_INTERVAL_IN_MILLISECONDS),
                mPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {

            }
        });
        // A failure is only logged; location tracking goes ahead without activity updates.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "ActivityUpdates failed", e);
            }
        });

    }

}
