package e.h.a.b.z;

import android.net.Uri;
import android.os.Handler;

import e.h.a.b.d0.k_2;
import e.h.a.b.w.c_2;

/**
 * Stand-in for the video player library's extractor media source: the URI of a video and the data
 * source factory it is fetched through. Callers pass no event handler or listener (both null).
 */
public final class d_2 {
    public final Uri uri;
    public final k_2 dataSourceFactory;

    public d_2(Uri uri, k_2 dataSourceFactory, c_2 extractorsFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
