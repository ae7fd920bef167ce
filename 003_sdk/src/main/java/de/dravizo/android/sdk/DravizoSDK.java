/*
 * Public entry point of the SDK. The constructor sets up the web API client and asks the server
 * for configuration on an io thread, then handles the reply on the main thread. Each config value
 * is written to the default SharedPreferences. Unless the server answers ENABLE_SDK "FALSE",
 * startBackgroundService then registers a local receiver for parking success broadcasts and starts
 * the background service. Callers pass in a listener to hear about new parking positions. They can
 * also read the last one stored under the success-event preference keys.
 */
package de.dravizo.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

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

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DravizoSDK {
    private String TAG = DravizoSDK.class.getSimpleName();

    // final endpoints
    private static final String DRAVIZO_API_URL = "https://api.parking-service.example:8443/service/v1/";
    private static final String DRAVIZO_SDK_API_URL = "https://api.parking-service.example:8443/service-app/v1/";

    /**
     * The context is kept for the object's lifetime and used for startService and
     * LocalBroadcastManager. The preferences and editor are shared with the config callback and
     * startBackgroundService.
     */
    Context context;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    BroadcastReceiver broadcastReceiver;

    /**
     * Read when each broadcast arrives, so a listener set after startup still receives later
     * events.
     */
    OnNewParkingPositionListener onNewParkingPositionListener;

    /**
     * Created once in the constructor and handed out by getApi.
     */
    DravizoApi dravizoApi;


    /**
     * DravizoSDK
     *
     * @param context Context
     * @param sdkApiKey String
     */

    public DravizoSDK(Context context, String sdkApiKey) {
        // Uses the built-in endpoints for both services.
        this(context, DRAVIZO_SDK_API_URL, DRAVIZO_API_URL, sdkApiKey);
    }

    /***
     * DravizoSDK
     *
     * @param context Context
     * @param sdkApiUrl
     * @param apiUrl
     * @param apiKey
     */
    public DravizoSDK(Context context, String sdkApiUrl, String apiUrl, String apiKey) {

        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();

        // initialize the DravizoApi Web Service
        dravizoApi = new DravizoApi(apiUrl, apiKey);


        // Used only for the config fetch below.
        SdkApi sdkApi = new SdkApi(sdkApiUrl, apiKey);

        // The fetch runs asynchronously, so the constructor returns before any config arrives, and
        // the background service starts later from a callback.
        sdkApi.getConfig(DeviceHelper.getConfigRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GetConfigResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // If the config fetch fails, the service still starts, using whatever
                        // values are already in preferences.
                        Log.e("SDKConfig", Log.getStackTraceString(e));
                        startBackgroundService(sdkApiUrl, apiKey);

                    }


                    @Override
                    public void onNext(GetConfigResponse getConfigResponse) {
                        Log.d("SDKConfig", "success");

                        // The SDK stays enabled unless an ENABLE_SDK entry says otherwise.
                        Boolean enableSdk = true;

                        // Each value is a list, and only its first element is read; a value that
                        // does not parse, or an empty list, throws here after earlier entries were
                        // already committed.
                        for (MapEntry.Entry<String, List<String>> entry : getConfigResponse.getOutputMap().getEntryList()) {
                            Log.d("SDKConfig", entry.getKey() + " : " + entry.getValue());

                            // Keys match case-sensitively, and keys not listed here are ignored.
                            switch (entry.getKey()) {
                                case ("REQUEST_INTERVAL"):
                                    // Stored under BROADCAST_GPS_DETECTION_RATE plus "_" plus the
                                    // extra name, as described in Constants.
                                    editor.putLong(Constants.BROADCAST_GPS_DETECTION_RATE + "_" + Constants.EXTRA_GPS_RATE_MS, Long.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("LOCATION_PRIORITY"):
                                    editor.putInt(Constants.BROADCAST_GPS_DETECTION_RATE + "_" + Constants.EXTRA_GPS_PRIORITY, Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("ACTIVITY_DETECTION_INTERVAL"):
                                    editor.putLong(Constants.BROADCAST_ACTIVITY_DETECTION_RATE, Long.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("MIN_ACCURACY_LEAVING_EVENT"):
                                    editor.putInt(Constants.BROADCAST_MIN_ACCURACY_LEAVING_EVENT, Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("MIN_ACCURACY_SUCCESS_EVENT"):
                                    editor.putInt(Constants.BROADCAST_MIN_ACCURACY_SUCCESS_EVENT, Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("MAX_STILL_DRIVING_MS"):
                                    editor.putLong(Constants.BROADCAST_MAX_STILL_DRIVING_MS, Long.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("DRIVING_SPEED_THRESHOLD_MODE_M_PER_S"):
                                    editor.putFloat(Constants.BROADCAST_DRIVING_SPEED_THRESHOLD_MODE_M_PER_S, Float.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("DRIVING_SPEED_THRESHOLD_TRIP_M_PER_S"):
                                    editor.putFloat(Constants.BROADCAST_DRIVING_SPEED_THRESHOLD_TRIP_M_PER_S, Float.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("TRACKING_MAX_LIST_SIZE_WALKING"):
                                    editor.putInt(Constants.BROADCAST_TRACKING_MAX_LIST_SIZE_WALKING, Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("TRACKING_MAX_LIST_SIZE"):
                                    editor.putInt(Constants.BROADCAST_TRACKING_MAX_LIST_SIZE, Integer.valueOf(entry.getValue().get(0)));
                                    editor.commit();
                                    break;
                                case ("ENABLE_SDK"):
                                    // Only the exact text "FALSE" disables the SDK; "false" or "0"
                                    // leave it enabled. The other entries are still stored either
                                    // way.
                                    if(entry.getValue().get(0).equals("FALSE")) {
                                        enableSdk = false;
                                    }
                                    break;
                            }

                        }
                        // The service is started at most once per constructor, from either this
                        // branch or onError.
                        if(enableSdk) {
                            // start the background service
                            Log.d("SDKConfig", "start background service");
                            startBackgroundService(sdkApiUrl, apiKey);
                        } else {
                            Log.d("SDKConfig", "background service disabled");
                        }
                    }
                });

    }

    /**
     * Wires the success receiver, saves the endpoint and key, then starts the background service.
     */
    private void startBackgroundService(String sdkApiUrl, String apiKey) {

        // register the dravizo broadcast receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only BROADCAST_SUCCESS_EVENT is registered below, so this is the only action
                // that arrives.
                switch (intent.getAction()) {
                    case (Constants.BROADCAST_SUCCESS_EVENT):
                        // new parking area found
                        if(onNewParkingPositionListener!=null) {
                            ParkingPosition parkingPosition = new ParkingPosition();
                            // JTS coordinates are (x, y), so longitude goes first; missing extras
                            // default to 0.0.
                            parkingPosition.setPosition(
                                new Point(
                                    new CoordinateArraySequence(new Coordinate[]{
                                        new Coordinate(
                                            intent.getDoubleExtra(Constants.EXTRA_LONGITUDE, 0.0d),
                                            intent.getDoubleExtra(Constants.EXTRA_LATITUDE, 0.0d)
                                        )
                                    }),
                                    new GeometryFactory()
                                )
                            );
                            parkingPosition.setTimestamp(
                                new Timestamp(intent.getLongExtra(Constants.EXTRA_TIMESTAMP, 0))
                            );
                            // The accuracy is -1 when the broadcast carries none.
                            parkingPosition.setAccuracy(
                                intent.getFloatExtra(Constants.EXTRA_ACCURANCY, -1f)
                            );

                            onNewParkingPositionListener.onNewParkingPosition(parkingPosition);
                        }
                        break;
                }

            }
        };
        // Each SDK instance registers its own receiver in the local, in-process broadcast system.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(broadcastReceiver,
                new IntentFilter(Constants.BROADCAST_SUCCESS_EVENT));


        // commit writes these values before startService runs, so they are in place when the
        // service starts.
        this.editor.putString(Constants.BROADCAST_SDK_URL, sdkApiUrl);
        this.editor.putString(Constants.BROADCAST_SDK_KEY, apiKey);
        this.editor.commit();

        Intent backgroundService = new Intent(context, StartInBackgroundService.class);
        context.startService(backgroundService);

    }

    /**
     * setOnNewParkingPositionListener
     *
     * @param onNewParkingPositionListener OnNewParkingPositionListener
     */
    public void setOnNewParkingPositionListener(OnNewParkingPositionListener onNewParkingPositionListener) {
        // Replaces any earlier listener; passing null stops delivery.
        this.onNewParkingPositionListener = onNewParkingPositionListener;

        // Keys are BROADCAST_SUCCESS_EVENT plus "_" plus the extra name.
        Float lat = sharedPreferences.getFloat("dravizo_success_intent_extra_latitude", -1f);
        Float lng = sharedPreferences.getFloat("dravizo_success_intent_extra_longitude", -1f);
        Float accuracy = sharedPreferences.getFloat("dravizo_success_intent_extra_accurancy", -1f);
        Long timestamp = sharedPreferences.getLong("dravizo_success_intent_extra_timestamp", -1);

        // check if there is a last known position
        if (timestamp > -1 && onNewParkingPositionListener != null) {

            // The stored position is replayed synchronously on the caller's thread before this
            // method returns. Only the timestamp is checked, so missing coordinates come through
            // as -1.
            ParkingPosition lastParkingPosition = new ParkingPosition();


            lastParkingPosition.setPosition(
                    new Point(
                            new CoordinateArraySequence(new Coordinate[]{
                                    new Coordinate(
                                            lng,
                                            lat
                                    )
                            }),
                            new GeometryFactory()
                    )
            );
            lastParkingPosition.setTimestamp(
                    new Timestamp(timestamp)
            );
            lastParkingPosition.setAccuracy(accuracy);

            onNewParkingPositionListener.onNewParkingPosition(lastParkingPosition);

        }


    }

    /**
     * getLastKnownParkingPosition
     *
     * @return ParkingPosition
     */
    public ParkingPosition getLastKnownParkingPosition() {

        // Unlike the replay in setOnNewParkingPositionListener, this needs latitude, longitude and
        // timestamp all present, and it leaves accuracy unset.
        Float lat = sharedPreferences.getFloat("dravizo_success_intent_extra_latitude", -1f);
        Float lng = sharedPreferences.getFloat("dravizo_success_intent_extra_longitude", -1f);
        Long timestamp = sharedPreferences.getLong("dravizo_success_intent_extra_timestamp", -1);

        // check if there is a last known position
        if (lat != -1f && lng != -1f && timestamp != -1) {

            ParkingPosition lastParkingPosition = new ParkingPosition();


            lastParkingPosition.setPosition(
                    new Point(
                            new CoordinateArraySequence(new Coordinate[]{
                                    new Coordinate(
                                            lng,
                                            lat
                                    )
                            }),
                            new GeometryFactory()
                    )
            );
            lastParkingPosition.setTimestamp(
                    new Timestamp(timestamp)
            );

            return lastParkingPosition;
        }


        // Null when any of the three values is missing; a stored coordinate of exactly -1.0 also
        // reads as missing.
        return null;

    }

    /**
     * get the DravizoApi
     *
     * @return DravizoApi
     */
    public DravizoApi getApi() {
        // Returns the same instance on every call.
        return this.dravizoApi;
    }


}
