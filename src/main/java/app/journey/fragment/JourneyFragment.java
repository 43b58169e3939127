/*
 * Displays one journey from the local journey table and keeps it current. loadJourney reads the
 * row whose ID is myID, fills the text views, binds the image, call, SMS, complete and terminate
 * buttons, and then posts itself on refresher every 10 seconds. The same pass builds the location
 * client and calls getMapAsync(this), which leads to a(b_2) storing the map. Location fixes then
 * arrive in a(Location), which uses the destination radians that loadJourney stored to show a
 * haversine distance, saves the fix to the profile table and reports it to the server once.
 * onAttach and onDetach set and clear mActivity, which the loading code checks before touching the
 * screen.
 */
package app.journey.fragment;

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
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;


import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import common.util.net.connectivity.NetworkUtils;
import e.h.a.c.i.a;
import e.h.a.c.j.b_2;
import e.h.a.c.j.i.c_2;

import app.journey.DatabaseHelper;
import app.journey.ServerRepository;

import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.ImageViewerActivity;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.JourneysActivity;
import market.veepee.thunda.R;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.UUID;
import org.apache.commons.text.StringEscapeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JourneyFragment extends Fragment implements e.h.a.c.j.d_2, e.h.a.c.e.m.d_2.b_2, e.h.a.c.e.m.d_2.c_2, a {
    /**
     * Found by R.id.map_journey in the parent fragment manager; when it is missing, loadJourney
     * commits a new SupportMapFragment into that container instead.
     */
    public SupportMapFragment mapFragment;
    /**
     * Inflated in onCreateView; the view lookups and most contexts in this class go through it, so
     * any method that reads it needs onCreateView to have run first.
     */
    public View myView;
    /**
     * Stays null until a(b_2) stores it; while null, a(Location) returns early and loadJourney
     * skips placing the destination marker.
     */
    public b_2 map;
    /**
     * Replaced on every loadJourney pass; the complete button's listener reads Payment_code from
     * this field when clicked, so it sees the most recent query.
     */
    public Cursor myCursor;
    /**
     * Set in buildGoogleApiClient; b() is called on the previous instance before it is replaced,
     * and again in onDetach.
     */
    public e.h.a.c.e.m.d_2 mapApiClient;
    /**
     * Radians of the row's To_lat and To_lng, set by loadJourney; both stay 0 until the first row
     * has been read.
     */
    public double destLatRad, destLngRad;
    /**
     * Radians of the latest fix, set in a(Location) just before the distance is computed.
     */
    public double currentLatRad, currentLngRad;
    /**
     * Copied from JourneyActivity.journeyId when the fragment is constructed; loadJourney sets
     * both to null when the row is cancelled or completed.
     */
    public String myID = JourneyActivity.journeyId;
    /**
     * Marker from the previous fix; its a() is called before the next marker is added and stored
     * here.
     */
    public e.h.a.c.j.i.b_2 marker;
    /**
     * Set in onAttach and cleared in onDetach; loadImage and loadJourney treat null as detached
     * and skip UI work.
     */
    public Activity mActivity;
    /**
     * Reset in onCreateView and set once the first server update goes out, so each view creation
     * sends at most one location to the server.
     */
    public boolean locationSent;
    // Runs the journey's refresh; its callbacks are removed when the fragment is detached.
    public final Handler refresher = new Handler(Looper.getMainLooper());

    /**
     * mActivity is cleared before pending callbacks are dropped. Refresh passes queued on
     * refresher are removed outright. Image retries run on their own Handler and are not removed,
     * so they end at loadImage's mActivity check instead.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        refresher.removeCallbacksAndMessages(null);
        if (mapApiClient != null) mapApiClient.b();
    }

    /**
     * needsCameraMove is true from onCreateView until the first location fix. The first resume
     * after creation therefore changes nothing, while a later resume finishes the host activity
     * and restarts JourneyActivity with the same journey id and from_journeys set to "true".
     */
    @Override
    public void onResume() {
        if (!needsCameraMove) {
            Context appContext = myView.getContext();
            Intent myIntent = new Intent(appContext, JourneyActivity.class);
            myIntent.putExtra("journey_id", myID);
            myIntent.putExtra("from_journeys", "true");
            ((Activity)(myView.getContext())).finish();
            startActivity(myIntent);
        }
        super.onResume();
    }

    // Loads the image into the button, retrying after 3 seconds when loading fails
    public final void loadImage(final Context ctx, final String imgSrc, RequestOptions options, final ImageButton imgButton) {
        // Returning here when detached ends the retry chain that onLoadFailed starts.
        if (mActivity == null) return;
        // When the activity isn't visible, nothing is loaded and no retry is scheduled, so the
        // chain also stops here.
        if (JourneyActivity.activityVisible) {
            try {
                Glide
                        .with(this)
                        .asBitmap()
                        .load(imgSrc)
                        .apply(options)
                        .listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target,
                                             boolean isFirstResource) {
                                // Each failure schedules another attempt 3 seconds later with the
                                // same arguments, for as long as the checks above keep passing.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> loadImage(ctx, imgSrc, options, imgButton), 3000);
                                // Returning false lets Glide carry on with its own failure
                                // handling, so the error drawable from the options is shown until
                                // a retry succeeds.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target,
                                           DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide put the bitmap into the button
                                // itself.
                                return false;
                            }
                        })
                        .into(imgButton);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Does nothing and schedules no refresh when the query finds no row. When the fragment is
     * detached, it re-checks every 5 seconds until an activity is attached. Otherwise it rebuilds
     * the whole screen from the row and ends by posting the next pass. Because each pass
     * reattaches every listener, the listeners read the values from the latest row.
     */
    public final void loadJourney(final Context ctx) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(ctx, null);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        myCursor = db.rawQuery("Select * from journey where ID = ?", new String[]{String.valueOf(myID)});
        // The cursor is moved before it is read; an empty result fails the count check below and
        // the method ends without scheduling another pass.
        myCursor.moveToFirst();
        if (myCursor.getCount() > 0) {
            if (mActivity == null) {
                // Queued on refresher, so a later onDetach can remove it.
                refresher.postDelayed(() -> loadJourney(ctx), 5000);
                return;
            }
            // Both flags are compared with 1. Cancelled is tested first, so a row with both set
            // shows the terminated message.
            int completed = myCursor.getInt(myCursor.getColumnIndex("Completed"));
            int cancelled = myCursor.getInt(myCursor.getColumnIndex("Cancelled"));
            Intent intent;
            // Neither branch returns, so the rest of the method still runs for this row after the
            // host activity is finished.
            if (cancelled == 1) {
                String msg = "This journey was terminated";
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                myID = null;
                JourneyActivity.journeyId = null;
                // ctx must be a JourneyActivity here, because it is cast to one to finish it.
                intent = new Intent(ctx, JourneysActivity.class);
                ((JourneyActivity)ctx).finish();
                startActivity(intent);
            } else if (completed == 1) {
                String msg = "You already completed this journey";
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                myID = null;
                JourneyActivity.journeyId = null;
                intent = new Intent(ctx, JourneysActivity.class);
                ((JourneyActivity)ctx).finish();
                startActivity(intent);
            }
            // Runs on every pass, so the client is replaced every 10 seconds. This call happens
            // before getMapAsync, which means a(b_2) finds mapApiClient already set.
            buildGoogleApiClient();
            if(getParentFragmentManager()!=null)
            {
                FragmentManager fm = getParentFragmentManager();
                mapFragment = (SupportMapFragment)fm.findFragmentById(R.id.map_journey);
                if (mapFragment != null)
                    mapFragment.getMapAsync(this);
                SupportMapFragment fragment = mapFragment;
                // When no map fragment exists yet, a new one is committed into R.id.map_journey,
                // and getMapAsync is called on it below.
                if (fragment == null) {
                    FragmentTransaction ft = null;
                    if (fm != null) {
                        ft = fm.beginTransaction();
                    }
                    fragment = new SupportMapFragment();
                    if (ft != null) {
                        ft.replace(R.id.map_journey, fragment);
                        ft.commit();
                    }
                }
                fragment.getMapAsync(this);
            }

            if (NetworkUtils.isNetworkAvailable(ctx)) {
                // The flag is set before retrieveJourneys is called, so it stays set even if that
                // call throws, or if the activity isn't visible and nothing is fetched. While it
                // is set, later passes skip the fetch.
                if(!ServerRepository.journeyCacheDirty)
                {
                    try {
                        ServerRepository.journeyCacheDirty = true;
                        if (JourneyActivity.activityVisible) {
                            ServerRepository.retrieveJourneys(ctx);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            String dest_lat = myCursor.getString(myCursor.getColumnIndex("To_lat"));
            String dest_lng = myCursor.getString(myCursor.getColumnIndex("To_lng"));
            //For distance calculation
            destLngRad = Math.toRadians(Double.parseDouble(dest_lng));
            destLatRad = Math.toRadians(Double.parseDouble(dest_lat));
            if (map != null) {
                LatLng position = null;
                if (dest_lat != null && dest_lng != null) {
                    position = new LatLng(Double.parseDouble(dest_lat), Double.parseDouble(dest_lng));
                }
                // The loader frame is hidden only once a destination marker has been added, which
                // needs a ready map and both coordinates.
                if (position != null) {
                    c_2 destMarker = new c_2();
                    destMarker.a(position);
                    map.a(destMarker);
                    myView.findViewById(R.id.loaderFrame).setVisibility(View.GONE);
                }
            }

            // Source string handed to Glide and passed to the image viewer as the "original"
            // extra.
            String imgXt = myCursor.getString(myCursor.getColumnIndex("Image"));
            String youAreDriver = myCursor.getString(myCursor.getColumnIndex("You_are_driver"));
            String dDName, dDPhone, drivererName, dReeName, deliveree_type;

            deliveree_type = myCursor.getString(myCursor.getColumnIndex("Deliveree_type"));
            TextView message = (TextView)myView.findViewById(R.id.fragment_msg);

            // Deliveree_type must not be null, because a switch on a null String throws
            // NullPointerException. Anything other than "passenger" takes the product layout.
            switch (deliveree_type) {
                case "passenger":
                    // Rider view: the name line shows Drivee_name, the second line shows "Driver's
                    // name: " plus Driver_name, and the phone comes from Driver_phone.
                    if (youAreDriver.equals("no")) {
                        message.setText(
                                "Note: Please click on \"Completed\" when you arrive at your destination before leaving the driver."
                        );
                        drivererName = myCursor.getString(myCursor.getColumnIndex("Drivee_name"));
                        dReeName = "Driver's name: " + myCursor.getString(myCursor.getColumnIndex("Driver_name"));
                        dDPhone = myCursor.getString(myCursor.getColumnIndex("Driver_phone"));
                        dDName = "Phone number: ";
                    } else {
                        String who = deliveree_type.equals("passenger") ? "passenger" : "seller";
                        message.setText("Note: Please click on \"Completed\" when you arrive at the destination before " +
                                "leaving the " + who + ".\n" +
                                "Also, do not ask the " + who + " for your payment if he/she has already paid online, we (Thunda) shall pay you.");
                        // Driver view of a passenger trip: own name from Driver_name, then
                        // "Passenger: " plus Drivee_name, and the phone comes from Drivee_phone.
                        drivererName = myCursor.getString(myCursor.getColumnIndex("Driver_name"));
                        dReeName = "Passenger: " + myCursor.getString(myCursor.getColumnIndex("Drivee_name"));
                        dDPhone = myCursor.getString(myCursor.getColumnIndex("Drivee_phone"));
                        dDName = "Phone number: ";
                    }
                    break;
                default:
                    message.setText("Note: Please click on \"Completed\" after delivering the product to the customer");
                    // Product trips put the item in Drivee_name and the seller's number in
                    // Drivee_phone, shown under the label "Seller's Phone: ".
                    drivererName = myCursor.getString(myCursor.getColumnIndex("Driver_name"));
                    dReeName = "Product: " + myCursor.getString(myCursor.getColumnIndex("Drivee_name"));
                    dDPhone = myCursor.getString(myCursor.getColumnIndex("Drivee_phone"));
                    dDName = "Seller's Phone: ";
            }
            // The label and the number are joined for display, for example "Phone number: "
            // followed by the number; the bare number stays in dDPhone for dialing and SMS.
            dDName += dDPhone;

            // The same drawable serves as placeholder and error image, so the button shows it
            // while loading and after failures until a retry succeeds.
            RequestOptions options = new RequestOptions()
                    .fitCenter()
                    .placeholder(R.drawable.dummy)
                    .error(R.drawable.dummy);
            ImageButton imageButton = (ImageButton) myView.findViewById(R.id.image);
            loadImage(ctx, imgXt, options, imageButton);
            imageButton.setOnClickListener(view -> {
                Drawable drawable = imageButton.getDrawable();
                // Assumes the button currently holds a BitmapDrawable; any other drawable type
                // makes this cast throw.
                Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                // insertImage stores the bitmap in the shared image collection under a random name
                // and returns its URI as a string, or null when the insert fails. The viewer gets
                // that URI as data and the source string as an extra.
                String path = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, "."+ UUID.randomUUID().toString() + ".png", "pendingImage");

                Intent viewerIntent = new Intent(ctx, ImageViewerActivity.class);
                Uri screenshotUri = Uri.parse(String.valueOf(path));
                viewerIntent.setDataAndType(screenshotUri, "image/*");
                viewerIntent.putExtra("original", imgXt);
                ctx.startActivity(viewerIntent);
            });
            TextView driver_n = (TextView) myView.findViewById(R.id.name);
            driver_n.setText(drivererName);

            TextView dRIDER = (TextView) myView.findViewById(R.id.name2);
            dRIDER.setText(dReeName);

            TextView phoneNumber = (TextView) myView.findViewById(R.id.phone);
            phoneNumber.setText(dDName);

            //The phone number will be dialed or SMS'ed right here.
            ImageView call = (ImageView) myView.findViewById(R.id.call);
            ImageView textTo = (ImageView) myView.findViewById(R.id.textTo);
            // The number captured by the call and SMS listeners, without the label added above.
            String finalDPhone = dDPhone;
            call.setOnClickListener(view -> {
                // When the permission is missing, the tap only triggers the request with code 1.
                // onRequestPermissionsResult handles just code 99, so the user has to tap again
                // after granting.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                        ) {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.CALL_PHONE},
                            1);
                } else {
                    // ACTION_DIAL opens the dialer with the number filled in; the user still
                    // places the call.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", finalDPhone, null)));
                }
            });
            textTo.setOnClickListener((view) -> {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                        ) {
                    ActivityCompat.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.SEND_SMS},
                            1);
                } else {
                    final EditText edittext = new EditText(ctx);
                    edittext.setHint("Write your message here");
                    edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    edittext.setGravity(Gravity.START | Gravity.TOP);
                    edittext.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    // Keeps the input to a single line even though the multi-line flag is set.
                    edittext.setLines(1);
                    edittext.setMaxLines(1);
                    Builder alertDialog = new Builder(ctx);
                    alertDialog.setTitle("Send SMS");
                    alertDialog.setMessage("(SMS charges included)");
                    alertDialog.setView(edittext);
                    alertDialog.setPositiveButton("Send",
                    (dialog, which) -> {
                        Editable message1 = edittext.getText();
                        SmsManager mySMS;
                        try {
                            mySMS = SmsManager.getDefault();
                            // No service centre and no sent or delivery intents are passed, so
                            // "Message Sent" only means sendTextMessage returned without throwing.
                            mySMS.sendTextMessage(finalDPhone, null, String.valueOf(message1), null, null);
                            Toast.makeText(ctx, "Message Sent", Toast.LENGTH_LONG).show();
                        } catch (Exception ex) {
                            Toast.makeText(ctx, "Message not sent", Toast.LENGTH_LONG).show();
                        }

                    });
                    alertDialog.setNegativeButton("Cancel",
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
                    alertDialog.show();
                }

                // Runs on every tap of the SMS icon, whether or not permission was granted, and
                // replaces the location client.
                buildGoogleApiClient();
            });
            //Dest
            TextView destination = (TextView) myView.findViewById(R.id.dest);
            // These values come from the row read in this pass and are refreshed with it every 10
            // seconds.
            destination.setText("Destination: " + myCursor.getString(myCursor.getColumnIndex("Dest")));
            //Started
            TextView timeStarted = (TextView) myView.findViewById(R.id.timeStart);
            timeStarted.setText(
                    "Time started: " + myCursor.getString(myCursor.getColumnIndex("Time_started"))
            );
            //Time_elapsed
            TextView timeElapsed = (TextView) myView.findViewById(R.id.timeSpent);
            timeElapsed.setText(
                    "Time spent: " + myCursor.getString(myCursor.getColumnIndex("Time_elapsed"))
            );
            //Time_remaining
            TextView timeRemaining = (TextView) myView.findViewById(R.id.timeRemaining);
            timeRemaining.setText(
                    "Est. time remaining: " + myCursor.getString(myCursor.getColumnIndex("Time_remaining"))
            );
            //COMPLETED STATUS
            myView.findViewById(R.id.complete).setOnClickListener(view -> {
                // Driver path: the code from the first dialog and the password from the second are
                // sent together. Any other You_are_driver value takes the rider path and shows the
                // row's payment code.
                if (youAreDriver.equals("yes")) {
                    String who = !deliveree_type.equals("passenger") ? "seller" : "passenger";
                    final EditText edittext = new EditText(ctx);
                    edittext.setHint("Type the code here");
                    edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    edittext.setGravity(Gravity.START | Gravity.TOP);
                    edittext.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    edittext.setLines(1);
                    edittext.setMaxLines(1);
                    Builder alertDialog = new Builder(ctx);
                    alertDialog.setTitle("One more thing!!!");
                    alertDialog.setMessage("Ask the " + who + " for your payment code and tap 'Receive Payment'.");
                    alertDialog.setView(edittext);
                    alertDialog.setIcon(R.drawable.ic_warning_black_24dp);
                    alertDialog.setPositiveButton("Receive Payment",
                    (dialog, which) -> {
                        // Read when "Receive Payment" is tapped, then captured by the password
                        // dialog's handler.
                        String code = String.valueOf(edittext.getText());

                        final EditText edittext2 = new EditText(ctx);
                        edittext2.setHint("Password...");
                        edittext2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        edittext2.setGravity(Gravity.START | Gravity.TOP);
                        edittext2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        edittext2.setSelection(edittext2.getText().length());
                        edittext2.setLines(1);
                        edittext2.setMaxLines(1);
                        Builder alertDialog2 = new Builder(ctx);
                        alertDialog2.setTitle("Input Password");
                        alertDialog2.setMessage("Enter your account password and tap 'Done'.");
                        alertDialog2.setView(edittext2);
                        alertDialog2.setIcon(R.drawable.ic_warning_black_24dp);
                        alertDialog2.setPositiveButton("Done",
                        (dialog2, which2) -> {
                            String password = String.valueOf(edittext2.getText());
                            Toast.makeText(ctx, "Processing, please wait...", Toast.LENGTH_SHORT).show();
                            //CASHOUT
                            // Instantiate the RequestQueue.
                            String userID = ServerRepository.getUserId(ctx);
                            // The code is URL-encoded into the query; the user id is appended as
                            // returned.
                            String cashout_url = "https://rides.example/terminal/thunda/cashout.php?user_id=" + userID + "&paycode=" + Uri.encode(code);
                            RequestQueue queue = Volley.newRequestQueue(ctx);
                            // Volley method 1 is POST, so the password travels in the JSON body
                            // rather than in the URL.
                            JSONObject jsonBody = new JSONObject(Collections.singletonMap("password", password));
                            JsonObjectRequest cashoutReq = new JsonObjectRequest(1, cashout_url, jsonBody,
                                    response -> {
                                        try {
                                            // The response is turned into a string, backslash
                                            // escapes are removed with unescapeJava, and the
                                            // result is parsed again. A missing "error" or
                                            // "message" key throws JSONException, which is only
                                            // logged, so no toast appears.
                                            String r = StringEscapeUtils.unescapeJava(String.valueOf(response));
                                            JSONObject returnData = new JSONObject(r);
                                            if (returnData.getString("error").equals("0")) {
                                                String acc_bal = returnData.getString("acc_bal");
                                                DatabaseHelper dbHelper2 = DatabaseHelper.getInstance(ctx, null);
                                                SQLiteDatabase db2 = dbHelper2.getWritableDatabase();
                                                ContentValues cv = new ContentValues();
                                                cv.put("Account_balance", acc_bal);
                                                // A null where clause updates every row of the
                                                // profile table with the returned balance.
                                                db2.update("profile", cv, null, null);
                                                ServerRepository.fetchNotifications(ctx, userID);
                                                Intent intent1 = new Intent(ctx, HomeActivity.class);
                                                ((Activity) ctx).finish();
                                                startActivity(intent1);
                                            }
                                            // Shown for both outcomes. On success the host
                                            // activity has already been finished and HomeActivity
                                            // started.
                                            Toast.makeText(ctx, returnData.getString("message"), Toast.LENGTH_LONG).show();
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    },
                                    error -> {
                                        // A failed request shows this toast and is not retried.
                                        Toast.makeText(ctx, "Error in connection. Please try again!", Toast.LENGTH_SHORT).show();
                                    }
                            );
                            queue.add(cashoutReq);
                        });
                        alertDialog2.setNegativeButton("Cancel",
                        (dialog2, which2) -> {
                            dialog2.dismiss();
                        });
                        alertDialog2.show();

                    });
                    alertDialog.setNegativeButton("Cancel",
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
                    alertDialog.show();
                } else {
                    // Read from myCursor at click time, so the code comes from the most recent
                    // refresh.
                    String paymentCode = myCursor.getString(myCursor.getColumnIndex("Payment_code"));
                    Builder alertDialog2 = new Builder(ctx);
                    alertDialog2.setTitle(paymentCode);
                    alertDialog2.setMessage("Please give this code to the driver.");
                    alertDialog2.setIcon(R.drawable.ic_warning_black_24dp);
                    alertDialog2.setPositiveButton("OK",
                    (dialog2, which2) -> {
                        // Dismissing with OK hides the terminate container.
                        myView.findViewById(R.id.terminateMother).setVisibility(View.INVISIBLE);
                        dialog2.dismiss();
                    });
                    alertDialog2.show();
                }
            });

            myView.findViewById(R.id.terminate).setOnClickListener(view -> {
                Builder alertDialog = new Builder(ctx);
                alertDialog.setTitle("Terminate this journey");
                alertDialog.setMessage("Are you sure you want to cancel this trip?");
                alertDialog.setIcon(R.drawable.ic_warning_black_24dp);
                alertDialog.setPositiveButton("Yes",
                (dialog, which) -> {
                    dialog.dismiss();
                    // Riders go through the server refund in refundJourney. Drivers set Cancelled
                    // to 1 locally and leave for HomeActivity, using the db handle from the pass
                    // that bound this listener.
                    if(youAreDriver.equals("no")) {
                        String userID = ServerRepository.getUserId(ctx);
                        refundJourney(ctx, userID, myID);
                    } else {
                        db.execSQL("Update journey set Cancelled = 1 where ID = ?", new Object[]{String.valueOf(myID)});
                        Intent intent1 = new Intent(ctx, HomeActivity.class);
                        ((Activity)ctx).finish();
                        startActivity(intent1);
                    }
                });
                alertDialog.setNegativeButton("No",
                (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialog.show();
            });
            // dReeName always starts with a label, so in practice the note changes to the waiting
            // text when drivererName is empty.
            if (youAreDriver.equals("no")) {
                if (drivererName.equals("") || dReeName.equals("")) {
                    message.setText("Waiting for driver...");
                }
            }

            // Schedules the next full pass. onDetach clears it through removeCallbacksAndMessages.
            refresher.postDelayed(() -> loadJourney(ctx), 10000);

        }
    }

    /**
     * Sends the refund request only when the network is available; otherwise nothing happens and
     * no retry is queued. On error "0" it confirms and refreshes journeys if the activity is
     * visible. Any other error value opens a dialog for payout details, and a successful
     * submission calls refundJourney again with the field myID rather than journey_Id.
     */
    public final void refundJourney(Context ctx, String userID, String journey_Id) {
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            String url = "https://www.rides.example/terminal/thunda/refund.php?user_id=" + userID + "&journey_id=" + journey_Id;
            try {
                // Instantiate the RequestQueue.
                RequestQueue queue = Volley.newRequestQueue(ctx);
                JSONObject jsonBody = new JSONObject();
                // Volley method 0 is GET with an empty JSON body; user_id and journey_id go in the
                // query string as given.
                Request req = new JsonObjectRequest(0, url, jsonBody,
                        response -> {
                            try {
                                String r = StringEscapeUtils.unescapeJava(String.valueOf(response));
                                JSONObject apiResponse = new JSONObject(r);
                                if (apiResponse.getString("error").equals("0")) {
                                    Toast.makeText(ctx, "Successful", Toast.LENGTH_SHORT).show();
                                    // This dialog uses the platform AlertDialog, while the account
                                    // dialog below uses the androidx Builder.
                                    new AlertDialog.Builder(ctx)
                                            .setTitle("Successful")
                                            .setMessage(apiResponse.getString("message"))
                                            .setPositiveButton("Ok", (dialog, which) -> {
                                                dialog.dismiss();
                                            })
                                            .show();
                                    if (JourneyActivity.activityVisible) {
                                        ServerRepository.retrieveJourneys(ctx);
                                    }
                                } else {
                                    new AlertDialog.Builder(ctx)
                                            .setTitle("Provide your account details")
                                            .setMessage(apiResponse.getString("message"))
                                            .setNegativeButton("Provide account details", (dialog, which) -> {
                                                dialog.dismiss();

                                                final EditText edittext = new EditText(ctx);
                                                edittext.setHint("Account information");
                                                // Pre-fills the stored details in the form "number
                                                // (bank, name)"; the user can edit them before
                                                // submitting.
                                                edittext.setText("" +
                                                        ServerRepository.getAccountNumber(ctx, userID) + " (" +
                                                        ServerRepository.getBankName(ctx) + ", " +
                                                        ServerRepository.getAccountName(ctx) + ")"
                                                );
                                                edittext.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                                edittext.setGravity(Gravity.START | Gravity.TOP);
                                                edittext.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                                edittext.setLines(1);
                                                edittext.setMaxLines(1);
                                                Builder alertDialog = new Builder(ctx);
                                                alertDialog.setTitle("Provide your account information");
                                                alertDialog.setMessage("You can type your bank details, PayPal email, or any payment method that works for you\n" +
                                                        "Warning! Don't forget to specify the payment method you are using in a bracket");
                                                alertDialog.setView(edittext);
                                                alertDialog.setPositiveButton("Submit",
                                                (dialog2, which2) -> {
                                                    String accountInfo = String.valueOf(edittext.getText());
                                                    if (NetworkUtils.isNetworkAvailable(ctx)) {
                                                        // The free-text details are URL-encoded into the
                                                        // add_account query.
                                                        String url2 = "https://www.rides.example/terminal/thunda/add_account.php?user_id=" + userID + "&account_info=" + Uri.encode(accountInfo);
                                                        try {
                                                            // Instantiate the RequestQueue.
                                                            RequestQueue queue2 = Volley.newRequestQueue(ctx);
                                                            JSONObject jsonBody4 = new JSONObject();
                                                            Request loginReq2 = new JsonObjectRequest(0, url2, jsonBody4,
                                                                    response3 -> {
                                                                        try {
                                                                            String r3 = StringEscapeUtils.unescapeJava(String.valueOf(response3));
                                                                            JSONObject apiResponse3 = new JSONObject(r3);
                                                                            String res = apiResponse3.getString("error");
                                                                            if (res.equals("0")) {
                                                                                Toast.makeText(ctx, "Success", Toast.LENGTH_SHORT).show();
                                                                                // After the details are saved, the refund is retried
                                                                                // and the host activity is finished.
                                                                                refundJourney(ctx, userID, myID);
                                                                                ((Activity) ctx).finish();
                                                                            } else {
                                                                                Toast.makeText(ctx, "Error", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                            if (JourneyActivity.activityVisible) {
                                                                                ServerRepository.retrieveJourneys(ctx);
                                                                            }
                                                                        } catch (JSONException ex) {
                                                                            ex.printStackTrace();
                                                                        }
                                                                        // Each call makes its own queue, so after its single
                                                                        // response the queue's tagged requests are
                                                                        // cancelled, its dispatchers stopped and its cache
                                                                        // cleared.
                                                                        queue2.cancelAll("TAG");
                                                                        queue2.stop();
                                                                        queue2.getCache().clear();
                                                                    },
                                                                    error -> {
                                                                        Toast.makeText(ctx, "Error", Toast.LENGTH_SHORT).show();
                                                                        queue2.cancelAll("TAG");
                                                                        queue2.stop();
                                                                        queue2.getCache().clear();
                                                                    }
                                                            );
                                                            loginReq2.setTag("TAG");
                                                            queue2.add(loginReq2);

                                                        } catch (Exception ex) {
                                                            ex.printStackTrace();
                                                        }
                                                    }
                                                    // Shown and dismissed whether or not the network
                                                    // check above passed.
                                                    Toast.makeText(ctx, "Request sent! Please wait...", Toast.LENGTH_LONG).show();
                                                    dialog2.dismiss();
                                                });
                                                alertDialog.setNegativeButton("Cancel",
                                                (dialog2, which2) -> {
                                                    dialog.dismiss();
                                                });
                                                alertDialog.show();
                                            })
                                            .setPositiveButton("Cancel", (dialog, which) -> {
                                                dialog.dismiss();
                                            })
                                            .create()
                                            .show();

                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Toast.makeText(ctx, "An error occurred. Retry", Toast.LENGTH_SHORT).show();
                            }
                            // Cleans up this call's queue the same way after the response is
                            // handled.
                            queue.cancelAll("TAG");
                            queue.stop();
                            queue.getCache().clear();
                        },
                        error -> {
                            Log.d("Retrieve Journeys3", "Failed");
                            queue.cancelAll("TAG");
                            queue.stop();
                            queue.getCache().clear();
                            Toast.makeText(ctx, "An error occurred. Retrying...", Toast.LENGTH_SHORT).show();
                            // A connection error retries the whole request after 5 seconds on a
                            // fresh Handler. Each retry checks the network first, and onDetach
                            // does not cancel it.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> refundJourney(ctx, userID, journey_Id), 5000);
                        }
                );
                req.setTag("TAG");
                queue.add(req);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Handles a fix only once the map is ready. It swaps the current-location marker, turns the
     * fix into a haversine distance to the destination, and moves the camera on the first fix
     * after onCreateView. It also saves the position to the profile table and sends it to the
     * server once. destLatRad and destLngRad must already be set by loadJourney, or the distance
     * is measured to 0,0.
     */
    @Override
    public void a(Location location) {
        if (map == null) return; // the map is not ready yet: the next update places the marker
        if (marker != null) {
            marker.a();
        }
        LatLng current = new LatLng(location.getLatitude(), location.getLongitude());
        c_2 options = new c_2();
        options.a(current);
        options.p = "Your Current Location";
        options.v = true;
        options.r = e.h.a.c.e.r.e_2.a(60.0F);
        marker = map.a(options);
        // The first fix after onCreateView centres the camera on the user at zoom 17.
        if (needsCameraMove) {
            // ZOOM THE CAMERA TO THE NEW LOCATION
            map.b(
                    e.h.a.c.e.r.e_2.a( current, 17.0F )
            );
        }
        currentLngRad = Math.toRadians(current.longitude);
        currentLatRad = Math.toRadians(current.latitude);

        // Haversine formula
        double haverf_partA, haverf_partB_partC, haverf_partD_partE;
        // Haversine: a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlng/2), then the central angle
        // is 2·asin(√a). Example: two points one degree of latitude apart on the same meridian
        // give Δlat = 0.017453, a = 7.615e-5 and an angle of 0.017453 rad.
        haverf_partA = Math.pow(Math.sin((destLatRad -currentLatRad) / 2), 2);
        haverf_partB_partC = Math.cos(currentLatRad) * Math.cos(destLatRad) *
                Math.pow(Math.sin((destLngRad - currentLngRad) / 2), 2);
        haverf_partD_partE = 2 * Math.asin( Math.sqrt(haverf_partA + haverf_partB_partC));
        // Multiplying by 6371, the Earth's mean radius in km, gives the great-circle distance;
        // 0.017453 × 6371 ≈ 111.19, shown as "Distance: 111km".
        double distance = haverf_partD_partE * 6371;
        TextView distanceTV = (TextView)myView.findViewById(R.id.distance);
        distanceTV.setText("Distance: " + Math.round(distance) + "km");
        // Allows 50 seconds per started kilometre. For 111.19 km, ceil gives 112 and 112 × 50 =
        // 5600 s, which splits into 1 hour, 33 minutes and 20 seconds.
        int timeToComplete = (int) (Math.ceil(distance) * 50);
        int seconds =  timeToComplete % 60;
        int minutes = timeToComplete / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        // The same angle times 3956, the Earth's radius in miles, is compared with 70. The
        // one-degree example gives 0.017453 × 3956 ≈ 69, so zoom 17 stays; anything above 70 zooms
        // out to 13. The flag is then cleared, so later fixes leave the camera alone and onResume
        // starts restarting the activity.
        if(needsCameraMove) {
            double haverf_partA2, haverf_partB_partC2, haverf_partD_partE2;
            haverf_partA2 = Math.pow(Math.sin((destLatRad - currentLatRad) / 2), 2);
            haverf_partB_partC2 = Math.cos(currentLatRad) * Math.cos(destLatRad) *
                    Math.pow(Math.sin((destLngRad - currentLngRad) / 2), 2);
            haverf_partD_partE2 = 2 * Math.asin(Math.sqrt(haverf_partA2 + haverf_partB_partC2));
            initialDistance = Math.round(haverf_partD_partE2 * 3956);
            if(initialDistance > 70){
                map.b(
                        e.h.a.c.e.r.e_2.a( current, 13.0F )
                );
            }
            needsCameraMove = false;
        }

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(myView.getContext(), null);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // No where clause, so every profile row receives the latest coordinates, stored as quoted
        // strings.
        db.execSQL("UPDATE profile SET Current_location_Long = '"
                + location.getLongitude()
                + "', Current_location_Lat = '"
                + location.getLatitude() + "'");
        // If the network is down at the first fix, the send is attempted again on later fixes
        // until one goes out.
        if(NetworkUtils.isNetworkAvailable(myView.getContext())){
            if(!locationSent) {
                ServerRepository.updateLocation(myView.getContext(), ServerRepository.getUserId(myView.getContext()), location.getLongitude(), location.getLatitude());
                locationSent = true;
            }
        }

    }

    /**
     * mapApiClient is already set when this runs, because loadJourney builds the client before
     * calling getMapAsync. Below API 23 the permission branch is skipped and the code goes
     * straight to the else path.
     */
    @Override
    public void a(b_2 googleMap) {
        map = googleMap;
        mapApiClient.a();
        if(mapApiClient.c()){
            Toast.makeText(mActivity, "Map ready", Toast.LENGTH_SHORT).show();
        }
        this.map.a(4);
        // The request uses code 99, which onRequestPermissionsResult handles by finishing this
        // setup once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  &&
                ContextCompat.checkSelfPermission(myView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Builder builder = new Builder(myView.getContext());
            builder.setTitle("Location Permission Needed");
            builder.setMessage("This app needs the Location permission, please accept to use location functionality");
            builder.setPositiveButton("OK",
            (dialog, id) -> {
                //Prompt the user once explanation has been shown
                ActivityCompat.requestPermissions( requireActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        99 );
            });
            builder.create().show();
        } else {
            buildGoogleApiClient();
            map.b(true);
        }
    }
    /**
     * Needs myView for its context, so it may only run after onCreateView. It is called from
     * loadJourney, the SMS listener, a(b_2) and the permission result, and each call replaces the
     * client. The fragment passes itself to the builder as both listener types.
     */
    public final synchronized void buildGoogleApiClient() {
        if (mapApiClient != null) mapApiClient.b(); // the client it replaces stops its location updates
        e.h.a.c.e.m.d_2.a builder = new e.h.a.c.e.m.d_2.a( myView.getContext() );
        builder.a( (e.h.a.c.e.m.d_2.b_2) this );
        builder.a( (e.h.a.c.e.m.d_2.c_2) this );
        builder.a(e.h.a.c.i.b_2.c);
        mapApiClient = builder.a();
        mapApiClient.a();
    }

    /**
     * Both flags are reset before loadJourney, so the first fix of every new view moves the camera
     * and sends the location. myView must be assigned before loadJourney reads it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        locationSent = false;
        needsCameraMove = true;
        myView = inflater.inflate(R.layout.fragment_from, container, false);


        loadJourney(myView.getContext());
        return myView;
    }

    /**
     * Asks for updates every 1000 ms, the fastest rate also 1000 ms, at balanced power accuracy,
     * passing this fragment along with the request. Any exception from that call is logged and no
     * request is made.
     */
    @Override
    public void b(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mapApiClient.a();
        try {
            e.h.a.c.i.b_2.d.a(mapApiClient, mLocationRequest, this);
        }catch(Exception ex) {
            Log.d("Stupid dest. error", "Api client not connected");
        }

    }

    /**
     * Logs the int it receives and does nothing else.
     */
    @Override
    public void a(int i) {
        Log.d("Conn. suspend", String.valueOf(i));
    }

    /**
     * Handles only code 99, the location request made in a(b_2); the code 1 requests from the call
     * and SMS buttons fall through and are ignored. An empty result array, which a cancelled
     * request produces, counts as denied and shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(myView.getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // A client is built only if none exists. map is non-null here because the
                        // code 99 request is made from a(b_2) after map is set.
                        if (mapApiClient == null) {
                            buildGoogleApiClient();
                        }
                        map.b(true);
                    }
                } else {

                    Toast.makeText(myView.getContext(), "permission denied", Toast.LENGTH_LONG).show();

                }
                return;
            }
        }
    }

    /**
     * Stores the host activity so loadImage and loadJourney can tell whether the fragment is
     * attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    /**
     * Logs the result it receives and does nothing else.
     */
    @Override
    public void a(e.h.a.c.e.b_2 connectionResult) {
        Log.d("Conn. failed", String.valueOf(connectionResult));
    }

    /**
     * False at construction and set to true in onCreateView. The first handled fix clears it.
     * a(Location) uses it to move the camera once, and onResume uses it to decide whether to
     * restart.
     */
    public boolean needsCameraMove = false;
    /**
     * Distance at the first fix using the 3956 multiplier, rounded to a whole number; values above
     * 70 select zoom 13.
     */
    public long initialDistance;
}
