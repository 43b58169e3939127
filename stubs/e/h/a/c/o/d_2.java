package e.h.a.c.o;

/**
 * Stand-in for Play services' task-complete listener: a(task) runs once the task is done.
 */
public interface d_2<T> {
    void a(i_2<T> task);
}
