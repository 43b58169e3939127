/*
 * Bottom sheet that fetches one passenger's details from the backend, shows them with an avatar
 * and a map marker, and lets the user accept the journey. onAttach keeps the host activity;
 * onCreateView raises needsLocation and calls fetchPassenger, whose good reply fills the views,
 * wires the accept button and avatar tap, and hands the coordinates to showOnMap. showOnMap stores
 * them, builds a fresh client through setupMap and requests the map; a(b_2) stores and sets up the
 * map, and the first a(Location) call after that places the marker and camera. Failed fetches
 * retry every five seconds while the sheet is attached.
 */
package app.journey;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerMapSheet extends BottomSheetDialogFragment implements e.h.a.c.j.d_2, e.h.a.c.e.m.d_2.b_2, e.h.a.c.e.m.d_2.c_2, a {
  /**
   * Static: every fetch and accept request reads it, so it must be set before the sheet's view is
   * created.
   */
  public static String passengerId;

  public View rootView2;
  public e.h.a.c.e.m.d_2 apiClient2;
  /**
   * Zero means no passenger position yet; a(Location) then falls back to the device's own fix.
   */
  public double latitude = 0;
  public double longitude = 0;
  public b_2 map;
  public boolean needsLocation = false; // Set when the sheet opens, cleared after the first location update.
  public e.h.a.c.j.i.b_2 marker = null;
  public Activity activity;

  public final void loadImage(final Context ctx, final String url, RequestOptions options,
                        ImageView imageView) {
    try {
      // error and placeholder are set here and again through options; the default avatar is used
      // in both cases.
      Glide.with(ctx)
              .asBitmap()
              .load(url)
              .error(R.drawable.default_avatar)
              .placeholder(R.drawable.default_avatar)
              .apply(options)
              .listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                  final Handler handler = new Handler(Looper.getMainLooper());
                  // Retry the load after three seconds
                  handler.postDelayed(() -> {
                    if (!isAdded()) return; // not once the sheet is closed
                    loadImage(ctx, url, options, imageView);
                  }, 3000);
                  // Returning false lets Glide show the error drawable while the retry waits.
                  return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                  Bitmap bitmap = (Bitmap) resource;
                  return false;
                }
              })
              .into(imageView);
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
    this.rootView2 = inflater.inflate(R.layout.bottom_sheet3_layout, container, false);
    final Context context = this.rootView2.getContext();
    Button closeBtn = this.rootView2.findViewById(R.id.close_button);

    closeBtn.setOnClickListener(view -> {
      dismiss();
    });

    // Raised before the fetch so the first location update after the map is ready places the
    // marker.
    this.needsLocation = true;
    // this.activity is already set, because onAttach runs before onCreateView.
    fetchPassenger(this.activity, this.rootView2, context);
    return this.rootView2;
  }

  public final void fetchPassenger(final Activity activity, final View rootView, final Context context) {
    final String userId = ServerRepository.getUserId(context);
    final String url = "https://backend.example/terminal/app/fetch_passenger.php?user_id=" + userId + "&passenger_id=" + this.passengerId;
    // Each call, including each retry, builds a new RequestQueue; the error handler stops and
    // clears that queue before scheduling the next attempt.
    RequestQueue requestQueue = Volley.newRequestQueue(context);
    Request postRequest = new JsonObjectRequest(0, url, new JSONObject(),
            jsonObject -> {
              try {
                final JSONObject response = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(jsonObject)));

                // The string "0" in error marks success; any other value dismisses the sheet and
                // shows the server's message.
                if (response.getString("error").equals("0")) {
                  final Button acceptButton = (Button) rootView.findViewById(R.id.accept_button);
                  final ImageView image = (ImageView) rootView.findViewById(R.id.image);

                  // The accept handler is wired only after a successful fetch, so the button does
                  // nothing before the details arrive.
                  acceptButton.setOnClickListener(view -> {
                    final String id = this.passengerId; // passenger_id
                    rootView.findViewById(R.id.progressPassenger).setVisibility(View.VISIBLE);
                    // Accepting sends a GET with the user id and the passenger id as id.
                    final String acceptUrl = "https://backend.example/terminal/app/accept_journey.php?user_id=" + userId + "&id=" + id;
                    RequestQueue requestQueue2 = Volley.newRequestQueue(context);
                    Request postRequest2 = new JsonObjectRequest(0, acceptUrl, new JSONObject(),
                            jsonObject2 -> {
                              try {
                                final JSONObject response2 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(jsonObject2)));
                                final String error = response2.getString("error");
                                final String message = response2.getString("message");
                                final String title = response2.getString("title");
                                android.app.AlertDialog.Builder alert;

                                // On success the journey list is refreshed and the OK button opens
                                // JourneyActivity for the returned journey id, set both in the
                                // static field and as the journey_id extra.
                                if (error.equals("0")) {
                                  final String journeyId = response2.getString("journey_id");
                                  ServerRepository.retrieveJourneys(context);

                                  alert = new android.app.AlertDialog.Builder(context)
                                          .setTitle(title)
                                          .setMessage(message)
                                          .setPositiveButton("Ok", (dialog, which) -> {
                                            dialog.dismiss();
                                            JourneyActivity.journeyId = journeyId;
                                            final Intent journeyIntent = new Intent( context, JourneyActivity.class );
                                            journeyIntent.putExtra("journey_id", journeyId);
                                            startActivity(journeyIntent);
                                          })
                                          .setIcon(R.drawable.ic_done_green_24dp);
                                } else {
                                  // On refusal the sheet is dismissed before the server's title
                                  // and message are shown in a plain alert.
                                  dismiss();
                                  alert = new android.app.AlertDialog.Builder(context)
                                          .setTitle(title)
                                          .setMessage(message)
                                          .setPositiveButton("Ok", (dialog, which) -> {
                                            dialog.dismiss();
                                          });
                                }

                                alert.show();
                              } catch (JSONException error2) {
                                error2.printStackTrace();
                              }

                              // Runs after either branch and after a JSON error, so the spinner
                              // shown at the tap is hidden once a reply is handled.
                              rootView.findViewById(R.id.progressPassenger).setVisibility(View.GONE);
                            }, error -> {
                      // A failed accept is not retried: the queue is stopped, its tagged requests
                      // cancelled and its cache cleared, then a toast asks the user to try again.
                      requestQueue2.stop();
                      requestQueue2.cancelAll("TAG");
                      requestQueue2.getCache().clear();
                      Toast.makeText(activity, "Unable to connect. Try again", Toast.LENGTH_LONG).show();
                      rootView.findViewById(R.id.progressPassenger).setVisibility(View.GONE);
                    });
                    postRequest2.setTag("TAG");
                    requestQueue2.add(postRequest2);
                  });

                  final TextView nam = rootView.findViewById(R.id.name);
                  final TextView dist = rootView.findViewById(R.id.distance);
                  final TextView tL = rootView.findViewById(R.id.timeLeft);
                  final TextView loc = rootView.findViewById(R.id.location);
                  final TextView des = rootView.findViewById(R.id.destination);
                  final TextView ga = rootView.findViewById(R.id.goingAlone);
                  final TextView wp = rootView.findViewById(R.id.withProduct);
                  final TextView tf = rootView.findViewById(R.id.tFare);
                  // getString throws JSONException if any key is missing; the catch below then
                  // skips the rest, so no view is filled and the map is not shown.
                  final String name = response.getString("name");
                  final String distance = response.getString("distance");
                  final String timeLeft = response.getString("time_left");
                  final String location = response.getString("location");
                  final String destination = response.getString("destination");
                  final String goingAlone = response.getString("going_alone");
                  final String withProduct = response.getString("with_product");
                  final String tFare = response.getString("t_fare");
                  final String avatarUrl = response.getString("avatar");
                  final String longitude = response.getString("longitude");
                  final String latitude = response.getString("latitude");
                  RequestOptions options = new RequestOptions().fitCenter().placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar);
                  nam.setText(name);
                  dist.setText(distance);
                  tL.setText(timeLeft);
                  loc.setText(location);
                  des.setText(destination);
                  ga.setText(goingAlone);
                  wp.setText(withProduct);
                  tf.setText(tFare);
                  loadImage(context, avatarUrl, options, image);
                  // Tapping the avatar saves the bitmap currently shown into MediaStore and opens
                  // ImageViewerActivity with that URI, passing the avatar URL as the original
                  // extra.
                  image.setOnClickListener(view -> {
                    final Uri uri = this.createTempImageUri(context, image); // the avatar as shown when tapped
                    final Intent viewImage = new Intent(context, ImageViewerActivity.class);
                    viewImage.setDataAndType(uri, "image/*");
                    viewImage.putExtra("original", avatarUrl);
                    context.startActivity(viewImage);
                  });
                  // Longitude goes first, matching showOnMap's parameter order.
                  showOnMap(rootView, Double.parseDouble(longitude), Double.parseDouble(latitude));
                } else {
                  dismiss();
                  new android.app.AlertDialog.Builder(context)
                          .setTitle("An error occurred")
                          .setMessage(response.getString("message"))
                          .setPositiveButton("Ok", (dialog, which) -> {
                            dialog.dismiss();
                          })
                          .show();
                }
              } catch (JSONException error) {
                error.printStackTrace();
              }
              // Runs after the success branch, the server-error branch and a JSON error alike.
              rootView.findViewById(R.id.progressPassenger).setVisibility(View.GONE);
            }, error -> {
              // Same cleanup as for accept, but the fetch is retried after five seconds instead of
              // giving up.
              requestQueue.stop();
              requestQueue.cancelAll("TAG");
              requestQueue.getCache().clear();
              Toast.makeText(activity, "No internet connection. Retrying...", Toast.LENGTH_LONG).show();
              final Handler handler = new Handler(Looper.getMainLooper());
              // Retry the fetch after five seconds
              handler.postDelayed(() -> {
                if (!isAdded()) return; // not once the sheet is closed
                fetchPassenger(activity, rootView, context);
              }, 5000);
            });
    postRequest.setTag("TAG");
    requestQueue.add(postRequest);
  }

  /**
   * Takes longitude before latitude; both are stored so a(Location) can put the marker on the
   * passenger rather than the device.
   */
  public final void showOnMap(View rootView, double longitude, double latitude) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.setupMap(rootView);
    SupportMapFragment mapFragment = (SupportMapFragment) FragmentManager.findFragment(rootView.findViewById(R.id.mapPassenger));
    mapFragment.getMapAsync(this);
    mapFragment.getMapAsync(this);

    // this.map is only set in a(b_2), so until that has run this block is skipped and the marker
    // comes from a(Location) instead.
    if (this.map != null) {
      final LatLng where = new LatLng(latitude, longitude);
      b_2 map = this.map;
      c_2 markerOptions = new c_2();
      markerOptions.a(where);
      map.a(markerOptions);
    }
  }

  /**
   * Builds a new client with this sheet registered for both callback interfaces, then calls a() on
   * it; it runs from showOnMap and again from a(b_2) once location permission is confirmed.
   */
  public final void setupMap(View rootView) {
    if (this.apiClient2 != null) this.apiClient2.b(); // the client it replaces stops its location updates
    e.h.a.c.e.m.d_2.a client = new e.h.a.c.e.m.d_2.a(rootView.getContext());
    client.a((e.h.a.c.e.m.d_2.b_2) this);
    client.a((e.h.a.c.e.m.d_2.c_2) this);
    client.a(e.h.a.c.i.b_2.c);
    this.apiClient2 = client.a();
    this.apiClient2.a();
  }

  @Override
  public void b(Bundle connectionHint) {
    // Asks for updates every 1000 ms, no faster, at balanced power accuracy.
    LocationRequest mLocationRequest = new LocationRequest();
    mLocationRequest.setInterval(1000);
    mLocationRequest.setFastestInterval(1000);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    // Subscribe this sheet to location updates through the API client
    try {
      // Any exception from the subscription, such as a client that is not connected, is only
      // logged.
      e.h.a.c.i.b_2.d.a(this.apiClient2, mLocationRequest, this);
    } catch (Exception ex) {
      Log.d("Stupid loc. error", "Api client not connected");
    }
  }

  @Override
  public void a(e.h.a.c.e.b_2 connection) {
  }

  @Override
  public void a(int cause) {
  }

  @Override
  public void a(Location location) {
    if (this.map == null) return; // no map yet: needsLocation stays raised for the next update
    if (this.needsLocation) {
      final LatLng latLng;

      // Passenger coordinates win when both are non-zero; for example latitude 6.5 and longitude
      // 3.4 place the marker there, while a passenger exactly on the equator or prime meridian
      // falls back to the device fix.
      if (this.latitude != 0 && this.longitude != 0) {
        latLng = new LatLng(this.latitude, this.longitude);
      } else {
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
      }

      final c_2 text = new c_2();
      text.a(latLng);
      text.p = "Your Current Location";
      text.v = true;
      text.r = e.h.a.c.e.r.e_2.a(60.0F);
      final b_2 map = this.map;
      c_2 markerOptions = new c_2();
      markerOptions.a(latLng);
      // this.map is set: updates wait for it above.
      this.marker = map.a(markerOptions);

      // The camera moves to the point at zoom 16 only when adding the marker returned one.
      if (this.marker != null) {
        this.map.b(e.h.a.c.e.r.e_2.a(latLng, 16.0F));
      }

      // Lowered so later updates, arriving every second, leave the marker and camera alone.
      this.needsLocation = false;
    }
  }

  @Override
  public void a(b_2 map) {
    // Stored first so that a(Location) and showOnMap can use the map from now on.
    this.map = map;
    map.a().a(false);
    map.a().b(false);
    map.a(true);
    // apiClient2 exists here because showOnMap runs setupMap before requesting the map.
    this.apiClient2.a();
    map.a(4);

    // Runtime permissions start at Android 6.0; from there on, without fine location permission
    // the method stops before setupMap and map.b(true).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(this.rootView2.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
    }

    // Replaces the client built in showOnMap; setupMap calls b() on the old one first.
    this.setupMap(this.rootView2);
    map.b(true);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Calls b() on the current client, the same call setupMap makes on a client it replaces.
    if (this.apiClient2 != null) this.apiClient2.b();
  }

  @Override
  public void onAttach(Context ctx) {
    super.onAttach(ctx);
    this.activity = getActivity();
  }

  public final Uri createTempImageUri(final Context context, final ImageView imageView) {
    // Reads the bitmap behind whatever drawable Glide has currently set, so the viewer opens what
    // is on screen at tap time.
    final BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable().getCurrent();
    Bitmap bitmap = drawable.getBitmap();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
    // Each tap inserts a new MediaStore image with a random name starting with a dot and the
    // description pendingImage; the returned content URI string is parsed back into a Uri.
    String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "." + UUID.randomUUID() + ".png", "pendingImage");
    return Uri.parse(String.valueOf(path));
  }
}
