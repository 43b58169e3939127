package app.journey;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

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
     * it is still showing, and sends ref to the backend, which credits the account with what the
     * charge paid; the new acc_bal is stored in profile.
     */
    public static void checkAlive(CardPaymentSheet sheet, String ref) {
        Context context = sheet.rootView.getContext().getApplicationContext();
        if (sheet.isAdded())
            sheet.dismiss();
        String url = "https://pay-backend.example/terminal/thunda/verify_card_payment.php?user_id=" + ServerRepository.getUserId(context) + "&reference=" + Uri.encode(ref);
        Volley.newRequestQueue(context).add(new JsonObjectRequest(0, url, new JSONObject(),
                response -> {
                    try {
                        JSONObject result = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                        if (result.getString("error").equals("0")) {
                            ContentValues cv = new ContentValues();
                            cv.put("Account_balance", result.getString("acc_bal"));
                            ServerRepository.getDatabase(context).update("profile", cv, null, null);
                        }
                        Toast.makeText(context, result.getString("message"), Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Toast.makeText(context, "Error in connection. Please try again!", Toast.LENGTH_SHORT).show()));
    }
}
