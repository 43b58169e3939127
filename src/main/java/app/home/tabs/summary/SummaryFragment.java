/*
 * Shows one stored journey and handles how it ends. onCreateView reads the journey row once and
 * fills the note, the summaries and both images, loading the images through the retrying
 * loadImage. The Completed button either runs a code-and-password cash-out request for the driver
 * or shows the passenger the stored payment code. Terminate either asks the server for a refund
 * through requestRefund or deletes the local row. The activity field, set in onAttach and cleared
 * in onDetach, ends loadImage's retries once the fragment leaves its activity.
 */
package app.home.tabs.summary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.Fragment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import common.util.net.connectivity.NetworkUtils;

import app.journey.DatabaseHelper;
import app.journey.ServerRepository;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.UUID;

import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.ImageViewerActivity;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends Fragment {

    /**
     * Inflated layout, kept so that click handlers can still find views such as terminateMother
     * after onCreateView has returned.
     */
    public View rootView;
    /**
     * Non-null only between onAttach and onDetach; loadImage checks it so that a pending retry
     * stops once the fragment is detached.
     */
    public Activity activity;
    public String journeyId;

    public SummaryFragment(){
        // Copies the static JourneyActivity.journeyId when the fragment is built, so a later
        // change to that static has no effect on an existing instance, while a fragment the system
        // recreates takes whatever value the static holds at that point.
        this.journeyId = JourneyActivity.journeyId;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Loads path into imageView as a bitmap, but only while the fragment is attached and
     * JourneyActivity.activityVisible is true. Each failed load schedules the same call again
     * after 3000 ms, so a bad path keeps retrying every 3 seconds until one of those two checks
     * fails. The context argument is only passed along to the retry.
     */
    public final void loadImage(Context context, String path, RequestOptions options, ImageView imageView){
        if(activity == null) return;
        if(JourneyActivity.activityVisible) {
            try {
                Glide.with(SummaryFragment.this)
                        .asBitmap()
                        .load(path)
                        .apply(options)
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                // The retry is posted on the main looper, so it runs on the UI
                                // thread, where Glide.with on a fragment is called.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    loadImage(context, path, options, imageView);
                                }, 3000);
                                // Returning false leaves failure handling to Glide, so the error
                                // drawable from options is still shown while the retry waits.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                // False lets Glide put the bitmap into imageView as usual.
                                return false;
                            }
                        }).into(imageView);
            } catch (Exception e){
                // An exception thrown while building or starting the request is only logged, and
                // no retry is scheduled, so loading for that image stops there.
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_summary, container, false);
        Context context = rootView.getContext();
        // This handle is also captured by the Terminate handler for its delete.
        SQLiteDatabase database = DatabaseHelper.getInstance(context, null).getWritableDatabase();
        // The cursor has to stay open after onCreateView, because the Completed handler reads
        // Payment_code from it later.
        Cursor dataFinder = database.rawQuery("Select * from journey where ID = ?", new String[]{String.valueOf(journeyId)});
        // If no row matches journeyId there is no current row and the getString calls below throw,
        // so the journey must already be stored locally.
        dataFinder.moveToFirst();
        final String image = dataFinder.getString(dataFinder.getColumnIndex("Image"));
        final String image2 = dataFinder.getString(dataFinder.getColumnIndex("Image2"));
        // driver and deliveryType have equals called on them below, so both columns must be
        // non-null.
        final String driver = dataFinder.getString(dataFinder.getColumnIndex("You_are_driver"));
        final String summary1 = dataFinder.getString(dataFinder.getColumnIndex("Summary1"));
        final String summary2 = dataFinder.getString(dataFinder.getColumnIndex("Summary2"));
        final String deliveryType = dataFinder.getString(dataFinder.getColumnIndex("Deliveree_type"));

        TextView msg = ((TextView) rootView.findViewById(R.id.fragment_msg));

        // Three notes in all: a passenger trip seen by the passenger (driver is "no"), a passenger
        // trip seen by the driver (any other driver value), and a product delivery (any
        // deliveryType other than "passenger").
        if(deliveryType.equals("passenger")){
            if(driver.equals("no")) msg.setText("Note: Please click on \"Completed\" when you arrive at your destination before leaving the driver");
            else msg.setText("Note: Please click on \"Completed\" when you arrive at the destination before releasing the passenger");
        }
        else{
            msg.setText("Note: Please click on \"Completed\" after delivering the product to the customer");
        }

        TextView text1View = rootView.findViewById(R.id.summary1);
        TextView text2View = rootView.findViewById(R.id.summary2);
        text1View.setText(summary1);
        text2View.setText(summary2);

        // One set of options serves both images: the image is cropped to fill the view, and the
        // dummy drawable is shown while loading and after a failure.
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.dummy).error(R.drawable.dummy);

        ImageView imageView = rootView.findViewById(R.id.image);
        ImageView imageView2 = rootView.findViewById(R.id.image2);
        loadImage(context, image, options, imageView);
        loadImage(context, image2, options, imageView2);
        // A tap saves the bitmap currently shown to MediaStore through getImageUri. It then opens
        // ImageViewerActivity with that Uri as data and the source path in the "original" extra.
        imageView.setOnClickListener(v -> {
            Uri uri = getImageUri(context, imageView);
            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("original", image);
            context.startActivity(intent);
        });
        imageView2.setOnClickListener(v -> {
            Uri uri = getImageUri(context, imageView2);
            Intent intent = new Intent(context, ImageViewerActivity.class);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("original", image2);
            context.startActivity(intent);
        });

        // Completed branches on the driver flag. Exactly "yes" runs the driver's cash-out dialogs,
        // and any other value shows the passenger the stored payment code.
        rootView.findViewById(R.id.complete).setOnClickListener(v -> {
            if(driver.equals("yes")) {
                String person = "passenger";
                // For product deliveries the driver asks the seller for the code instead of the
                // passenger.
                if(!deliveryType.equals("passenger")) person = "seller";
                EditText codeView = new EditText(context);
                codeView.setHint("Type the code here");
                codeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                codeView.setGravity(Gravity.TOP | Gravity.START);
                codeView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                codeView.setLines(1);
                codeView.setMaxLines(1);
                // The first dialog collects the payment code. Its positive button builds and shows
                // a second dialog for the password, and only that dialog's Done button sends the
                // request.
                Builder builder = new Builder(context);
                builder.setTitle("One more thing!!!");
                String msg2 = "Ask the "+person+" for your payment code and tap 'Receive Payment'.";
                builder.setMessage(msg2);
                builder.setView(codeView);
                builder.setIcon(R.drawable.ic_warning_black_24dp);
                builder.setPositiveButton("Receive Payment",
                (dialog, which) -> {
                    // The code is read when the button is pressed, so an empty field sends an
                    // empty paycode.
                    String code = String.valueOf(codeView.getText());
                    EditText editText = new EditText(context);
                    editText.setHint("Password...");
                    editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    editText.setGravity(Gravity.TOP | Gravity.START);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText.setSelection(editText.getText().length());
                    editText.setLines(1);
                    editText.setMaxLines(1);
                    Builder passwordBuilder = new Builder(context);
                    passwordBuilder.setTitle("Input Password");
                    passwordBuilder.setMessage("Enter your account password and tap 'Done'.");
                    passwordBuilder.setView(editText);
                    passwordBuilder.setIcon(R.drawable.ic_warning_black_24dp);
                    passwordBuilder.setPositiveButton("Done",
                    (dialog2, which2) -> {
                        // The password is read only when Done is pressed and stays in the request
                        // body, never in the URL.
                        String password = String.valueOf(editText.getText());
                        //we have code and password
                        Toast.makeText(context, "Processing, please wait...", Toast.LENGTH_SHORT).show();
                        String id = ServerRepository.getUserId(context);
                        // user_id goes into the query as it is, while paycode is URL-encoded
                        // through encode.
                        String url = "https://service.example/terminal/thunda/cashout.php?user_id="+id+"&paycode="+encode(code)+"";
                        // A new Volley queue is created for this one submission.
                        RequestQueue MyRequestQueue = Volley.newRequestQueue(context);
                        JSONObject object = new JSONObject(Collections.singletonMap("password", password));
                        // Method 1 is Volley's Request.Method.POST, and the body is the JSON
                        // object {"password": password}.
                        MyRequestQueue.add(new JsonObjectRequest(1, url, object,
                                response -> {
                                    try{
                                        // The response is turned into a string, Java-unescaped
                                        // with Apache Commons Text and parsed again. Escape
                                        // sequences in the server's JSON are therefore resolved
                                        // before any field is read.
                                        JSONObject res = new JSONObject(org.apache.commons.text.StringEscapeUtils.unescapeJava(String.valueOf(response)));
                                        // Success is the string "0" in "error". A missing "error"
                                        // or "message" key throws JSONException, which is only
                                        // logged, and then no toast is shown.
                                        if(res.getString("error").equals("0")){
                                            String accBal = res.getString("acc_bal");

                                            SQLiteDatabase database1 = DatabaseHelper.getInstance(context, null).getWritableDatabase();
                                            ContentValues contentValues = new ContentValues();
                                            contentValues.put("Account_balance", accBal);
                                            // A null where clause writes the new Account_balance
                                            // into every row of profile.
                                            database1.update("profile", contentValues, null, null);

                                            ServerRepository.fetchNotifications(context, id);
                                            Intent intent = new Intent(context, HomeActivity.class);
                                            ((Activity) context).finish();
                                            startActivity(intent);
                                        }
                                        // The server's message is shown after success and after a
                                        // refusal alike.
                                        Toast.makeText(context, res.getString("message"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                },
                                error -> Toast.makeText(context, "Error in connection. Please try again!", Toast.LENGTH_SHORT).show()
                        ));
                    });
                    passwordBuilder.setNegativeButton("Cancel",
                    (dialog2, which2) -> dialog2.dismiss());
                    passwordBuilder.show();
                });
                builder.setNegativeButton("Cancel",
                (dialog, which) -> dialog.dismiss());
                builder.show();
            }
            else{
                    // Read from the cursor opened in onCreateView, which is still on the journey
                    // row.
                    String code = dataFinder.getString(dataFinder.getColumnIndex("Payment_code"));
                    Builder builder = new Builder(context);
                    // The payment code itself is the dialog title, so the passenger can read it
                    // out to the driver.
                    builder.setTitle(code);
                    builder.setMessage("Please give this code to the driver.");
                    builder.setIcon(R.drawable.ic_warning_black_24dp);
                    builder.setPositiveButton("OK",
                    (dialog, which) -> {
                            // After the passenger acknowledges the code, terminateMother is hidden
                            // with INVISIBLE, which keeps its space in the layout.
                            rootView.findViewById(R.id.terminateMother).setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                        });
                    builder.show();
            }
        });

        // Terminate tests driver against "no", while Completed tests it against "yes". A value
        // that is neither counts as the driver side here but as the passenger side there.
        rootView.findViewById(R.id.terminate).setOnClickListener(v -> {
            Builder builder = new Builder(context);
            builder.setTitle("Terminate this journey");
            builder.setMessage("Are you sure you want to cancel this trip?");
            builder.setIcon(R.drawable.ic_warning_black_24dp);
            builder.setPositiveButton("Yes",
            (dialog, which) -> {
                        // The confirmation is dismissed before the refund request or the delete
                        // starts.
                        dialog.dismiss();
                        if(driver.equals("no")) {
                            // A passenger cancellation goes to the server as a refund request for
                            // this journey; the local row is left in place.
                            requestRefund(context, ServerRepository.getUserId(context), journeyId);
                        }
                        else {
                            // On the driver side only the local row is removed, using the database
                            // handle opened in onCreateView, and then the host activity is
                            // finished.
                            database.execSQL("Delete From journey Where ID = ?", new Object[]{String.valueOf(journeyId)});
                            ((Activity) context).finish();
                        }
                    });
            builder.setNegativeButton("No",
            (dialog, which) -> {
                            dialog.dismiss();
                    });
            builder.show();
        });

        rootView.findViewById(R.id.clicker).setOnClickListener((View v) -> {
            // Without CALL_PHONE the handler only requests it, with request code 1, and returns.
            // The user has to tap again after granting before the contact dialog appears.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                return;
            }
            new AlertDialog.Builder(context).setTitle("Customer care").setMessage("Select how you want to contact us")
                    .setPositiveButton("Call us", (dialog, which) -> {
                        // ACTION_CALL places the call directly, without the dialer, which is why
                        // the CALL_PHONE check above is needed.
                        Intent intent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:+15550100000"));
                        startActivity(intent);
                    })
                    .setNegativeButton("Mail us", (dialog, which) -> {
                        // The mailto string holds only a recipient and no subject, body or cc
                        // headers, so those getters return null and the matching extras below are
                        // put as null.
                        MailTo mailTo = MailTo.parse("mailto: support@service.example");
                        String to = mailTo.getTo();
                        String subject = mailTo.getSubject();
                        String body = mailTo.getBody();
                        String cc = mailTo.getCc();
                        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto: support@service.example"));
                        // The generic octet-stream type lets any activity that handles ACTION_SEND
                        // for that type receive the intent.
                        intent.setType("application/octet-stream");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String []{to});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        intent.putExtra(Intent.EXTRA_CC, cc);
                        startActivity(intent);
                    })
                    .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_perm_phone_msg_black_24dp))
                    .create().show();

        });
        return rootView;
    }

    /**
     * Takes the bitmap currently displayed by imageView and stores it in MediaStore under a title
     * built from a random UUID. The drawable must be a BitmapDrawable, or the cast throws. The
     * path string returned by insertImage is parsed into the Uri given to the viewer, and each
     * call adds a new image to the device's media store.
     */
    public final Uri getImageUri(Context context, ImageView imageView) {
        Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable().getCurrent()).getBitmap();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(),
                bitmap, ".".concat(UUID.randomUUID().toString()).concat(".png"), "pendingImage");
        return Uri.parse(String.valueOf(path));
    }

    // Encodes user input for use as a URL query value
    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the fallback below, which
            // returns the input unencoded, is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Does nothing at all when NetworkUtils reports no network. Otherwise it sends a GET (Volley
     * method 0) with user_id and journey_id in the URL. If "error" is "0" it shows the message and
     * refreshes journeys. Any other value opens a dialog for account details, and when those are
     * saved the refund is requested again. A transport error repeats the whole call after 5000 ms,
     * with no limit on attempts.
     */
    public final void requestRefund(final Context context, final String id,String journeyId) {
        if(NetworkUtils.isNetworkAvailable(context)){
            String url = "https://www.service.example/terminal/thunda/refund.php?user_id="+id+"&journey_id="+journeyId;
            try {
                RequestQueue MyRequestQueue = Volley.newRequestQueue(context);
                // An empty JSON object is passed as the body; everything the server needs is in
                // the query.
                JSONObject object = new JSONObject();
                JsonObjectRequest request = new JsonObjectRequest(0, url, object, response -> {
                    try{
                        JSONObject res = new JSONObject(org.apache.commons.text.StringEscapeUtils.unescapeJava(String.valueOf(response)));
                        if(res.getString("error").equals("0")){
                            new AlertDialog.Builder(context).setTitle("Successful").setMessage(res.getString("message")).setPositiveButton("Ok", (dialog, which) -> dialog.dismiss()).show();
                            Toast.makeText(context, "Successful", Toast.LENGTH_SHORT).show();
                            // Refreshes journeys through ServerRepository after a successful
                            // refund.
                            ServerRepository.retrieveJourneys(context);
                        }
                        else{
                            // In this dialog the negative button carries the main action and the
                            // positive button only cancels.
                            AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle("Provide your account details").setMessage(res.getString("message"))
                            .setNegativeButton("Provide account details", (dialog, which) -> {
                                dialog.dismiss();

                                final EditText editText = new EditText(context);
                                editText.setHint("Account information");
                                // The field is prefilled as number, then bank and account name in
                                // brackets, for example "12345 (BankX, Jo Doe)". String
                                // concatenation turns a null from any getter into "null".
                                editText.setText(""+ServerRepository.getAccountNumber(context, id)+" ("+ServerRepository.getBankName(context)+", "+ServerRepository.getAccountName(context)+")");
                                editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                editText.setGravity(Gravity.TOP | Gravity.START);
                                editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                editText.setLines(2);
                                // Starts two lines tall and can grow without limit.
                                editText.setMaxLines(Integer.MAX_VALUE);
                                String title = "Provide your account information";
                                String msg = "You can type your bank details, PayPal email, or any payment method that works for you\nWarning! Don't forget to specify the payment method you are using in a bracket";
                                Builder builder = new Builder(context);
                                builder.setTitle(title);
                                builder.setMessage(msg);
                                builder.setView(editText);
                                builder.setPositiveButton("Submit",
                                (dialog2, which2) -> {
                                        String str = String.valueOf(editText.getText());
                                        // With no network the add-account request is skipped, but
                                        // the "Request sent" toast below is shown either way.
                                        if(NetworkUtils.isNetworkAvailable(context)){
                                            // The typed account text is URL-encoded, while id is
                                            // inserted as it is.
                                            String url2 = "https://www.service.example/terminal/thunda/add_account.php?user_id="+id+"&account_info="+encode(str);
                                            try {
                                                RequestQueue MyRequestQueue2 = Volley.newRequestQueue(context);
                                                JSONObject object2 = new JSONObject();
                                                JsonObjectRequest request2 = new JsonObjectRequest(0, url2, object2, response2 -> {
                                                    try{
                                                        JSONObject res2 = new JSONObject(org.apache.commons.text.StringEscapeUtils.unescapeJava(String.valueOf(response2)));
                                                        if(res2.getString("error").equals("0")){
                                                            Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
                                                            // The retry uses this.journeyId, the fragment's
                                                            // field, rather than the journeyId parameter of
                                                            // requestRefund.
                                                            requestRefund(context, id, this.journeyId);
                                                        }
                                                        else{
                                                            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                                                        }
                                                        // Journeys are refreshed after both a success and a
                                                        // refusal, but not after a parse failure.
                                                        ServerRepository.retrieveJourneys(context);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Once its single response arrives, the per-call
                                                    // queue is torn down: requests tagged "TAG" are
                                                    // cancelled, its threads are stopped and its cache
                                                    // is cleared.
                                                    MyRequestQueue2.cancelAll("TAG");
                                                    MyRequestQueue2.stop();
                                                    MyRequestQueue2.getCache().clear();
                                                }, error2 -> {
                                                    Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                                                    MyRequestQueue2.cancelAll("TAG");
                                                    MyRequestQueue2.stop();
                                                    MyRequestQueue2.getCache().clear();
                                                });
                                                // The tag lets cancelAll("TAG") in the callbacks
                                                // find this request.
                                                request2.setTag("TAG");
                                                MyRequestQueue2.add(request2);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                        Toast.makeText(context, "Request sent! Please wait...", Toast.LENGTH_LONG).show();
                                        dialog2.dismiss();
                                    });
                                builder.setNegativeButton("Cancel",
                                (dialog2, which2) -> dialog.dismiss());
                                builder.show();
                            }).setPositiveButton("Cancel", (dialog, which) -> dialog.dismiss()).create();


                            alertDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure asks the user to retry but schedules nothing itself.
                        Toast.makeText(context, "An error occurred. Retry", Toast.LENGTH_SHORT).show();
                    }
                    // The queue was built for this one request, so it is shut down after any
                    // parsed or unparsed response.
                    MyRequestQueue.cancelAll("TAG");
                    MyRequestQueue.stop();
                    MyRequestQueue.getCache().clear();
                }, error -> {
                    Log.d("Retrieve Journeys3", "Failed");
                    MyRequestQueue.cancelAll("TAG");
                    MyRequestQueue.stop();
                    MyRequestQueue.getCache().clear();
                    Toast.makeText(context, "An error occurred. Retrying...", Toast.LENGTH_SHORT).show();
                    // Any Volley error repeats the full refund request after 5 seconds on the main
                    // thread, as long as errors keep coming and the network check passes.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        requestRefund(context, id, journeyId);
                    }, 5000);
                });
                // Tagged so that cancelAll("TAG") in both callbacks applies to it.
                request.setTag("TAG");
                MyRequestQueue.add(request);
            } catch (Exception e){
                // An exception while building or queuing the request is only logged, and no retry
                // follows.
                e.printStackTrace();
            }
        }
    }

}
