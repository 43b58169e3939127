package e.h.a.c.e;

/**
 * Stand-in for Play services' connection result: the type the connection-failed callback takes. The
 * stand-in API client always connects, so none is ever made.
 */
public final class b_2 {

    private b_2() {
    }
}
