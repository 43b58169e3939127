package e.h.a.b.d0;

/**
 * Stand-in for the video player library's HTTP data source factory: it keeps the user agent that the
 * stand-in player sends when it opens a source's URL.
 */
public final class k_2 {
    public final String userAgent;

    public k_2(String userAgent) {
        this.userAgent = userAgent;
    }
}
