package e.h.a.b;

/**
 * Stand-in for the video player library's playback parameters: a type in the listener's signature
 * only; the stand-in player never changes them.
 */
public final class n_2 {
}
