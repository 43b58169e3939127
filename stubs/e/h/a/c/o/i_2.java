package e.h.a.c.o;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play services' task: the finished outcome of a call (here, the sign-in stand-in's,
 * com.google.firebase.auth.FirebaseAuth). d() tells whether it succeeded; a(activity, listener)
 * hands the task to the listener on the main thread.
 */
public final class i_2<T> {
    private final boolean successful;

    public i_2(boolean successful) {
        this.successful = successful;
    }

    /** Whether the task succeeded. */
    public boolean d() {
        return successful;
    }

    /** Adds a listener for the activity, called on the main thread with this task unless the
     * activity is gone by then. */
    public i_2<T> a(Activity activity, d_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isDestroyed()) listener.a(this);
        });
        return this;
    }
}
