package e.h.a.b;

/**
 * Stand-in for the video player library's playback error: what listeners get when a source can't
 * be loaded.
 */
public final class e_2 extends Exception {

    public e_2(Throwable cause) {
        super(cause);
    }
}
