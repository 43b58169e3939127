package app.journey;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * On any request error, calls stop() on the queue it was given. The error itself is ignored.
 */
public final class QueueStopErrorListener implements Response.ErrorListener {
    private final RequestQueue queue;

    public QueueStopErrorListener(RequestQueue queue) {
        this.queue = queue;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        queue.stop();
    }
}
