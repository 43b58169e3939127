package e.h.a.c.e.m;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' API client. There is no Play services app to bind to here, so
 * connecting always succeeds: a() marks the client connected and calls each connection callback's
 * onConnected (b(Bundle)) on the main thread. b() disconnects: as Play services drops a client's
 * location requests when it disconnects, the location updates requested through it stop.
 */
public final class d_2 {

    /** Stand-in for the client's connection callbacks. */
    public interface b_2 {
        /** Connected. */
        void b(Bundle connectionHint);

        /** Connection suspended. */
        void a(int cause);
    }

    /** Stand-in for the client's connection-failed listener; the stand-in client never fails. */
    public interface c_2 {
        void a(e.h.a.c.e.b_2 result);
    }

    /** Stand-in for the client's builder. */
    public static final class a {
        private final Context context;
        private final List<b_2> callbacks = new ArrayList<>();

        public a(Context context) {
            this.context = context;
        }

        public a a(b_2 callback) {
            callbacks.add(callback);
            return this;
        }

        public a a(c_2 listener) {
            return this;
        }

        public a a(Api api) {
            return this;
        }

        public d_2 a() {
            return new d_2(context, callbacks);
        }
    }

    private final Context context;
    private final List<b_2> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> releases = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private d_2(Context context, List<b_2> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /** Connects; once connected (later, on the main thread) each callback hears onConnected. */
    public void a() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(() -> {
            connecting = false;
            connected = true;
            for (b_2 callback : callbacks) callback.b(null);
        });
    }

    /** Disconnects; a connection still pending is dropped, so its callbacks hear nothing, and the location
     *  updates requested through this client stop. */
    public void b() {
        mainHandler.removeCallbacksAndMessages(null);
        connecting = false;
        connected = false;
        for (Runnable release : releases) release.run();
        releases.clear();
    }

    /** For the stand-in services: what to undo when the client disconnects. */
    public void onDisconnect(Runnable release) {
        releases.add(release);
    }

    /** Whether the client is connected. */
    public boolean c() {
        return connected;
    }

    /** The context the client was built with, for the services it serves. */
    public Context getContext() {
        return context;
    }
}
