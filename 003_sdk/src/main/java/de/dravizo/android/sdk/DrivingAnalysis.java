/*
 * Works out the user's travel mode from activity-recognition and location broadcasts, and detects
 * where a vehicle trip started and where it ended. The receiver built in the constructor passes
 * activity codes to onActivityStateChanged and positions to onLocationChanged.
 * onActivityStateChanged moves a state machine through setCurrentState, and onLocationChanged
 * appends points to gpsTrack, each tagged with the current state. The switch from
 * DRIVING_VALIDATION to DRIVING searches the track for the leaving point, and an arrival state
 * triggers analysis, a possible success event, an upload of the track and a reset. State, track
 * and events are written to the default shared preferences and sent as local broadcasts. onDestroy
 * must be called to save state and unregister the receiver.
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

import de.dravizo.api.datasource.Datasource;
import de.dravizo.api.parkevent.ParkEventLiveLeavingIntern;
import de.dravizo.api.sdk.SdkApi;
import de.dravizo.api.sdk.route.Route;
import de.dravizo.api.sdk.route.RoutePoint;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DrivingAnalysis  {

    protected static final String TAG = DrivingAnalysis.class.getSimpleName();

    /**
     * Default cap on the track while WALKING or STILL, overridable by preference;
     * onLocationChanged drops the oldest points first, so only recent history is kept for the
     * leave-point search.
     */
    private static final int TRACKING_MAX_LIST_SIZE_WALKING = 60; //number of gps signals

    /**
     * Default overall cap, overridable by preference; onLocationChanged trims from the middle of
     * the list, so both the start and the end of a long trip survive.
     */
    private static final int TRACKING_MAX_LIST_SIZE = 1000; //number of gps signals

    /**
     * 10 km/h divided by 3.6 gives 2.777778 m/s; DRIVING_VALIDATION needs a speed strictly above
     * this, while the leave-point search accepts speeds at or above it.
     */
    private static final float DRIVING_SPEED_THRESHOLD_MODE_M_PER_S = 2.777778f; //10 km/h

    /**
     * Equal to the mode threshold by default but read under its own preference key, so arrival
     * detection can be tuned separately from driving detection.
     */
    private static final float DRIVING_SPEED_THRESHOLD_TRIP_M_PER_S = DRIVING_SPEED_THRESHOLD_MODE_M_PER_S;

    /**
     * Accuracy radii in metres, compared with <= and read through getInt; a point with a larger
     * radius is not reported as a leaving or success location.
     */
    private static final int MIN_ACCURACY_LEAVING_EVENT = 50; //m

    private static final int MIN_ACCURACY_SUCCESS_EVENT = 50; //m

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the default time a DRIVING_STILL period may last before it
     * counts as arrival.
     */
    private static final long MAX_STILL_DRIVING_MS = 1000 * 60 * 30; //min * s * ms = 30 min

    /**
     * The serialized fields are numbers, the text null and enum names, and none of them contains
     * either delimiter, so splitting rebuilds the fields unambiguously.
     */
    private static final String PREF_ROUTE_INNER_POINT_DELIMITER = "&";

    private static final String PREF_ROUTE_POINT_DELIMITER = ";";

    /**
     * Preference keys under which saveCurrentState writes the machine's state, its track and the
     * driving-still start time, and from which restoreCurrentState reads them.
     */
    private static final String PREF_STATE = "dravizo_state";

    private static final String PREF_ROUTE = "dravizo_route";

    private static final String PREF_TIMESTAMP = "dravizo_time";

    private static final String PREF_DRIVING_STILL_TIMESTAMP = "dravizo_driving_still_time";

    /**
     * The names of these states are stored as strings, both in preferences and on every
     * RoutePoint, and they are compared as strings, so renaming a constant breaks restoring state
     * and analysing stored tracks.
     */
    protected enum EvaluatorState {
        STILL,
        WALKING,
        DRIVING_VALIDATION,
        DRIVING,
        DRIVING_STILL, //STILL-Time is counting, if time exceeds 30min no driving, but TRACK_ARRIVAL_LOCATION_STILL
        BELOW_DRIVING, // without time limit
        TRACK_ARRIVAL_LOCATION_WALKING,
        TRACK_ARRIVAL_LOCATION_STILL,
        UNKNOWN
    };

    /**
     * Starts as UNKNOWN; from there activity code 0 goes straight to DRIVING, skipping
     * DRIVING_VALIDATION, so no leave event is produced for that trip.
     */
    private EvaluatorState currentState = EvaluatorState.UNKNOWN;

    Context context;

    BroadcastReceiver broadcastReceiver;

    /**
     * Points in arrival order, mixing real locations with marker points that carry only a
     * timestamp and a state; it is replaced, not cleared, after each arrival analysis.
     */
    List<RoutePoint> gpsTrack;

    SharedPreferences sharedPreferences;
    /**
     * A single editor is shared by every writer in this class; commit writes synchronously, so
     * values are on disk before the matching broadcast goes out.
     */
    SharedPreferences.Editor editor;

    /**
     * Set when DRIVING turns into DRIVING_STILL and compared against the configured maximum on
     * later still activities.
     */
    Long stillDrivingStartTimestamp;

    /**
     * Saves before unregistering, so the track and state survive into the next instance, which
     * restores them in its constructor.
     */
    public void onDestroy() {
        saveCurrentState();

        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    public void saveCurrentState() {
        //store data
        editor.putLong(PREF_TIMESTAMP, System.currentTimeMillis());
        // When no driving-still time is held, the key is left untouched and keeps whatever an
        // earlier save wrote.
        if(stillDrivingStartTimestamp != null) {
            editor.putLong(PREF_DRIVING_STILL_TIMESTAMP, stillDrivingStartTimestamp);
        }
        editor.putString(PREF_STATE, currentState.toString());
        // The track is written as one string in the format produced by getGpsTrackAsString, which
        // getGpsTrackFromString parses back.
        editor.putString(PREF_ROUTE, getGpsTrackAsString(gpsTrack));
        editor.commit();

        Log.d(TAG, "save track: " + getGpsTrackAsString(gpsTrack));

    }


    /**
     * Any parsing failure is only logged; fields assigned before the failure keep their new
     * values, and the method returns true in every case.
     */
    public boolean restoreCurrentState() {

        try {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant,
            // which the catch below absorbs.
            currentState = EvaluatorState.valueOf(sharedPreferences.getString(PREF_STATE, EvaluatorState.UNKNOWN.toString()));
            // When nothing was saved, the default -1 is stored in the field instead of null.
            stillDrivingStartTimestamp = sharedPreferences.getLong(PREF_DRIVING_STILL_TIMESTAMP, -1);
            // With nothing stored, the empty string parses to an empty list, as traced in
            // getGpsTrackFromString.
            gpsTrack = getGpsTrackFromString(sharedPreferences.getString(PREF_ROUTE, ""));
            Log.d(TAG, "load track: " + getGpsTrackAsString(gpsTrack));

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return true;
    }

    /**
     * Turns the saved string back into points, where each point is eight &-separated fields and
     * points are separated by ;.
     */
    private List<RoutePoint> getGpsTrackFromString(String string) {
        List<RoutePoint> result = new ArrayList<>();

        String[] pointArray = string.split(PREF_ROUTE_POINT_DELIMITER);

        for(String point: pointArray) {

            String[] pointString = point.split(PREF_ROUTE_INNER_POINT_DELIMITER);

            // Stops at the first malformed point and returns what was parsed so far; for example
            // "".split(";") yields one empty string, which has one field, so an empty list comes
            // back.
            if(pointString.length != 8) {
                return result;
            }

            RoutePoint location = new RoutePoint();

            // The text null is what string concatenation in getGpsTrackAsString writes for a
            // missing value, so matching it here restores the missing value.
            if(pointString[0].equals("null")) {
                location.setPoint(null);
            } else {
                // Field 0 is x, the longitude, and field 1 is y, the latitude, in the same order
                // as in onLocationChanged.
                location.setPoint(new Point(new CoordinateArraySequence(new Coordinate[]{new Coordinate(Double.valueOf(pointString[0]), Double.valueOf(pointString[1]))}), new GeometryFactory()));
            }

            if(pointString[2].equals("null")) {
                location.setState(EvaluatorState.UNKNOWN.toString());
            } else {
                location.setState(pointString[2]);
            }

            if(!pointString[3].equals("null")) {
                location.setSpeed(Float.valueOf(pointString[3]));
            }

            if(!pointString[4].equals("null")) {
                location.setTimestamp(new Timestamp(Long.valueOf(pointString[4])));
            }

            if(!pointString[5].equals("null")) {
                location.setAccuracy(Float.valueOf(pointString[5]));
            }

            if(!pointString[6].equals("null")) {
                location.setBearing(Float.valueOf(pointString[6]));
            }

            if(!pointString[7].equals("null")) {
                location.setAltitude(Float.valueOf(pointString[7]));
            }

            result.add(location);
        }

        return result;
    }

    /**
     * Builds the string in the order x, y, state, speed, timestamp, accuracy, bearing, altitude;
     * the timestamp is read without a null check, while the other fields may be null.
     */
    private String getGpsTrackAsString(List<RoutePoint> gpsTrack) {

        //x, y, state, speed, timestamp, accuracy, bearing and altitude
        // sample: 10.32&54.3444&WALKING&4.0&...;10.1234&54.5323&WALKING&4.0&...

        String result = "";

        for(RoutePoint location: gpsTrack) {
            // A null point makes the conditional yield null, which concatenation writes as the
            // text null.
            result += ((location.getPoint() != null ) ? location.getPoint().getX() : null) + PREF_ROUTE_INNER_POINT_DELIMITER +
                    ((location.getPoint() != null ) ? location.getPoint().getY() : null) + PREF_ROUTE_INNER_POINT_DELIMITER +
                    location.getState() + PREF_ROUTE_INNER_POINT_DELIMITER +
                    location.getSpeed() + PREF_ROUTE_INNER_POINT_DELIMITER +
                    location.getTimestamp().getTime() + PREF_ROUTE_INNER_POINT_DELIMITER +
                    location.getAccuracy() + PREF_ROUTE_INNER_POINT_DELIMITER +
                    location.getBearing() + PREF_ROUTE_INNER_POINT_DELIMITER +
                    location.getAltitude() + PREF_ROUTE_POINT_DELIMITER;
        }

        //remove delimiter at the end
        result = result.replaceAll(PREF_ROUTE_POINT_DELIMITER + "$", "");

        return result;
    }


    //TODO: listen for preference changes and update variables if any has changed...

    public DrivingAnalysis(Context context) {
        // The receiver is registered before preferences and the editor are set up, and
        // restoreCurrentState then replaces the empty list created here with the saved track.
        this.context = context;

        this.gpsTrack = new ArrayList<>();

        // Dispatches by action string: activity intents go to onActivityStateChanged and location
        // intents go to onLocationChanged.
        this.broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("locationTxt", "" + intent.getAction());

                switch (intent.getAction()) {
                    case "dravizo_activity_intent":
                        // A missing type becomes -1, which no case in onActivityStateChanged
                        // handles, so the state stays the same; the confidence is read but not
                        // used for the decision.
                        int type = intent.getIntExtra("extra_activity_type", -1);
                        int confidence = intent.getIntExtra("extra_activity_confidence", 0);
                        onActivityStateChanged(type, confidence);
                        break;
                    case "dravizo_location_intent":

                        // A missing extra becomes 0, so a location intent without extras is
                        // recorded at 0,0 with speed 0.
                        Double latitude = intent.getDoubleExtra("extra_latitude", 0d);
                        Double longitude = intent.getDoubleExtra("extra_longitude", 0d);
                        Float speed = intent.getFloatExtra("extra_speed", 0f);
                        Float bearing = intent.getFloatExtra("extra_bearing", 0f);
                        Double altitude = intent.getDoubleExtra("extra_altitude", 0d);
                        Float accurancy = intent.getFloatExtra("extra_accurancy", 0f);


                        onLocationChanged(latitude, longitude, speed, bearing, altitude, accurancy);
                        break;
                    default:
                        break;
                }
            }
        };

        // One receiver instance is registered once for each action; the single unregister call in
        // onDestroy removes both.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("dravizo_activity_intent"));
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("dravizo_location_intent"));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Log.d(TAG, "sharedPreferences " + sharedPreferences);

        editor = sharedPreferences.edit();

        restoreCurrentState();
    }

    /**
     * Advances the state machine on each activity code, then adds a marker point when the state
     * differs from the last recorded point's state. Codes that a state's inner switch does not
     * list leave the state unchanged.
     */
    private synchronized void onActivityStateChanged(Integer type, int confidence) {

        //activity types: 0 in vehicle, 2 on foot, 3 still, 7 walking, 8 running

        switch (currentState) {
            case WALKING:
                switch (type) {
                    case 0:
                        setCurrentState(EvaluatorState.DRIVING_VALIDATION);
                        break;
                    case 3:
                        setCurrentState(EvaluatorState.STILL);
                        break;
                }
                break;
            case STILL:
                switch (type) {
                    case 0:
                        setCurrentState(EvaluatorState.DRIVING_VALIDATION);
                        break;
                    case 2:
                    case 8:
                    case 7:
                        setCurrentState(EvaluatorState.WALKING);
                        break;
                }
                break;
            case DRIVING_VALIDATION:
                switch (type) {
                    case 0:
                        setCurrentState(EvaluatorState.DRIVING);
                        break;
                    case 2:
                    case 8:
                    case 7:
                        setCurrentState(EvaluatorState.WALKING);
                        break;
                    case 3:
                        setCurrentState(EvaluatorState.STILL);
                        break;
                }
                break;
            // Still marks the start of a possible stop, and walking codes are taken as a move to
            // below-driving speed; an in-vehicle code changes nothing.
            case DRIVING:
                switch (type) {
                    case 3:
                        setCurrentState(EvaluatorState.DRIVING_STILL);
                        // The start time is set only on entering DRIVING_STILL; repeated still
                        // codes in that state leave it alone, so the elapsed time counts from the
                        // first still code.
                        stillDrivingStartTimestamp = System.currentTimeMillis();
                        break;
                    case 2:
                    case 8:
                    case 7:
                        setCurrentState(EvaluatorState.BELOW_DRIVING);
                        break;
                }
                break;
            case DRIVING_STILL:
                switch (type) {
                    case 0:
                        setCurrentState(EvaluatorState.DRIVING);
                        break;
                    case 3:
                        // For example, a start at t and a still code at t + 31 min gives 1,860,000
                        // ms, which exceeds the 1,800,000 ms default, so the state becomes
                        // TRACK_ARRIVAL_LOCATION_STILL; before the limit nothing changes.
                        if(System.currentTimeMillis() - stillDrivingStartTimestamp > sharedPreferences.getLong("dravizo_max_still_driving_ms", MAX_STILL_DRIVING_MS)) {
                            setCurrentState(EvaluatorState.TRACK_ARRIVAL_LOCATION_STILL);
                        }
                        break;
                    case 2:
                    case 8:
                    case 7:
                        setCurrentState(EvaluatorState.BELOW_DRIVING);
                        break;
                }
                break;
            case BELOW_DRIVING:
                switch (type) {
                    case 0:
                        setCurrentState(EvaluatorState.DRIVING);
                        break;
                    case 2:
                    case 8:
                    case 7:
                        setCurrentState(EvaluatorState.TRACK_ARRIVAL_LOCATION_WALKING);
                        break;
                }
                break;
            case TRACK_ARRIVAL_LOCATION_WALKING:
                switch (type) {
                    case 0:
                        setCurrentState(EvaluatorState.DRIVING);
                        break;
                    case 3:
                        setCurrentState(EvaluatorState.TRACK_ARRIVAL_LOCATION_STILL);
                        break;
                }
                break;
            case TRACK_ARRIVAL_LOCATION_STILL:
                switch (type) {
                    case 0:
                        setCurrentState(EvaluatorState.DRIVING);
                        break;
                    case 2:
                    case 8:
                    case 7:
                        setCurrentState(EvaluatorState.TRACK_ARRIVAL_LOCATION_WALKING);
                        break;
                }
                break;
            // From UNKNOWN a still code (3) has no case, so only vehicle or foot codes end the
            // unknown state.
            case UNKNOWN:
                switch (type) {
                    case 0:
                        setCurrentState(EvaluatorState.DRIVING);
                        break;
                    case 2:
                    case 8:
                    case 7:
                        setCurrentState(EvaluatorState.WALKING);
                        break;
                }
                break;
        }

        //add marker for new activity
        if(gpsTrack.size() > 0 && !gpsTrack.get(gpsTrack.size() - 1).getState().equals(currentState.toString())) {
            Log.d(TAG, "last saved: " + gpsTrack.get(gpsTrack.size() - 1).getState() + ", new: " + currentState.toString());

            // The marker has no point, speed or accuracy, so the later analysis skips it when it
            // looks for a location but still sees its state.
            RoutePoint routePoint = new RoutePoint(-1L, new Timestamp(System.currentTimeMillis()), null, null, null, currentState.toString(), null, null);
            gpsTrack.add(routePoint);
        }
    }

    /**
     * Appends the new location tagged with the current state, keeps the list within its caps, and
     * in DRIVING_VALIDATION or an arrival state may change state, run the arrival analysis and
     * reset the track.
     */
    private synchronized void onLocationChanged(Double lat, Double lng, Float speed, Float bearing, Double altitude, Float accurancy) {

        //add new point to track
        RoutePoint routePoint = new RoutePoint(-1L,
                new Timestamp(System.currentTimeMillis()), new Point(new CoordinateArraySequence(new Coordinate[]{new Coordinate(lng, lat)}), new GeometryFactory()),
                speed,
                accurancy,
                currentState.toString(),
                bearing,
                (altitude != null) ? altitude.floatValue() : null);

        gpsTrack.add(routePoint);

        //restrict size of list
        while(gpsTrack.size() > sharedPreferences.getInt("dravizo_tracking_max_list_size", TRACKING_MAX_LIST_SIZE)) {
            // With a cap of 1000 and 1001 points, index 500 is removed, which thins the middle and
            // keeps the trip's first and last points.
            int removeLocation = gpsTrack.size() / 2;
            gpsTrack.remove(removeLocation);
        }

        switch (currentState) {

            case WALKING:
            case STILL:
                //if walking or still only keep the most recent points

                while(gpsTrack.size() > sharedPreferences.getInt("dravizo_tracking_max_list_size_walking", TRACKING_MAX_LIST_SIZE_WALKING)) {
                    // Removing from the front keeps the newest points; with the default of 60, a
                    // 61st point pushes out the oldest.
                    gpsTrack.remove(0);
                }

                break;

            case DRIVING_VALIDATION:

                // The point's speed comes from the intent, where 0 is the default; for example 3.0
                // m/s is above 2.777778 and confirms DRIVING, and that transition runs the
                // leave-point search in setCurrentState.
                if(routePoint.getSpeed() > sharedPreferences.getFloat("dravizo_driving_speed_threshold_mode_m_per_s", DRIVING_SPEED_THRESHOLD_MODE_M_PER_S)) {
                    setCurrentState(EvaluatorState.DRIVING);
                }
                break;


            case TRACK_ARRIVAL_LOCATION_WALKING:
            case TRACK_ARRIVAL_LOCATION_STILL:

                /*analyze track
                        a) find the point after the last driving point
                        b) fall back to the nearest earlier point that has a location
                        c) if that point has good accuracy and the route is a valid success event, send success event
                        d) send track to server
                */

                int startWalkingIdx = gpsTrack.size() - 1;


                // The point was just appended, so this index is at least 0 here.
                if(startWalkingIdx > -1) {

                    //move back from last point in list until car has been detected


                    for(int i=gpsTrack.size() - 1; i > -1 ; i--) {
                        // The backward scan stops at the newest point that is fast or tagged
                        // DRIVING or DRIVING_VALIDATION; if it is at index 40 of 50, the arrival
                        // point becomes 41. With no match, the index stays at the last point.
                        if((gpsTrack.get(i).getSpeed() != null && gpsTrack.get(i).getSpeed() > sharedPreferences.getFloat("dravizo_driving_speed_threshold_trip_m_per_s", DRIVING_SPEED_THRESHOLD_TRIP_M_PER_S)) || gpsTrack.get(i).getState().equals(EvaluatorState.DRIVING.toString()) || gpsTrack.get(i).getState().equals(EvaluatorState.DRIVING_VALIDATION.toString())) {

                            startWalkingIdx = i + 1;

                            // When the driving point is itself the last one, i + 1 would go past
                            // the end, so it is pulled back to the last index.
                            if(startWalkingIdx > gpsTrack.size() - 1) {
                                startWalkingIdx = gpsTrack.size() - 1;
                            }

                            break;
                        }
                    }

                    // Marker points have no location, so the index steps back to the nearest point
                    // that has one; if none has one, the index stays put and the null check below
                    // rejects it.
                    for(int i=startWalkingIdx; i > -1 ; i--) {
                       if(gpsTrack.get(i).getPoint() != null) {
                             startWalkingIdx =  i;
                             break;
                       }
                    }

                    try {

                        // Any exception in this check or in the validation is caught, so a failed
                        // success check still lets the track upload below go ahead.
                        if(gpsTrack.get(startWalkingIdx).getPoint() != null && gpsTrack.get(startWalkingIdx).getAccuracy() != null && gpsTrack.get(startWalkingIdx).getAccuracy() <= sharedPreferences.getInt("dravizo_min_accurarcy_success_event", MIN_ACCURACY_SUCCESS_EVENT)) {
                            if (isValidSuccessEvent(gpsTrack)) {
                                onNewSuccessEvent(gpsTrack.get(startWalkingIdx));
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }

                    // The track is uploaded whether or not a success event was sent.
                    try {
                        onSaveTrack(gpsTrack);
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }

                }

                //reset list
                gpsTrack = new ArrayList<>();

                //set according state
                //check if currentState is still trackArrivalLocation
                switch (currentState) {
                    // The arrival state settles into the matching plain state; going through
                    // setCurrentState sends the new state out through onNewState.
                    case TRACK_ARRIVAL_LOCATION_WALKING:
                        setCurrentState(EvaluatorState.WALKING);
                        break;
                    case TRACK_ARRIVAL_LOCATION_STILL:
                        setCurrentState(EvaluatorState.STILL);
                        break;
                }

                break;
        }
    }

    /**
     * An instance field rather than a local variable, so the last leave-point index stays readable
     * after the transition.
     */
    int startDrivingIdx = 0;

    /**
     * Repeats of the current state are ignored, so onNewState broadcasts only real changes; the
     * leave-point search runs only for DRIVING_VALIDATION to DRIVING.
     */
    private synchronized void setCurrentState(EvaluatorState newState) {

        if(newState.equals(currentState)) {
            return;
        }

        if(currentState == EvaluatorState.DRIVING_VALIDATION && newState == EvaluatorState.DRIVING) {

            /*
            analyze track:
            a) find the point before the last driving point and use it as leaving point
            b) fall back to the nearest earlier point that has a location
            */


            startDrivingIdx = gpsTrack.size() - 1;



            if(startDrivingIdx > -1) {

                //move back from last point in list until car has been detected
                for(int i = gpsTrack.size() - 1; i > -1 ; i--) {
                    // Because points added in DRIVING_VALIDATION carry that state, the scan
                    // usually matches the last point; with 5 points the index becomes 3, and if
                    // that is a marker the next loop steps back to index 2.
                    if((gpsTrack.get(i).getSpeed() != null && gpsTrack.get(i).getSpeed() >= sharedPreferences.getFloat("dravizo_driving_speed_threshold_mode_m_per_s", DRIVING_SPEED_THRESHOLD_MODE_M_PER_S)) || (gpsTrack.get(i).getState() != null && (gpsTrack.get(i).getState().equals(EvaluatorState.DRIVING.toString()) || gpsTrack.get(i).getState().equals(EvaluatorState.DRIVING_VALIDATION.toString())))) {

                        startDrivingIdx = i - 1;

                        // A match at index 0 would give -1, so the index is clamped to the first
                        // point.
                        if(startDrivingIdx < 0) {
                            startDrivingIdx = 0;
                        }
                        break;
                    }
                }

                for(int i=startDrivingIdx; i > -1 ; i--) {
                    if(gpsTrack.get(i).getPoint() != null) {
                        startDrivingIdx =  i;
                        break;
                    }
                }

                // The loop above only lowers the index to one whose point exists, so this clamp
                // only matters if the index is already below 0.
                if(startDrivingIdx < 0) {
                    startDrivingIdx = 0;
                }

                //send intent and let client decide

                if(gpsTrack.get(startDrivingIdx).getPoint() != null && gpsTrack.get(startDrivingIdx).getAccuracy() != null && gpsTrack.get(startDrivingIdx).getAccuracy() <= sharedPreferences.getInt("dravizo_min_accuracy_leaving_event", MIN_ACCURACY_LEAVING_EVENT)) {
                    // The leave event is raised only when the chosen point has a location and an
                    // accuracy within the limit; otherwise the trip starts without one.
                    onNewLeaveEvent(gpsTrack.get(startDrivingIdx));
                }
            }
        }

        // The state changes after the leave-point search, so the search above still sees the old
        // state, and listeners learn of the new state only after the leave event.
        currentState = newState;

        onNewState(currentState);

        Log.d("currentState", currentState.toString());
    }

    /**
     * Persists the GPS interval and priority, then broadcasts them, so a listener can apply them
     * at once and later read them back from preferences.
     */
    private void setGpsDetectionRate(int gpsInterval, int gpsPriority) {
        editor.putInt("dravizo_gps_detection_rate_extra_gps_rate_ms", gpsInterval);
        editor.putInt("dravizo_gps_detection_rate_extra_gps_priority", gpsPriority);

        editor.commit();

        Intent intent = new Intent("dravizo_gps_detection_rate");
        intent.putExtra("extra_gps_rate_ms", gpsInterval);
        intent.putExtra("extra_gps_priority", gpsPriority);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Uploads the given points as a route when server settings exist; every failure, synchronous
     * or asynchronous, is only logged.
     */
    private void onSaveTrack(List<RoutePoint> routePoints) {
        try {
            SdkApi sdkApi = getSdkApi();

            Log.d(TAG, "send track sdkApi " + sdkApi);

            if(sdkApi != null) {


                // The route object comes from DeviceHelper.getPreparedRoute, and only its points
                // are set here.
                Route route = DeviceHelper.getPreparedRoute(context);
                route.setRoutePoints(routePoints);

                Log.d(TAG, "send track route " + route);

                // The request runs on the io scheduler and its callbacks run on the Android main
                // thread.
                sdkApi.addRoute(route)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Observer<Long>() {
                            @Override
                            public void onCompleted() {
                                Log.e(TAG, "send track onCompleted");
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                            }

                            @Override
                            public void onNext(Long aLong) {
                                Log.d(TAG, "send track success " + aLong);
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Returns a new client on each call when both the URL and the key preferences are set, or null
     * otherwise, and callers then skip the network step.
     */
    private SdkApi getSdkApi() {
        SdkApi sdkApi = null;
        String sdkUrl = sharedPreferences.getString("dravizo_sdk_url", null);
        String sdkKey = sharedPreferences.getString("dravizo_sdk_key", null);

        if(sdkUrl != null && sdkKey != null) {
            sdkApi = new SdkApi(sdkUrl, sdkKey);
        }

        return sdkApi;
    }

    /**
     * Records the leaving point in three ways: in preferences, as a local broadcast, and as a live
     * park event on the server when one is configured.
     */
    private void onNewLeaveEvent(RoutePoint routePoint) {

        if(routePoint == null || routePoint.getPoint() == null || routePoint.getTimestamp() == null) {
            return;
        }

        // The stored values are cast to float, while the broadcast carries the full double values.
        editor.putFloat("dravizo_leaving_intent_extra_latitude", (float)routePoint.getPoint().getY());
        editor.putFloat("dravizo_leaving_intent_extra_longitude", (float)routePoint.getPoint().getX());
        editor.putLong("dravizo_leaving_intent_extra_timestamp", routePoint.getTimestamp().getTime());
        editor.commit();

        Intent intent = new Intent("dravizo_leaving_intent");
        intent.putExtra("extra_latitude", routePoint.getPoint().getY());
        intent.putExtra("extra_longitude", routePoint.getPoint().getX());
        intent.putExtra("extra_timestamp", routePoint.getTimestamp().getTime());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        try {
            SdkApi sdkApi = getSdkApi();
            if(sdkApi != null) {
                sdkApi.addLiveParkEvent(new ParkEventLiveLeavingIntern(null, routePoint.getPoint(), routePoint.getTimestamp(), new Datasource("ANDROID_SDK")))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Observer<Void>() {
                            @Override
                            public void onCompleted() {
                                Log.i("liveEvent", "added");
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                            }

                            @Override
                            public void onNext(Void aVoid) {

                            }
                        });
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Records the arrival point in preferences and as a local broadcast; unlike the leave event,
     * no server call is made here.
     */
    private void onNewSuccessEvent(RoutePoint routePoint) {
        if(routePoint == null || routePoint.getPoint() == null || routePoint.getTimestamp() == null) {
            return;
        }

        editor.putFloat("dravizo_success_intent_extra_latitude", (float)routePoint.getPoint().getY());
        editor.putFloat("dravizo_success_intent_extra_longitude", (float)routePoint.getPoint().getX());
        // putFloat unboxes the accuracy; the only caller in this class checks it for null first.
        editor.putFloat("dravizo_success_intent_extra_accurancy", routePoint.getAccuracy());
        editor.putLong("dravizo_success_intent_extra_timestamp", routePoint.getTimestamp().getTime());
        editor.commit();

        Intent intent = new Intent("dravizo_success_intent");
        intent.putExtra("extra_latitude", routePoint.getPoint().getY());
        intent.putExtra("extra_longitude", routePoint.getPoint().getX());
        intent.putExtra("extra_accurancy", routePoint.getAccuracy());
        intent.putExtra("extra_timestamp", routePoint.getTimestamp().getTime());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Persists the new state name before broadcasting it, so a listener can also read it back from
     * preferences.
     */
    private void onNewState(EvaluatorState evaluatorState) {
        editor.putString("dravizo_current_state_intent_extra_state", evaluatorState.toString());
        editor.commit();

        Intent intent = new Intent("dravizo_current_state_intent");
        intent.putExtra("extra_state", evaluatorState.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Decides whether a finished track counts as a real arrival, using only points that have a
     * state, a location and an accuracy under 100 m.
     */
    public boolean isValidSuccessEvent(List<RoutePoint> routePoints) {

        //keep only points with state, location and accuracy below 100 m
        List<RoutePoint> validRoutePoints = new ArrayList<>();

        for(RoutePoint routePoint: routePoints) {
            if(routePoint.getState() != null && routePoint.getPoint() != null && routePoint.getAccuracy() != null && routePoint.getAccuracy() < 100) {
                validRoutePoints.add(routePoint);
            }
        }


        //if less than 10 points -> return false
        if(validRoutePoints.size() < 10) {
            // Fewer than 10 usable points are too few to judge a trip.
            return false;
        }

        Double totalLengthInMeter = 0d;

        // The path length sums every step, the last one between the final two points included.
        for(int i=0; i<validRoutePoints.size()-1; i++) {
            totalLengthInMeter = totalLengthInMeter + distFrom(validRoutePoints.get(i).getPoint(), validRoutePoints.get(i+1).getPoint());
        }

        // The straight-line distance from the first usable point to the last one.
        Double startEndLengthInMeter = distFrom(validRoutePoints.get(0).getPoint(), validRoutePoints.get(validRoutePoints.size() - 1).getPoint());

        //if length <500 -> return false
        if(totalLengthInMeter < 500 && startEndLengthInMeter < 500) {
            // The track is rejected only when both distances are below 500 m; for example a 700 m
            // path with 200 m start-to-end distance passes this check.
            return false;
        }

        //last point has to be in an arrival state
        if(!validRoutePoints.get(validRoutePoints.size() - 1).getState().equals(EvaluatorState.TRACK_ARRIVAL_LOCATION_WALKING.toString())
                && !validRoutePoints.get(validRoutePoints.size() - 1).getState().equals(EvaluatorState.TRACK_ARRIVAL_LOCATION_STILL.toString())) {
            // The last usable point, not just the last point in the list, must carry an arrival
            // state; the accuracy filter may have removed the point that triggered the analysis.
            return false;
        }

        //if last two points are too far apart in time
        if((validRoutePoints.get(validRoutePoints.size() - 1).getTimestamp().getTime() - validRoutePoints.get(validRoutePoints.size() - 2).getTimestamp().getTime()) > 60 * 10 * 1000) { //10 min
            // 60 * 10 * 1000 = 600,000 ms; a gap of more than 10 minutes between the last two
            // usable points rejects the track.
            return false;
        }

        //TODO: calculate standing time

        return true;
    }

    /**
     * Great-circle distance in metres by the haversine formula, reading y as latitude and x as
     * longitude; two points 0.001 degrees of latitude apart are about 6371000 × 1.745e-5 ≈ 111 m
     * apart.
     */
    public static Double distFrom(Point p1, Point p2) {
        Double lat1 = p1.getY();
        Double lng1 = p1.getX();
        Double lat2 = p2.getY();
        Double lng2 = p2.getX();

        Double earthRadius = 6371000d; //meters
        Double dLat = Math.toRadians(lat2 - lat1);
        Double dLng = Math.toRadians(lng2 - lng1);
        Double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);
        // c is the central angle in radians, and multiplying by the earth radius turns it into
        // metres.
        Double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));

        return earthRadius * c;
    }

}
