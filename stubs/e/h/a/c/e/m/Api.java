package e.h.a.c.e.m;

/**
 * Stand-in for a Play services API handle, the kind of value added to the API client's builder
 * (e.h.a.c.i.b_2.c, the location API). The stand-in client serves every API alike.
 */
public final class Api {
}
