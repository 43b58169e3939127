package e.h.a.b.d0;

/**
 * Stand-in for the video player library's default bandwidth meter: callers only build one to hand to
 * the track selection factory.
 */
public final class i_2 {
}
