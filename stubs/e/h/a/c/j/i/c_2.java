package e.h.a.c.j.i;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Play services' marker options: a(LatLng) sets the position; p is the title, r the
 * icon, v whether the marker shows (by default it does).
 */
public final class c_2 {
    public LatLng position;
    public String p;
    public BitmapDescriptor r;
    public boolean v = true;

    public c_2 a(LatLng position) {
        this.position = position;
        return this;
    }
}
