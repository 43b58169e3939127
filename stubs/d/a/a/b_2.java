package d.a.a;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the card payment SDK (billing; no payment network here). A charge opens a transaction
 * with a new reference and hands it to the callback on the main thread. Charges answer unpaid:
 * paidAmount(reference) is null unless a test's own call to setPaid(true) was made before the charge.
 * The backend stand-in asks it by reference, as a server asks its payment provider.
 */
public final class b_2 {

    /** Stand-in for the SDK's transaction callback: a(transaction) gets the charge's transaction. */
    public interface a {
        void a(j_2 transaction);
    }

    /** Paid charges, reference to amount. Kept in System.getProperties() so that every class loader's copy of
     *  this class (the app's, the backend stand-in's) sees the same charges. */
    @SuppressWarnings("unchecked")
    private static final Map<String, String> charges = (Map<String, String>) System.getProperties()
            .computeIfAbsent("d.a.a.b_2.charges", k -> new ConcurrentHashMap<String, String>());
    private static boolean paid;

    private b_2() {
    }

    /** Charges amount for product; the callback gets the transaction on the main thread. */
    public static j_2 charge(String product, String amount, a callback) {
        j_2 transaction = new j_2(UUID.randomUUID().toString());
        if (paid) charges.put(transaction.b, amount);
        new Handler(Looper.getMainLooper()).post(() -> callback.a(transaction));
        return transaction;
    }

    /** The amount the charge with this reference paid, or null when it was not paid. */
    public static String paidAmount(String reference) {
        return charges.get(reference);
    }

    /** For tests: sets whether charges made from now on are paid. */
    public static void setPaid(boolean outcome) {
        paid = outcome;
    }
}
