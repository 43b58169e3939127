package e.h.a.b.z;

/**
 * Stand-in for the video player library's track group array: a type in the listener's signature
 * only; the stand-in player reports no tracks.
 */
public final class k_2 {
}
