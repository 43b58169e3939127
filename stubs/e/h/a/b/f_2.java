package e.h.a.b;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import e.h.a.b.b0.g_2;
import e.h.a.b.z.d_2;
import e.h.a.b.z.k_2;

/**
 * Stand-in for the video player library's player engine. Nothing is decoded or drawn: preparing a
 * source opens its URL on a background thread and reads it through, and the added listeners hear,
 * on the main thread, that it is loading (buffering), then that it is ready, or an error when the
 * URL can't be opened. release() frees it: no event reaches a listener after it.
 */
public final class f_2 {

    /** Playback states as listeners receive them. */
    private static final int STATE_IDLE = 1;
    private static final int STATE_BUFFERING = 2;
    private static final int STATE_READY = 3;

    /** Stand-in for the player's event listener. */
    public interface a {
        void a(s timeline, Object manifest);

        void a(k_2 trackGroups, g_2 trackSelections);

        void a(boolean isLoading);

        void a(boolean playWhenReady, int playbackState);

        void a(e_2 error);

        void a();

        void a(n_2 playbackParameters);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<a> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    /** Adds a listener; events are delivered on the main thread. */
    public void a(a listener) {
        listeners.add(listener);
    }

    /** Releases the player: its listeners are dropped, so no more events reach them. */
    public void release() {
        listeners.clear();
    }

    /** Sets whether playback starts once the source is ready. */
    public void a(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            mainHandler.post(() -> {
                for (a listener : listeners) listener.a(playWhenReady, playbackState);
            });
        }
    }

    /** Prepares the player with a source: loading, then ready, or an error. */
    public void a(d_2 source) {
        mainHandler.post(() -> {
            for (a listener : listeners) listener.a(true);
            changeState(STATE_BUFFERING);
        });
        Thread loader = new Thread(() -> {
            IOException failure = null;
            try {
                load(source);
            } catch (IOException e) {
                failure = e;
            }
            final IOException error = failure;
            mainHandler.post(() -> {
                for (a listener : listeners) listener.a(false);
                if (error == null) {
                    changeState(STATE_READY);
                } else {
                    changeState(STATE_IDLE);
                    e_2 playbackError = new e_2(error);
                    for (a listener : listeners) listener.a(playbackError);
                }
            });
        }, "player-loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void changeState(int state) {
        playbackState = state;
        for (a listener : listeners) listener.a(playWhenReady, state);
    }

    /** Opens the source's URL with the factory's user agent and reads it to the end. */
    private static void load(d_2 source) throws IOException {
        URLConnection connection = new URL(source.uri.toString()).openConnection();
        if (source.dataSourceFactory != null && source.dataSourceFactory.userAgent != null) {
            connection.setRequestProperty("User-Agent", source.dataSourceFactory.userAgent);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + source.uri);
                }
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                    // The stand-in decodes nothing; reading through is the loading.
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
