package e.h.a.c.j;

/**
 * Stand-in for Play services' map-ready callback: a(map) gets the map once the map fragment has it.
 */
public interface d_2 {
    void a(b_2 map);
}
