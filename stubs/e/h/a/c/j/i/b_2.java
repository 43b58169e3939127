package e.h.a.c.j.i;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Stand-in for Play services' map marker: a marker on a stand-in map (e.h.a.c.j.b_2), with the
 * position, title, icon and visibility of the options it was added with; a() removes it from the map.
 */
public final class b_2 {
    public final LatLng position;
    public final String title;
    public final BitmapDescriptor icon;
    public final boolean visible;
    private final List<b_2> map;

    public b_2(c_2 options, List<b_2> map) {
        this.position = options.position;
        this.title = options.p;
        this.icon = options.r;
        this.visible = options.v;
        this.map = map;
    }

    /** Removes the marker from its map. */
    public void a() {
        map.remove(this);
    }
}
