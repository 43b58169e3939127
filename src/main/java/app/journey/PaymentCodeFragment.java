/*
 * Bottom sheet that looks up one stored journey by the static journeyId and shows its destination
 * and payment code, plus a refund button. A refund is a GET to refund.php with the user and
 * journey ids. When the reply's error field is "0" a success dialog shows, journeys are refreshed
 * and the sheet dismissed. Any other reply opens a prompt for payout details, prefilled from
 * ServerRepository, sends them to add_account.php and, once saved, calls requestRefund again.
 * journeyId must be set before the sheet's view is created, because onCreateView reads it to pick
 * the row.
 */
package app.journey;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import androidx.appcompat.app.AlertDialog.Builder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import common.util.net.connectivity.NetworkUtils;

import java.io.File;

import org.apache.commons.text.StringEscapeUtils;

import market.veepee.thunda.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCodeFragment extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {
    public View rootView;
    /**
     * Static, so every instance shares one value; the refund click reads it at tap time, not at
     * creation.
     */
    public static String journeyId;

    /**
     * Does nothing unless isNetworkAvailable(context) is true. The server signals success with "error" equal to
     * "0". Any other reply asks for payout details, saves them and requests the refund again. A
     * request error retries after 5 seconds.
     */
    public final void requestRefund(Context context, String user_id, String journeyId){
        if(NetworkUtils.isNetworkAvailable(context)) {
            String url;
            url = "https://www.ride-terminal.example/terminal/app/refund.php?user_id=" + user_id + "&journey_id=" + journeyId;
            try {
                // Each call makes its own queue, and both the response and error handlers below
                // stop it after their one request.
                RequestQueue requestQueue = Volley.newRequestQueue(context);
                // Method 0 is Volley's GET; the empty JSONObject is only the body argument.
                Request jsonObjectRequest = new JsonObjectRequest(0, url,
                        new JSONObject(), response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                        if (jsonObject.getString("error").equals("0")) {

                            new AlertDialog.Builder(context)
                                    .setTitle("Successful")
                                    .setMessage(jsonObject.getString("message"))
                                    .setPositiveButton("Ok", (dialog, i) -> dialog.dismiss()).show();
                            Toast.makeText(context, "Successful", Toast.LENGTH_SHORT).show();
                            ServerRepository.retrieveJourneys(context);
                            this.dismiss();


                        } else {
                            // Reached for every error value other than "0", whatever the server's
                            // message says.
                            new AlertDialog.Builder(context)
                                    .setTitle("Provide your account details")
                                    .setMessage(jsonObject.getString("message"))
                                    .setNegativeButton("Provide account details", (dialog, which) -> {
                                        dialog.dismiss();
                                        final EditText txtUrl = new EditText(context);

                                        txtUrl.setHint("Account information");
                                        // Builds "number (bank, name)", e.g. number 12, bank B and
                                        // name A give "12 (B, A)"; the leading "" turns a null
                                        // number into the text "null".
                                        txtUrl.setText("" + ServerRepository.getAccountNumber(context, user_id) + " (" + ServerRepository.getBankName(context) + ", " + ServerRepository.getAccountName(context) + ")");
                                        txtUrl.setLayoutParams(new LinearLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));
                                        txtUrl.setGravity(Gravity.START | Gravity.TOP);
                                        txtUrl.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                        // Starts two lines tall and grows with the text, with no
                                        // upper limit.
                                        txtUrl.setLines(2); txtUrl.setMaxLines(Integer.MAX_VALUE);

                                        // Dialog that asks the user for payout details
                                        Builder builder = new Builder(context);
                                        builder.setTitle("Provide your account information");
                                        builder.setMessage("You can type your bank details, PayPal email, or any payment method that works for you\nWarning! Don't forget to specify the payment method you are using in a bracket");
                                        builder.setView(txtUrl);

                                        builder.setPositiveButton("Submit",
                                        (d, which2) -> {
                                            String urll = String.valueOf(txtUrl.getText());
                                            // When offline nothing is sent, yet the "Request sent"
                                            // toast and dismiss below still run.
                                            if(NetworkUtils.isNetworkAvailable(context)){
                                                // Uri.encode keeps spaces, commas and brackets in
                                                // the typed details from breaking the query string.
                                                String url1 = "https://www.ride-terminal.example/terminal/app/add_account.php?user_id=" + user_id + "&account_info=" + Uri.encode(urll);
                                                try {
                                                    RequestQueue queue = Volley.newRequestQueue(context);
                                                    // Separate queue from the refund request's, torn
                                                    // down by its own error handler.
                                                    Request jsonObjectRequest2 = new JsonObjectRequest(0, url1, new JSONObject(), response1 -> {
                                                        try {
                                                            JSONObject jsonObject1 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response1)));
                                                            if (jsonObject1.getString("error").equals("0")) {
                                                                Toast.makeText(context, "Success", Toast.LENGTH_LONG).show();
                                                                // This retry is for the journeyId argument of this
                                                                // call, whatever sheet the static journeyId is for
                                                                // by the time the response arrives.
                                                                requestRefund(context, user_id, journeyId);
                                                                this.dismiss();
                                                                ServerRepository.retrieveJourneys(context);
                                                            }
                                                            else {
                                                                Toast.makeText(context, "Couldn't save account info", Toast.LENGTH_SHORT).show();
                                                            }
                                                            // Runs after both branches, so journeys are
                                                            // refreshed even when the save failed.
                                                            ServerRepository.retrieveJourneys(context);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }, error -> {
                                                        Toast.makeText(context, "Error in connection", Toast.LENGTH_SHORT).show();
                                                        Log.d("What happened","Nobody knows");
                                                        // Cancelling the tagged requests, stopping the queue
                                                        // and clearing its cache leave this one-shot queue
                                                        // idle.
                                                        queue.cancelAll("TAG");
                                                        queue.stop();
                                                        queue.getCache().clear();
                                                    }) ;
                                                    jsonObjectRequest2.setTag("TAG");
                                                    queue.add(jsonObjectRequest2);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            Toast.makeText(context, "Request sent! Please wait...", Toast.LENGTH_LONG).show();
                                            d.dismiss();
                                        });
                                        builder.setNegativeButton("Cancel",
                                        (dialog1, which1) -> dialog.dismiss());
                                        builder.show();

                            }).setPositiveButton("Cancel", (d, i) -> d.dismiss())
                                    .create().show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after every response, even one whose JSON failed to parse, so the queue
                    // is stopped either way.
                    requestQueue.cancelAll("TAG");
                    requestQueue.stop();
                    requestQueue.getCache().clear();
                }, error -> {
                    Log.d("Retrieve Journeys3", "Failed");
                    requestQueue.cancelAll("TAG");
                    requestQueue.stop();
                    requestQueue.getCache().clear();
                    Toast.makeText(context, "An error occurred. Retrying...", Toast.LENGTH_SHORT).show();


                    Handler handler = new Handler(Looper.getMainLooper());
                    // Repeats every 5 seconds for as long as errors continue, each time on a fresh
                    // queue; if the network check fails on a retry, the chain ends there.
                    handler.postDelayed(() -> requestRefund(context, user_id, journeyId), 5000);
                });
                // The tag matches the cancelAll calls in both handlers above.
                jsonObjectRequest.setTag("TAG");
                requestQueue.add(jsonObjectRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.bottom_sheet_layout, container, false);

        // Taken from the inflated view, so the later listeners and dialogs use it, not the
        // fragment.
        final Context context = rootView.getContext();
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // A null journeyId becomes the text "null" through String.valueOf, which normally matches
        // no row and so takes the dismiss path below.
        final Cursor cs = db.rawQuery("Select * from journey where ID = ?", new String[]{String.valueOf(journeyId)});
        if (!cs.moveToFirst()) { // the journey is no longer stored: nothing to show
            cs.close();
            db.close();
            // The view is still returned, since onCreateView must return one even when the sheet
            // closes at once.
            dismiss();
            return rootView;
        }

        ImageView img = rootView.findViewById(R.id.drivee);
        File mypath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +
                "/VeePee Market/.vital/" + "lord.jpg");
        // If the file is absent the image view keeps whatever the layout gives it.
        if (mypath.exists()) {
            img.setImageURI(Uri.parse(mypath.toString()));
        }
        ((TextView) rootView.findViewById(R.id.body)).setText("We have notified all drivers nearest to you about your trip to " + cs.getString(cs.getColumnIndex("Dest"))+ ". Please wait,"
                + " a driver is coming to pick you up in the next few minutes.");

        ((TextView) rootView.findViewById(R.id.pcode)).setText(cs.getString(cs.getColumnIndex("Payment_code")));

        Button close = rootView.findViewById(R.id.close_button);
        Button refund = rootView.findViewById(R.id.refund_button);

        close.setOnClickListener(v -> this.dismiss());

        // The user id is fetched at tap time; the sheet closes at once, so the refund dialogs run
        // on the captured context after this fragment is gone.
        refund.setOnClickListener(v -> {
            String user_id = ServerRepository.getUserId(context);
            requestRefund(context, user_id, journeyId);
            this.dismiss();
        });
        // Closing here is possible because the listeners keep only the context and ids, never the
        // cursor.
        cs.close();
        db.close();


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.getActivity();
    }
}
