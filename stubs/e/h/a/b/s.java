package e.h.a.b;

/**
 * Stand-in for the video player library's timeline: a type in the listener's signature only; the
 * stand-in player reports no timeline.
 */
public final class s {
}
