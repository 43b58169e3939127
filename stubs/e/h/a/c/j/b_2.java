package e.h.a.c.j;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Play services' map. Nothing is drawn; the map keeps what was done to it, which a
 * test reads from its fields: the markers added (and not removed), the camera, the map type, whether
 * the my-location layer and the buildings layer are on, and the UI settings.
 */
public final class b_2 {
    public final List<e.h.a.c.j.i.b_2> markers = new CopyOnWriteArrayList<>();
    public final UiSettings uiSettings = new UiSettings();
    public CameraPosition camera;
    public int mapType = 1;
    public boolean myLocationEnabled;
    public boolean buildingsEnabled;

    /** Adds a marker made from options and returns it. */
    public e.h.a.c.j.i.b_2 a(e.h.a.c.j.i.c_2 options) {
        e.h.a.c.j.i.b_2 marker = new e.h.a.c.j.i.b_2(options, markers);
        markers.add(marker);
        return marker;
    }

    /** Moves the camera. */
    public void b(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    /** Animates the camera; with nothing drawn it just moves there. */
    public void a(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    /** Sets the map type (1 normal, 4 hybrid). */
    public void a(int type) {
        mapType = type;
    }

    /** Turns the my-location layer on or off. */
    public void b(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Turns the buildings layer on or off. */
    public void a(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /** The map's UI settings. */
    public UiSettings a() {
        return uiSettings;
    }
}
