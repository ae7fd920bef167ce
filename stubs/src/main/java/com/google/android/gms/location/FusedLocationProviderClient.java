/*
 * Stand-in for Google Play services. The served client library only talks, over Binder, to the
 * Google Play services app of a phone, which these machines lack, and refuses to connect without
 * it; so this plays that device service: only the members the SDK calls.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderClient {
    private static final KeptRequest<LocationRequest> KEPT = new KeptRequest<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Replaces any earlier request: the phone keeps one location request an app. */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        // There is no permission check here; the real client fails a request made without location
        // permission.
        KEPT.keep(context, request, pendingIntent);
        return new Task<>(null, null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        KEPT.remove(context, pendingIntent);
        return new Task<>(null, null);
    }

    /** Device side: the location request this context's app has made, or null. */
    public static LocationRequest getRequestedLocationUpdates(Context context) {
        return KEPT.get(context);
    }

    /** Device side: delivers fixes to the app through its PendingIntent, as the phone does. */
    public static void sendLocations(Context context, List<Location> locations) throws PendingIntent.CanceledException {
        KEPT.send(context, new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, new ArrayList<>(locations)));
    }
}
