package com.google.android.gms.maps.model;

/**
 * Stand-in for Play services' map coordinate: o is the latitude, p the longitude, in degrees.
 */
public final class LatLng {
    public final double o;
    public final double p;

    public LatLng(double latitude, double longitude) {
        this.o = latitude;
        this.p = longitude;
    }
}
