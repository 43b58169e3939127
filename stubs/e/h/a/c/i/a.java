package e.h.a.c.i;

import android.location.Location;

/**
 * Stand-in for Play services' location listener: a(Location) gets each location fix.
 */
public interface a {
    void a(Location location);
}
