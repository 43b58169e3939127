package d.a.a;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the card payment SDK (billing; no payment network here). A charge opens a transaction
 * with a new reference and hands it to the callback on the main thread. Charges answer unpaid:
 * isPaid(reference) is false unless a test's own call to setPaid(true) was made before the charge.
 */
public final class b_2 {

    /** Stand-in for the SDK's transaction callback: a(transaction) gets the charge's transaction. */
    public interface a {
        void a(j_2 transaction);
    }

    private static final Map<String, Boolean> charges = new ConcurrentHashMap<>();
    private static boolean paid;

    private b_2() {
    }

    /** Charges amount for product; the callback gets the transaction on the main thread. */
    public static j_2 charge(String product, String amount, a callback) {
        j_2 transaction = new j_2(UUID.randomUUID().toString());
        charges.put(transaction.b, paid);
        new Handler(Looper.getMainLooper()).post(() -> callback.a(transaction));
        return transaction;
    }

    /** Whether the charge with this reference was paid. */
    public static boolean isPaid(String reference) {
        Boolean charge = charges.get(reference);
        return charge != null && charge;
    }

    /** For tests: sets whether charges made from now on are paid. */
    public static void setPaid(boolean outcome) {
        paid = outcome;
    }
}
