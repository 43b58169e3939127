package e.h.a.b.b0;

import e.h.a.b.d0.i_2;

/**
 * Stand-in for the video player library's adaptive track selection; callers only build its factory
 * a_2 from a bandwidth meter to hand to the track selector.
 */
public final class a {

    private a() {
    }

    /** Stand-in for the adaptive track selection factory. */
    public static final class a_2 {

        public a_2(i_2 bandwidthMeter) {
        }
    }
}
