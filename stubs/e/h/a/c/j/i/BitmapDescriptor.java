package e.h.a.c.j.i;

/**
 * Stand-in for Play services' marker icon: the stand-in map draws nothing, so an icon is the hue
 * (degrees on the colour wheel) of the default marker it asks for.
 */
public final class BitmapDescriptor {
    public final float hue;

    public BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
