/*
 * Stand-in for Google Play services. The served client library only talks, over Binder, to the
 * Google Play services app of a phone, which these machines lack, and refuses to connect without
 * it; so this plays that device service: only the members the SDK calls.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * What the phone's Play services keep of one kind of update request: the request and the
 * PendingIntent its updates go through, for one app. A request of another app replaces it.
 */
final class KeptRequest<T> {
    private Context app;
    private T request;
    private PendingIntent pendingIntent;

    synchronized void keep(Context context, T request, PendingIntent pendingIntent) {
        this.app = context.getApplicationContext();
        this.request = request;
        this.pendingIntent = pendingIntent;
    }

    synchronized void remove(Context context, PendingIntent pendingIntent) {
        if (context.getApplicationContext() == app && pendingIntent.equals(this.pendingIntent)) {
            request = null;
            this.pendingIntent = null;
        }
    }

    /** The request kept for the app of this context, or null. */
    synchronized T get(Context context) {
        return context.getApplicationContext() == app ? request : null;
    }

    /** Sends an update through the kept PendingIntent, as the phone does. */
    void send(Context context, Intent update) throws PendingIntent.CanceledException {
        PendingIntent target;
        synchronized (this) {
            target = get(context) == null ? null : pendingIntent;
        }
        if (target == null) {
            throw new IllegalStateException("no updates requested by this app");
        }
        target.send(context, 0, update);
    }
}
