package com.google.android.gms.location;

/**
 * Stand-in for Play services' location request: how often location updates are wanted. The
 * stand-in location service (e.h.a.c.i.b_2) asks the platform's LocationManager for fixes at this
 * interval; the fastest interval and the priority are kept but the platform is not asked for them.
 */
public final class LocationRequest {
    private long interval;
    private long fastestInterval;
    private int priority;

    /** Sets the interval between updates, in milliseconds. */
    public LocationRequest j(long millis) {
        interval = millis;
        return this;
    }

    /** Sets the shortest interval between updates the caller accepts, in milliseconds. */
    public LocationRequest i(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Sets the accuracy/power priority (102 = balanced). */
    public LocationRequest c(int priority) {
        this.priority = priority;
        return this;
    }

    /** The interval between updates, in milliseconds. */
    public long getInterval() {
        return interval;
    }
}
