package c.a0;

import android.content.Context;

import e.h.a.b.b0.c_2;
import e.h.a.b.f_2;
import e.h.a.b.r;

/**
 * Stand-in for the video player's factory, under the name the app calls: a(Context, trackSelector)
 * builds a player. The request queue factory t.d(Context) is Volley's and Play services' not-null
 * check is Preconditions.checkNotNull, both called under their real names.
 */
public final class t {

    private t() {
    }

    /** Builds a player whose engine is ready to take a media source. */
    public static r a(Context context, c_2 trackSelector) {
        return new r(new f_2());
    }
}
