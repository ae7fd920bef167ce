/*
 * Holds the string and number constants the SDK classes share. Broadcast action names serve as
 * LocalBroadcastManager actions and also as SharedPreferences key prefixes. Extra names are used
 * as intent extras and, joined to an action name with "_", as preference keys. Other constants are
 * the keys under which server configuration is stored.
 */
package de.dravizo.android.sdk;

/**
 * Defines SDK-wide constants
 */
public class Constants {
    public Constants() {
    }

    /**
     * These strings are persisted as preference key prefixes, so renaming one means values stored
     * under the old name are no longer found.
     */
    public static final String BROADCAST_DETECTED_ACTIVITY = "dravizo_activity_intent";
    public static final String BROADCAST_DETECTED_LOCATION = "dravizo_location_intent";
    public static final String BROADCAST_LEAVING_EVENT = "dravizo_leaving_intent";
    public static final String BROADCAST_SUCCESS_EVENT = "dravizo_success_intent";
    public static final String BROADCAST_CURRENT_STATE = "dravizo_current_state_intent";

    /**
     * The GPS rate prefix is combined with an extra name, e.g.
     * "dravizo_gps_detection_rate_extra_gps_rate_ms".
     */
    public static final String BROADCAST_GPS_DETECTION_RATE = "dravizo_gps_detection_rate";
    /**
     * DravizoSDK stores the activity detection interval under this name alone, with no extra
     * suffix.
     */
    public static final String BROADCAST_ACTIVITY_DETECTION_RATE = "dravizo_activity_detection_rate";

    /**
     * startBackgroundService stores the SDK URL and API key under these two keys before it starts
     * the background service.
     */
    public static final String BROADCAST_SDK_URL = "dravizo_sdk_url";
    public static final String BROADCAST_SDK_KEY = "dravizo_sdk_key";

    /**
     * Keys from here to the list-size keys receive values from the server config response in
     * DravizoSDK, parsed as int, long or float depending on the key.
     */
    public static final String BROADCAST_MIN_ACCURACY_LEAVING_EVENT = "dravizo_min_accuracy_leaving_event";
    /**
     * The value's spelling differs from the constant name; any reader must use this exact string
     * to find the stored value.
     */
    public static final String BROADCAST_MIN_ACCURACY_SUCCESS_EVENT = "dravizo_min_accurarcy_success_event";

    public static final String BROADCAST_MAX_STILL_DRIVING_MS = "dravizo_max_still_driving_ms";

    public static final String BROADCAST_DRIVING_SPEED_THRESHOLD_MODE_M_PER_S = "dravizo_driving_speed_threshold_mode_m_per_s";
    public static final String BROADCAST_DRIVING_SPEED_THRESHOLD_TRIP_M_PER_S = "dravizo_driving_speed_threshold_trip_m_per_s";

    public static final String BROADCAST_TRACKING_MAX_LIST_SIZE_WALKING = "dravizo_tracking_max_list_size_walking";
    public static final String BROADCAST_TRACKING_MAX_LIST_SIZE = "dravizo_tracking_max_list_size";





    /**
     * Extra names are joined to an action name with "_" to build preference keys, e.g.
     * "dravizo_success_intent" plus EXTRA_LATITUDE gives "dravizo_success_intent_extra_latitude".
     */
    public static final String EXTRA_GPS_RATE_MS = "extra_gps_rate_ms";
    public static final String EXTRA_GPS_PRIORITY = "extra_gps_priority";

    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";
    public static final String EXTRA_SPEED = "extra_speed";
    public static final String EXTRA_BEARING = "extra_bearing";
    public static final String EXTRA_ALTITUDE = "extra_altitude";
    public static final String EXTRA_ACCURANCY = "extra_accurancy";

    public static final String EXTRA_ACTIVITY_TYPE = "extra_activity_type";
    public static final String EXTRA_ACTIVITY_CONFIDENCE = "extra_activity_confidence";

    /**
     * Extra name used to carry a state value on an intent.
     */
    public static final String EXTRA_STATE = "extra_state";


    // gps detection interval 5seconds
    public static final long GPS_DETECTION_INTERVAL_IN_MILLISECONDS = 5 * 1000;

    // activity detecion interval 5seconds
    public static final long ACTIVITY_DETECTION_INTERVAL_IN_MILLISECONDS = 5 * 1000;

    // confidence of the activity type
    public static final int CONFIDENCE = 70;

}
