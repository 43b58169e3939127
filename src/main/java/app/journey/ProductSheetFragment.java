/*
 * Bottom sheet that fetches one product by the static productId, fills its text views, image and
 * map, and lets the user accept it. onCreateView starts fetchProduct; a successful response wires
 * the accept button, calls loadImage and then showLocation, which rebuilds the location client and
 * requests the map. The map arrives in a(b_2), b(Bundle) requests location updates, and the first
 * update reaching a(Location) while awaitingLocation is raised places one marker. Accepting sends
 * a second request whose error code picks the journey screen, a payment choice or a plain dialog.
 * Failed fetches and image loads retry every 3 seconds while the sheet is added.
 */
package app.journey;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.load.engine.GlideException;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import e.h.a.c.i.a;
import e.h.a.c.j.b_2;
import e.h.a.c.j.i.c_2;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import org.apache.commons.text.StringEscapeUtils;

import market.veepee.thunda.ImageViewerActivity;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.R;
import market.veepee.thunda.WebActivity2;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSheetFragment extends BottomSheetDialogFragment implements e.h.a.c.j.d_2, e.h.a.c.e.m.d_2.b_2, e.h.a.c.e.m.d_2.c_2, a {
    /**
     * Raised in onCreateView and lowered after a(Location) places its marker, so each created view
     * gets one marker; while googleMap is null it stays raised.
     */
    public boolean awaitingLocation;
    /**
     * Replaced on every setupLocationClient call, which showLocation and a(b_2) both make;
     * onDestroyView calls b() on whichever instance is current at that point.
     */
    public e.h.a.c.e.m.d_2 apiClient;
    /**
     * Filled by showLocation from the server response; both stay 0 until then, and a 0 in either
     * one makes a(Location) fall back to the device position.
     */
    public double targetLatitude;
    public double targetLongitude;
    /**
     * Null until a(b_2) stores the object that getMapAsync delivers; showLocation and a(Location)
     * both check it before use.
     */
    public b_2 googleMap;
    /**
     * Taken from getActivity() in onAttach and used as the Toast context in both network error
     * handlers.
     */
    public Activity hostActivity;
    public View sheetView;
    /**
     * Holds the result of adding the marker in a(Location); a null result skips the follow-up
     * googleMap.b call.
     */
    public e.h.a.c.j.i.b_2 currentMarker = null;
    /**
     * Static, so it is shared by every instance; it is read when the fetch URL is built, again
     * when accept is clicked, and when the card sheet is opened. If it is unset, concatenation
     * writes the text null into those URLs.
     */
    public static String productId;

    /**
     * Loads imageUrl as a bitmap into imageView, with the dummy drawable shown while loading and
     * on error; each failure schedules one more attempt.
     */
    public final void loadImage(final Context context, final String imageUrl, RequestOptions glideOptionsBuilder, final ImageView imageView) {
        if (!isAdded()) return; // the sheet is closed: its retries stop
        try {
            Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .error(R.drawable.dummy)
                    .placeholder(R.drawable.dummy)
                    .apply(glideOptionsBuilder)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Retries on the main thread after 3000 ms through retryLoadImage; the
                            // isAdded check at the top ends the loop once the sheet is gone, so an
                            // unreachable URL retries until then.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> retryLoadImage(ProductSheetFragment.this, context, imageUrl, glideOptionsBuilder, imageView), 3000);


                            // Returning false lets Glide go on and put the error drawable on the
                            // target, so the dummy image is shown between retries.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Image loaded successfully
                            return false;
                        }
                    })
                    .into(imageView);
        }catch (Exception ex) {
            // An exception thrown while the request is built is only printed, and no retry is
            // scheduled in that case.
            ex.printStackTrace();
        }

    }

    public final void fetchProduct(final Activity activity, final View view, final Context context) {
        if (!isAdded()) return; // the sheet is closed: its retries stop
        // The user id is read again on each call, retries included, and the accept click listener
        // captures the same value.
        String jobList = ServerRepository.getUserId(context);
        String url2 = "https://service.example/terminal/fetch_product.php?user_id="+jobList+"&product_id="+productId;

        // A new queue is made for each attempt; the error handler stops it before scheduling the
        // next attempt, which builds its own.
        RequestQueue queue3 = Volley.newRequestQueue(context);
        // method 0 = GET
        Request stringRequest3 = new JsonObjectRequest(0, url2, new JSONObject(), response -> {
                try {
                    JSONObject obj = null;
                    // The response object is serialized, Java escape sequences in that text are
                    // turned back into characters, and the result is parsed again. If the
                    // unescaped text is no longer valid JSON, the JSONException handler below runs
                    // and only the progress view is hidden.
                    String res = StringEscapeUtils.unescapeJava(String.valueOf(response));
                    obj = new JSONObject(res);
                    String error = obj.getString("error");
                    // Only the string "0" counts as success; any other value dismisses the sheet
                    // and shows the server's message, and a missing error key throws into the
                    // JSONException handler.
                    if (error.equals("0")) {
                        Button accept = (Button) view.findViewById(R.id.accept_button);
                        final ImageView imageView = (ImageView) view.findViewById(R.id.image);

                        // The listener reads the static productId when clicked, not when the fetch
                        // ran, so a productId changed in between is the one accepted.
                        accept.setOnClickListener(v -> {

                                    String URL = "https://service.example/terminal/accept_journey.php?user_id="+jobList;
                                    String productId1 = productId;

                            // The progress view stays visible until the accept response handler or
                            // the error handler hides it.
                            view.findViewById(R.id.progressProduct).setVisibility(View.VISIBLE);

                                    URL = (URL + "&id=" + productId1);
                                    RequestQueue requestQueue = Volley.newRequestQueue(context);

                                    Request req = new JsonObjectRequest(0, URL, new JSONObject(), acceptResponse -> {
                                            try {
                                                JSONObject json = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(acceptResponse)));
                                                String result = json.getString("error");
                                                String message = json.getString("message");
                                                String title = json.getString("title");

                                                AlertDialog.Builder builder;

                                                // The result codes 0 and 800 each have their own
                                                // dialog; every other code closes the sheet and
                                                // shows the server's title and message with an Ok
                                                // button.
                                                if (result.equals("0")) {

                                                    final String driverName = json.getString("journey_id");

                                                    // This call runs as soon as the accept succeeds,
                                                    // before the user taps Ok in the dialog.
                                                    ServerRepository.retrieveJourneys(context);

                                                    builder = new AlertDialog.Builder(context)
                                                            .setTitle(title)
                                                            .setMessage(message)
                                                            .setPositiveButton("Ok", (dialog, which) -> {
                                                                dialog.dismiss();
                                                                // The journey id is handed over twice: in the static
                                                                // JourneyActivity.journeyId and as the journey_id
                                                                // extra on the Intent.
                                                                JourneyActivity.journeyId = driverName;


                                                                Intent goToServicesIntent = new Intent(context, JourneyActivity.class);
                                                                goToServicesIntent.putExtra("journey_id", driverName);
                                                                // This is the Fragment's startActivity, and the
                                                                // sheet is not dismissed in this branch; if the
                                                                // sheet is no longer attached when Ok is tapped, the
                                                                // call throws an IllegalStateException.
                                                                startActivity(goToServicesIntent);

                                                            });
                                                }else if (result.equals("800")) {
                                                    // The amount is read here and later stored in
                                                    // CardPaymentSheet.merchantId if the card option is
                                                    // chosen.
                                                    String pay = json.getString("amount");

                                                    builder = new AlertDialog.Builder(context)
                                                            .setTitle(title)
                                                            .setMessage(message)
                                                            .setPositiveButton("Add funds", (dialog, which) -> {
                                                                dialog.dismiss();

                                                                new AlertDialog.Builder(context)
                                                                        .setTitle("Payment method")
                                                                        .setMessage("How do you want to pay?")
                                                                        .setIcon(R.drawable.ic_credit_card_black_24dp)
                                                                        .setNegativeButton("Credit card (ATM)", (dialog1, which1) -> {

                                                                            // The product sheet closes first; sheetView keeps
                                                                            // its context after dismissal, so the unwrapping
                                                                            // below still works.
                                                                            dismiss();

                                                                            Context hostContext = sheetView.getContext();

                                                                            // unwrap until the hosting FragmentActivity is reached
                                                                            while (!(hostContext instanceof FragmentActivity) && hostContext instanceof ContextWrapper)
                                                                                hostContext = ((ContextWrapper) hostContext).getBaseContext();

                                                                            // The cast only succeeds if a FragmentActivity
                                                                            // appears somewhere in the wrapper chain; otherwise
                                                                            // the loop stops at a non-wrapper and this line
                                                                            // throws a ClassCastException.
                                                                            FragmentActivity fragmentActivity = (FragmentActivity) hostContext;
                                                                            DialogFragment sheet = new CardPaymentSheet();

                                                                            // The statics must be set before show() so the new
                                                                            // sheet can read them; a later purchase overwrites
                                                                            // them for every instance.
                                                                            CardPaymentSheet.productName = productId;
                                                                            CardPaymentSheet.merchantId = pay;
                                                                            sheet.show(fragmentActivity.getSupportFragmentManager(), "Product: "+productId);
                                                                        })
                                                                        .setPositiveButton("Others", (dialog1, which1) -> {


                                                                            // The static start URL is set before the Intent is
                                                                            // fired, and the user id is appended to it.
                                                                            WebActivity2.startUrl = "https://service.example/terminal/paystack4/pay2/index.php?user_id="+jobList;
                                                                            Intent zIntent = new Intent(context, WebActivity2.class);
                                                                            context.startActivity(zIntent);

                                                                        })
                                                                        .show();
                                                            })
                                                            .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
                                                }
                                                else {
                                                    // The product sheet closes before the dialog opens,
                                                    // so the user is left on the screen beneath it.
                                                    dismiss();
                                                    builder = new AlertDialog.Builder(context)
                                                            .setTitle(title)
                                                            .setMessage(message)
                                                            .setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
                                                }

                                                // All three branches assign builder, so there is
                                                // always a dialog to show here.
                                                builder.show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Runs after every parsed or failed response, so a
                                            // missing title or message key still hides the
                                            // spinner, but no dialog appears in that case.
                                            view.findViewById(R.id.progressProduct).setVisibility(View.GONE);

                                    }, volleyError -> {
                                            // Unlike the product fetch, a failed accept is not
                                            // retried; the queue is stopped and the user has to
                                            // tap accept again.
                                            requestQueue.stop();
                                            requestQueue.cancelAll("TAG");
                                            requestQueue.getCache().clear();
                                            Toast.makeText(activity, "Unable to connect. Try again", Toast.LENGTH_LONG).show();
                                            view.findViewById(R.id.progressProduct).setVisibility(View.GONE);
                                    });
                                    // The tag matches the cancelAll("TAG") call in the error
                                    // handler.
                                    req.setTag("TAG");
                                    requestQueue.add(req);

                        });

                        TextView name = (TextView) view.findViewById(R.id.name);
                        TextView distance = (TextView) view.findViewById(R.id.distance);
                        TextView quantity = (TextView) view.findViewById(R.id.quantity);
                        TextView timeLeft = (TextView) view.findViewById(R.id.timeLeft);
                        TextView location = (TextView) view.findViewById(R.id.location);
                        TextView destination = (TextView) view.findViewById(R.id.destination);
                        TextView tFare = (TextView) view.findViewById(R.id.tFare);

                        // getString throws for a missing key; the accept listener above is already
                        // wired by then, but the text, image and map after this point are skipped.
                        String name1 = obj.getString("name");
                        String distance1 = obj.getString("distance");
                        String timeLeft1 = obj.getString("time_left");
                        String location1 = obj.getString("location");
                        String destination1 = obj.getString("destination");
                        String quantity1 = obj.getString("quantity");
                        String tFare1 = obj.getString("t_fare");
                        final String image = obj.getString("avatar");
                        final String longitude1 = obj.getString("longitude");
                        final String latitude1 = obj.getString("latitude");


                        name.setText(name1);
                        distance.setText(distance1);
                        timeLeft.setText(timeLeft1);
                        location.setText(location1);
                        destination.setText(destination1);
                        quantity.setText(quantity1);
                        tFare.setText(tFare1);

                        // These options repeat the dummy placeholder and error image that
                        // loadImage already sets.
                        RequestOptions glideOptionsBuilder = new RequestOptions()
                                .fitCenter().placeholder(R.drawable.dummy)
                                .error(R.drawable.dummy);


                        loadImage(context, image, glideOptionsBuilder, imageView);


                        imageView.setOnClickListener(v -> {
                            // A new MediaStore image with a random name is inserted on every tap.
                            Uri imageUri = saveImageToUri(context, imageView); // the image as shown when tapped

                            Intent intent = new Intent(context, ImageViewerActivity.class);
                            intent.setDataAndType(imageUri, "image/*");
                            // The viewer receives both the saved local copy, as the data Uri, and
                            // the remote URL under the original extra.
                            intent.putExtra("original", image);
                            context.startActivity(intent);

                        });


                        // Longitude comes first, matching showLocation's parameter order.
                        // Non-numeric text throws a NumberFormatException, which the JSONException
                        // handler does not catch.
                        showLocation(view, Double.parseDouble(longitude1), Double.parseDouble(latitude1));


                    } else {
                        // The sheet closes first, and the server's message is then shown in a
                        // separate dialog.
                        dismiss();

                        new AlertDialog.Builder(context)
                                .setTitle("An error occurred")
                                .setMessage(obj.getString("message"))
                                .setPositiveButton("Ok", (dialog, which) -> {

                                    dialog.dismiss();
                                })
                                .show();

                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both the success and the error-code branches, and also after a
                // JSONException.
                view.findViewById(R.id.progressProduct).setVisibility(View.GONE);


        }, error -> {
                // The failed queue is stopped, tagged requests are cancelled and the cache is
                // cleared before the retry is scheduled.
                queue3.stop();
                queue3.cancelAll("TAG");
                queue3.getCache().clear();
                Toast.makeText(activity, "Unable to connect. Retrying...", Toast.LENGTH_LONG).show();

                // Retries after 3000 ms with the same arguments; the isAdded guard stops this loop
                // once the sheet is dismissed or removed.
                new Handler(Looper.getMainLooper()).postDelayed(() -> fetchProduct(activity, view, context), 3000);

        });
        stringRequest3.setTag("TAG");
        queue3.add(stringRequest3);

    }

    public final void showLocation(View view, double longitude1, double latitude1) {

        // These fields are what a(Location) later places its marker at, unless either one is 0.
        targetLatitude = latitude1;
        targetLongitude = longitude1;

        // The location client is rebuilt before the map is requested, so apiClient is non-null by
        // the time a(b_2) calls apiClient.a().
        setupLocationClient(view);
        // findFragment returns the fragment whose view is mapProduct; the cast requires the layout
        // to host a SupportMapFragment there.
        SupportMapFragment mapFragment =
                (SupportMapFragment) FragmentManager.findFragment(view.findViewById(R.id.mapProduct));

        mapFragment.getMapAsync(this);
        mapFragment.getMapAsync(this);

        // A marker is added here only if a(b_2) has already stored a map; otherwise a(Location)
        // places one later. Unlike a(Location), this path has no check for zero coordinates.
        if(googleMap != null) {

            LatLng latLng = new LatLng(latitude1,
                    longitude1);

            googleMap.a(new c_2().a(latLng));
        }
        
    }

    @Override
    public void a(Location location) {
        if (googleMap == null) return; // no map yet: awaitingLocation stays raised for the next update
        if(awaitingLocation) {

            final LatLng targetLocation;

            // Falls back if either coordinate is exactly 0. For example, a server latitude of 5.6
            // with longitude 0 uses the device's own latitude and longitude instead.
            if(targetLatitude != 0 && targetLongitude != 0) {

                targetLocation = new LatLng(
                        targetLatitude,
                        targetLongitude);
            }else {
                targetLocation = new LatLng(
                        location.getLatitude(),
                        location.getLongitude());
            }

            c_2 markerOptions = new c_2();

            markerOptions.a(targetLocation);
            markerOptions.p = "Your Current Location";
            markerOptions.v = true;
            markerOptions.r = e.h.a.c.e.r.e_2.a(60.0F);

            currentMarker = googleMap.a(new c_2().a(targetLocation));

            // googleMap.b is passed targetLocation and 16.0F only when the marker call returned
            // non-null.
            if (currentMarker != null)
                    googleMap.b(e.h.a.c.e.r.e_2.a(targetLocation, 16.0F));

            // Lowering the flag makes later location updates return without doing anything, until
            // onCreateView raises it again.
            awaitingLocation = false;
        }
    }

    /**
     * Static bridge used by the Glide failure callback; it calls loadImage again, which returns at
     * once if the sheet is no longer added.
     */
    public static void retryLoadImage(ProductSheetFragment productSheetFragment, Context context, String imageUrl, RequestOptions glideOptionsBuilder, ImageView imageView) {
        productSheetFragment.loadImage(context, imageUrl, glideOptionsBuilder, imageView);
    }

    public final Uri saveImageToUri(Context context, ImageView imageView) {

        Drawable drawable = imageView.getDrawable();
        // Works when the view holds a BitmapDrawable, which Glide sets for a bitmap loaded by
        // loadImage; any other drawable type throws a ClassCastException here.
        Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        // insertImage returns null when the insert fails; String.valueOf turns that into the text
        // null, which Uri.parse still accepts.
        String title2 = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "."+ UUID.randomUUID().toString()+".png", "pendingImage");
        Uri saveImageUri = Uri.parse(String.valueOf(title2));

        return saveImageUri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        sheetView = inflater.inflate(R.layout.bottom_sheet4_layout, container, false);
        final Context context = sheetView.getContext();

        Button button = sheetView.findViewById(R.id.close_button);
        button.setOnClickListener( v -> dismiss());
        // Raised before the fetch starts, so the first location update after the map exists places
        // the marker.
        awaitingLocation = true;

        // hostActivity is already set because onAttach runs before onCreateView.
        fetchProduct(hostActivity, sheetView, context);

        return sheetView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the client built most recently by setupLocationClient; if showLocation never ran,
        // apiClient is still null and nothing is called.
        if (apiClient != null) apiClient.b();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Called after super.onAttach, so getActivity() returns the activity being attached.
        hostActivity = getActivity();
    }

    @Override
    public void a(e.h.a.c.e.b_2 connectionResult) {
    }

    @Override
    public void a(b_2 googleMap) {

        this.googleMap = googleMap;

        this.googleMap.a().a(false);
        this.googleMap.a().b(false);
        this.googleMap.a(true);

        // apiClient was built by showLocation before getMapAsync was called, so it is set by the
        // time this callback runs.
        apiClient.a();
        this.googleMap.a(4);

        // Below API 23, runtime permissions do not apply, so only devices on API 23 or later check
        // whether fine location has been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(sheetView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {



            // Rebuilds the client a second time; setupLocationClient calls b() on the client that
            // showLocation created before replacing it.
            setupLocationClient(sheetView);
            this.googleMap.b(true);
        }
    }

    public final void setupLocationClient(View view) {
        if (apiClient != null) apiClient.b(); // the client it replaces stops its location updates
        // Registers this fragment for both callback interfaces, so b(Bundle), a(int) and
        // a(e.h.a.c.e.b_2) receive the client's calls.
        apiClient = new e.h.a.c.e.m.d_2.a(view.getContext())
                .a((e.h.a.c.e.m.d_2.b_2)this)
                .a((e.h.a.c.e.m.d_2.c_2)this)
                .a(e.h.a.c.i.b_2.c).a();
        apiClient.a();
    }


    @Override
    public void b(Bundle bundle) {

        LocationRequest locationRequest = new LocationRequest();
        // Both intervals are 1000 ms, so updates are requested about once per second; only the
        // first one while awaitingLocation is raised changes the map.
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);

        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        try {
            // Passing this makes a(Location) the receiver of the updates requested here.
            e.h.a.c.i.b_2.d.a(apiClient, locationRequest, this);
        }catch (Exception e) {
            // Any exception is logged under this tag; no updates arrive in that case, and
            // awaitingLocation stays raised.
            Log.d("Stupid loc. error", "Api client not connected");
        }
    }

    @Override
    public void a(int i) {
    }
}
