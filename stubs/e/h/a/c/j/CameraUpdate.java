package e.h.a.c.j;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Play services' camera update (made by e.h.a.c.e.r.e_2): either a whole camera
 * position, or a point and a zoom level that keep the camera's tilt and bearing.
 */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    public CameraUpdate(CameraPosition position) {
        this.position = position;
        this.target = null;
        this.zoom = 0F;
    }

    public CameraUpdate(LatLng target, float zoom) {
        this.position = null;
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera position after this update is applied to current (which may be null). */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        float tilt = current != null ? current.tilt : 0F;
        float bearing = current != null ? current.bearing : 0F;
        return new CameraPosition(target, zoom, tilt, bearing);
    }
}
