package e.h.a.c.e.r;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import e.h.a.c.j.CameraUpdate;
import e.h.a.c.j.i.BitmapDescriptor;

/**
 * Stand-in for the Play services map factories the app calls under this one name: a default marker
 * icon of a hue, and camera updates to a point and zoom or to a camera position.
 */
public final class e_2 {

    private e_2() {
    }

    /** A default marker icon in the given hue (60 = yellow). */
    public static BitmapDescriptor a(float hue) {
        return new BitmapDescriptor(hue);
    }

    /** A camera update to target at the given zoom level. */
    public static CameraUpdate a(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }

    /** A camera update to the given camera position. */
    public static CameraUpdate a(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
