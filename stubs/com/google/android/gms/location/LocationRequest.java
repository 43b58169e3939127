package com.google.android.gms.location;

/**
 * Stand-in for Play services' location request: how often location updates are wanted. The
 * stand-in location service (e.h.a.c.i.b_2) asks the platform's LocationManager for fixes at this
 * interval; the fastest interval and the priority are kept but the platform is not asked for them.
 */
public final class LocationRequest {
    /** Priority for balanced power and accuracy (about city-block precision). */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval;
    private long fastestInterval;
    private int priority;

    /** Sets the interval between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Sets the shortest interval between updates the caller accepts, in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Sets the accuracy/power priority. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The interval between updates, in milliseconds. */
    public long getInterval() {
        return interval;
    }
}
