package e.h.a.c.j;

/**
 * Stand-in for Play services' map UI settings: the callers turn two of the map's on-screen controls
 * off with a(false) and b(false). The stand-in map draws no controls; it keeps the switches.
 */
public final class UiSettings {
    public boolean firstControlEnabled = true;
    public boolean secondControlEnabled = true;

    public void a(boolean enabled) {
        firstControlEnabled = enabled;
    }

    public void b(boolean enabled) {
        secondControlEnabled = enabled;
    }
}
