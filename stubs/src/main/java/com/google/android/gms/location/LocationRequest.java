/*
 * Stand-in for Google Play services. The served client library only talks, over Binder, to the
 * Google Play services app of a phone, which these machines lack, and refuses to connect without
 * it; so this plays that device service: only the members the SDK calls.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_NO_POWER = 105;

    private long interval;
    private long fastestInterval;
    /**
     * This starts at 0; the real default is balanced power accuracy.
     */
    private int priority;
    private long maxWaitTime;

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setMaxWaitTime(long maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }
}
