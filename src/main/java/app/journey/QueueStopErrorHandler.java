package app.journey;

import e.b.b.p;
import e.b.b.q;
import e.b.b.u;

/**
 * On any request error, calls a() on the queue it was given. The error itself is ignored.
 */
public final class QueueStopErrorHandler implements q.a {
    private final p queue;

    public QueueStopErrorHandler(p queue) {
        this.queue = queue;
    }

    @Override
    public final void a(u error) {
        queue.a();
    }
}
