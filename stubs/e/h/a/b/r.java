package e.h.a.b;

/**
 * Stand-in for the video player library's simple player: it holds the player engine in b, through
 * which callers prepare a source, start playback and add listeners; a() releases it.
 */
public final class r {
    public final f_2 b;

    public r(f_2 b) {
        this.b = b;
    }

    /** Releases the player and its engine. */
    public void a() {
        b.b();
    }
}
