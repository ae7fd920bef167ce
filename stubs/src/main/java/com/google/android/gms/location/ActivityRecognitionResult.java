/*
 * Stand-in for Google Play services. The served client library only talks, over Binder, to the
 * Google Play services app of a phone, which these machines lack, and refuses to connect without
 * it; so this plays that device service: only the members the SDK calls.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult {
    static final String EXTRA_ACTIVITIES = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;

    private ActivityRecognitionResult(ArrayList<DetectedActivity> probableActivities) {
        this.probableActivities = probableActivities;
    }

    /** The activities an update Intent carries, or null when it carries none. */
    @SuppressWarnings("unchecked")
    public static ActivityRecognitionResult extractResult(Intent intent) {
        ArrayList<DetectedActivity> activities = (ArrayList<DetectedActivity>) intent.getSerializableExtra(EXTRA_ACTIVITIES);
        return activities == null ? null : new ActivityRecognitionResult(activities);
    }

    /** An ArrayList, most probable first. */
    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
