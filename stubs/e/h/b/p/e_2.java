package e.h.b.p;

/**
 * Stand-in for the sign-in service's result type (what a sign-in task carries); the app only names
 * it as the task's type.
 */
public final class e_2 {

    private e_2() {
    }
}
