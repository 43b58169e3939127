/*
 * Shared single instance, reachable only through INSTANCE because the constructor is private;
 * Volley errors passed to it are dropped with no retry or message.
 */
package app.journey;

import com.android.volley.Response;
import com.android.volley.VolleyError;

// Error listener that ignores failed requests
public final class NoOpErrorListener implements Response.ErrorListener {
    public static final NoOpErrorListener INSTANCE = new NoOpErrorListener();

    private NoOpErrorListener() {
    }

    @Override
    public final void onErrorResponse(VolleyError ignored) {

    }

}
