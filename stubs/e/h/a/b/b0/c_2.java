package e.h.a.b.b0;

/**
 * Stand-in for the video player library's default track selector: callers build it from a track
 * selection factory and hand it to the player factory (c.a0.t). Nothing is rendered, so no track is
 * ever selected.
 */
public final class c_2 {

    public c_2(a.a_2 trackSelectionFactory) {
    }
}
