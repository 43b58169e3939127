package app.journey;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import d.a.a.b_2;

import market.veepee.thunda.R;

/**
 * The card payment dialog ProductSheetFragment opens to add funds: it charges merchantId (the
 * amount accept_journey.php asked for) for productName (the product id) through the card payment
 * SDK, with PaymentCallback as its callback.
 */
public class CardPaymentSheet extends DialogFragment {
    public static String productName;
    public static String merchantId;

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.card_payment_sheet, container, false);
        final Context context = rootView.getContext();

        ((TextView) rootView.findViewById(R.id.card_amount)).setText("Amount: " + merchantId);
        rootView.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());
        rootView.findViewById(R.id.pay_button).setOnClickListener(v ->
                b_2.charge(productName, merchantId, new PaymentCallback(this, context)));

        return rootView;
    }

    /**
     * Called by PaymentCallback once the SDK has started the transaction ref: closes the dialog if
     * it is still showing.
     */
    public static void checkAlive(CardPaymentSheet sheet, String ref) {
        if (sheet != null && sheet.isAdded())
            sheet.dismiss();
    }
}
