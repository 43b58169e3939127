package e.h.a.b.w;

/**
 * Stand-in for the video player library's default extractors factory: callers only build one to hand
 * to the media source; the stand-in player parses no media.
 */
public final class c_2 {
}
