package d.a.a;

/**
 * Stand-in for the card payment SDK's transaction: b is its reference.
 */
public final class j_2 {
    public final String b;

    public j_2(String reference) {
        this.b = reference;
    }
}
