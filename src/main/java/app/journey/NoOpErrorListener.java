package app.journey;

import e.b.b.q;
import e.b.b.u;

// Error listener that ignores failed requests
public final class NoOpErrorListener implements q.a {
    /**
     * Holds no state, so one shared instance can serve every request.
     */
    public static final NoOpErrorListener INSTANCE = new NoOpErrorListener();

    private NoOpErrorListener() {
    }

    @Override
    public final void a(u ignored) {

    }

}
