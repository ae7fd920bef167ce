/*
 * Stand-in for Google Play services. The served client library only talks, over Binder, to the
 * Google Play services app of a phone, which these machines lack, and refuses to connect without
 * it; so this plays that device service: only the members the SDK calls.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {
    private static final KeptRequest<Long> KEPT = new KeptRequest<>();

    private final Context context;

    public ActivityRecognitionClient(Context context) {
        this.context = context;
    }

    /** Replaces any earlier request: the phone keeps one activity request an app. */
    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent) {
        KEPT.keep(context, detectionIntervalMillis, pendingIntent);
        // This Task has already succeeded on return; the real one completes later, once the
        // phone's service answers.
        return new Task<>(null, null);
    }

    /** Device side: the detection interval this context's app asked for, or null. */
    public static Long getRequestedDetectionInterval(Context context) {
        return KEPT.get(context);
    }

    /** Device side: delivers detected activities to the app through its PendingIntent. */
    public static void sendActivities(Context context, List<DetectedActivity> activities) throws PendingIntent.CanceledException {
        KEPT.send(context, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITIES, new ArrayList<>(activities)));
    }
}
