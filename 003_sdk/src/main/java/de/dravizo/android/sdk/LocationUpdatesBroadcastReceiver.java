package de.dravizo.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for location and activity updates.
 * Hands every received intent on to {@link ActivityLocationJobIntentService}.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = LocationUpdatesBroadcastReceiver.class.getSimpleName();

    /**
     * These action strings must match those set on the pending intents and those checked in
     * ActivityLocationJobIntentService.
     */
    public static final String ACTION_PROCESS_UPDATES = "de.dravizo.android.sdk.action.PROCESS_UPDATES";

    public static final String ACTION_PROCESS_ACTIVITY_UPDATES = "de.dravizo.android.sdk.action.PROCESS_ACTIVITY_UPDATES";


    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands the work to a JobIntentService, since a receiver must finish onReceive quickly.
        Log.i(TAG, "intent " + intent.getExtras());

        // Enqueues a JobIntentService passing the context and intent as parameters
        ActivityLocationJobIntentService.enqueueWork(context, intent);
    }
}
