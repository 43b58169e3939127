package e.h.a.b.b0;

/**
 * Stand-in for the video player library's track selection array: a type in the listener's
 * signature only; the stand-in player reports no tracks.
 */
public final class g_2 {
}
