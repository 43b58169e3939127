package c.a0;

import android.content.Context;

import e.h.a.b.b0.c_2;
import e.h.a.b.f_2;
import e.h.a.b.r;

/**
 * Stand-in for two library helpers the app calls under this one name: the video player's factory
 * (a(Context, trackSelector) builds a player) and Play services' not-null check (a(Object, Object)).
 * The request queue factory t.d(Context) is Volley's, called under its real name.
 */
public final class t {

    private t() {
    }

    /** Builds a player whose engine is ready to take a media source. */
    public static r a(Context context, c_2 trackSelector) {
        return new r(new f_2());
    }

    /** Returns reference, or throws a NullPointerException carrying message when it is null. */
    public static Object a(Object reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
