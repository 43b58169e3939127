package market.veepee.thunda.ui.Passengers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.a0.t;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.synnapps.carouselview.CarouselView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.badge.BadgeDrawable;
import e.h.a.b.d0.i_2;
import e.h.a.b.d0.k_2;
import e.h.a.b.r;
import e.h.a.c.i.a;
import e.h.a.c.j.b_2;
import e.h.a.c.j.i.c_2;
import common.util.net.connectivity.NetworkUtils;

import app.home.tabs.passengers.PassengersPlayerListener;
import app.journey.DatabaseHelper;
import app.journey.core.Passenger;
import app.journey.PassengerAdapter;
import app.journey.ServerRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.apache.commons.text.StringEscapeUtils;

import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.HowActivity;
import market.veepee.thunda.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengersFragment extends Fragment implements e.h.a.c.j.d_2, e.h.a.c.e.m.d_2.b_2, e.h.a.c.e.m.d_2.c_2, a {

    public View rootView;
    public List<Passenger> passengerList;
    public int passengerCount;
    public List<String> passengerIds, newPassengerIds;
    public String userId;
    public SharedPreferences preferences = null;
    public e.h.a.c.e.m.d_2 apiClient;
    public b_2 googleMap;
    public e.h.a.c.j.i.b_2 currentLocationMarker;
    public SupportMapFragment mapFragment;

    public RequestQueue requestQueue;
    /** Runs the one polling chain: each poll is posted in place of any poll still pending. */
    public final Handler pollHandler = new Handler(Looper.getMainLooper());
    /** The how-to video's player, released with the view. */
    public r videoPlayer;

    /**
     * This is static, so the armed state is shared by every instance and survives the view being
     * recreated. After one tap, the next tap on any player view opens the video.
     */
    public static boolean externalOpenArmed;

    public SQLiteDatabase database;
    public boolean passengersChanged;

    public boolean dataLoaded, locationSaved, retryScheduled;

    public int[] carouselImages = new int[]{R.drawable.a, R.drawable.b,
            R.drawable.c, R.drawable.l,};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_passengers, container, false);

        CarouselView carouselView = rootView.findViewById(R.id.carousel1);
        // The page count follows carouselImages, so a new image only needs a new entry in that
        // array.
        carouselView.setPageCount(carouselImages.length);
        carouselView.setImageListener((position, imageView) -> {
            imageView.setImageResource(carouselImages[position]);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(v -> {
                Intent intent = new Intent(rootView.getContext(), HowActivity.class);
                intent.putExtra("tutorial", "passengers");
                startActivity(intent);
            });
        });
        carouselView.a();

        Context context = rootView.getContext();

        preferences = context.getSharedPreferences("LatLng", Context.MODE_PRIVATE);
        buildGoogleApiClient();

        mapFragment = (SupportMapFragment) FragmentManager.findFragment(rootView.findViewById(R.id.mapPassengers));
        if (mapFragment != null) {
            mapFragment.getMapAsync(PassengersFragment.this);
        } else {
            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager != null ? fragmentManager.beginTransaction() : null;
            SupportMapFragment supportMapFragment = new SupportMapFragment();
            if (fragmentTransaction != null) {
                fragmentTransaction.replace(R.id.mapPassengers, supportMapFragment);
                fragmentTransaction.commit();
            }
            supportMapFragment.getMapAsync(PassengersFragment.this);
        }

        // Both keys must be present. The values are stored as strings and parsed, so a non-numeric
        // value throws NumberFormatException here.
        if (preferences.contains("Lat") && preferences.contains("Lng")) {
            // The map is only received through the a(b_2) callback, so the stored marker is drawn
            // only when a map was already set at this point.
            if (googleMap != null) {
                String lat = preferences.getString("Lat", "");
                String lng = preferences.getString("Lng", "");

                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                c_2 markerOptions = new c_2();
                markerOptions.a(latLng);
                googleMap.a(markerOptions);
            }
        }

        passengerIds = new ArrayList<>();

        dataLoaded = false;
        retryScheduled = false;
        userId = ServerRepository.getUserId(context);

        rootView.findViewById(R.id.readButton).setOnClickListener(v -> {
            Intent intent = new Intent(context, HowActivity.class);
            intent.putExtra("tutorial", "passengers");
            startActivity(intent);
        });

        rootView.findViewById(R.id.btvIcon).setOnClickListener(v -> {
            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
            webIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            context.startActivity(webIntent);
        });

        SimpleExoPlayerView simpleExoPlayerView = rootView.findViewById(R.id.bTVView);
        SpinKitView spinKitView = rootView.findViewById(R.id.progressBarbTV);

        rootView.findViewById(R.id.bTVPlay).setOnClickListener(v -> {
            try {
                // Create a TrackSelector
                i_2 bandwidthMeter = new i_2();
                e.h.a.b.b0.a.a_2 videoTrackSelectionFactory =
                        new e.h.a.b.b0.a.a_2(bandwidthMeter);
                e.h.a.b.b0.c_2 trackSelector =
                        new e.h.a.b.b0.c_2(videoTrackSelectionFactory);

                // Create a player instance.
                if (videoPlayer != null) videoPlayer.a();
                r player = t.a(context, trackSelector);
                videoPlayer = player;

                Uri videoUri = Uri.parse("https://www.transit.example/terminal/thunda/how1.mp4");
                // Produces DataSource instances through which media data is loaded.
                k_2 dataSourceFactory = new k_2("exoplayer_video");
                // Produces Extractor instances for parsing the media data.
                e.h.a.b.w.c_2 extractorsFactory = new e.h.a.b.w.c_2();
                // This is the MediaSource representing the media to be played.
                e.h.a.b.z.d_2 videoSource = new e.h.a.b.z.d_2(videoUri, dataSourceFactory, extractorsFactory, null, null);

                simpleExoPlayerView.setPlayer(player);
                player.b.a(videoSource);
                player.b.a(true);
                PassengersPlayerListener passengersPlayerListener = new PassengersPlayerListener(PassengersFragment.this, spinKitView);
                player.b.a(passengersPlayerListener);
            } catch (Exception e) {
                Log.e("TAG", "Error : " + e.toString());
            }

            simpleExoPlayerView.setVisibility(View.VISIBLE);
            spinKitView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bTVPlay).setVisibility(View.GONE);
            rootView.findViewById(R.id.bTVImage).setVisibility(View.GONE);

            // Do not display the spinner
            spinKitView.setVisibility(View.GONE);
            simpleExoPlayerView.setOnClickListener(v1 -> {
                // The first tap arms, the second tap opens the video externally
                if (!externalOpenArmed) {
                    externalOpenArmed = true;
                    Toast.makeText(context, "Tap again to open externally", Toast.LENGTH_LONG).show();
                } else {
                    externalOpenArmed = false;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setDataAndType(Uri.parse("https://www.transit.example/terminal/thunda/how1.mp4"),
                            "video/*");
                    context.startActivity(intent);
                }
            });

            rootView.findViewById(R.id.toFullscreen).setVisibility(View.VISIBLE);
            // Unlike the player view, this button opens the video externally on the first tap.
            rootView.findViewById(R.id.toFullscreen).setOnClickListener(v1 -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                intent.setDataAndType(Uri.parse("https://www.transit.example/terminal/thunda/how1.mp4"),
                        "video/*");
                context.startActivity(intent);
            });
        });

        rootView.findViewById(R.id.bTVMarquee).setSelected(true);

        // The first fetch runs 5 s after the view is created.
        schedulePoll(() -> refreshPassengers(context));

        return rootView;
    }

    /**
     * passengerList is cleared before each request because onFetchSuccess appends to it. While
     * HomeActivity.isForeground is false, this falls back to the fetchPassengers poll. Separately,
     * while NetworkUtils.isNetworkAvailable(context) returns false, this method posts itself again every 5 s.
     * Each poll is posted through schedulePoll, in place of the one pending, so one chain runs.
     */
    public final void refreshPassengers(Context context) {
        if (HomeActivity.isForeground) {
            // initialise the passenger list
            passengerList = new ArrayList<>();

            Context context1 = rootView.getContext();

            String URL = "https://transit.example/terminal/thunda/fetch_passengers.php?user_id=" + userId;

            try {
                // Instantiate the RequestQueue.
                if (requestQueue == null) requestQueue = Volley.newRequestQueue(context1);
                JSONArray jsonParam = new JSONArray();
                Request request = new JsonArrayRequest(0, URL, jsonParam,
                        response -> onFetchSuccess(context1, response), this::onFetchError);

                // TAG for the request, used to cancel the request
                request.setTag("TAG");
                // Add the request to the RequestQueue.
                requestQueue.add(request);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            schedulePoll(this::fetchPassengers);

        if (!NetworkUtils.isNetworkAvailable(context))
            schedulePoll(() -> refreshPassengers(context));
    }

    /**
     * This sends the same request as refreshPassengers but without the isNetworkAvailable check. While
     * HomeActivity.isForeground is false it posts itself again every 5 s instead of fetching.
     */
    public final void fetchPassengers() {
        retryScheduled = false;
        if (HomeActivity.isForeground) {
            // initialise the passenger list
            passengerList = new ArrayList<>();

            Context context = rootView.getContext();

            String URL = "https://transit.example/terminal/thunda/fetch_passengers.php?user_id=" + userId;

            try {
                // Instantiate the RequestQueue.
                if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
                JSONArray jsonParam = new JSONArray();
                Request request = new JsonArrayRequest(0, URL, jsonParam,
                        response -> onFetchSuccess(context, response), this::onFetchError);

                // TAG for the request, used to cancel the request
                request.setTag("TAG");
                // Add the request to the RequestQueue.
                requestQueue.add(request);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            schedulePoll(this::fetchPassengers);
    }

    public void onFetchSuccess(Context context, JSONArray response) {
        HomeActivity.restarting = true;

        try {
            // The response is turned back into text and run through unescapeJava before being
            // parsed again, so rows are read from that call's result and not from the response as
            // received.
            JSONArray jsonArray = new JSONArray(StringEscapeUtils.unescapeJava(String.valueOf(response)));

            // First let's update the passenger count
            passengerCount = jsonArray.length();

            // An empty list returns early. The next poll is still posted, but dataLoaded stays
            // false and the progress bar at the end is not hidden.
            if (passengerCount == 0) {
                rootView.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.recyclerViewPassengers).setVisibility(View.GONE);
                schedulePoll(this::fetchPassengers);
                return;
            } else {
                rootView.findViewById(R.id.errorText).setVisibility(View.GONE);
                rootView.findViewById(R.id.recyclerViewPassengers).setVisibility(View.VISIBLE);

                // i) At first we connect to the local database
                database = ServerRepository.getDatabase(context);

                // ii) Then we compare the current list with the new list of passengers.
                passengersChanged = false;
                // newPassengerIds is rebuilt on each response and holds the ids in response order.
                newPassengerIds = new ArrayList<>();
                newPassengerIds.clear();
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(j);

                    String id = jsonObject1.getString("id");
                    newPassengerIds.add(id);

                    // Before the first successful response passengerIds is empty, so no comparison
                    // is made; the first fill counts as a change. Step iii then fills the list
                    // because passengerIds is empty.
                    if (!passengerIds.isEmpty()) {
                        if (!passengerIds.contains(id) || passengerIds.size() != jsonArray.length())
                            passengersChanged = true;
                    } else {
                        passengersChanged = true;
                        passengerIds.clear();
                    }
                }

                // On a change, passengerIds is filled anew from this response in step iii.
                if (passengersChanged) passengerIds.clear();

                // iii) Update passenger list if needed
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("name");
                    String location = jsonObject.getString("location");
                    String destination = jsonObject.getString("destination");
                    String image = jsonObject.getString("image");

                    // Rows are only collected on the first fill or when a change was flagged.
                    // Otherwise passengerList stays as the empty list set by the fetch call.
                    if (passengersChanged || passengerIds.isEmpty()) {
                        passengerList.add(new Passenger(id, name, location, destination, image));
                        passengerIds.add(id);
                    }
                }

                // The adapter and badge are only rebuilt when a change was flagged, so an
                // unchanged poll leaves the current list on screen.
                if (passengersChanged) {
                    // With the passenger list, we create the adaptor
                    PassengerAdapter passengerAdapter = new PassengerAdapter(context, passengerList);

                    RecyclerView recyclerView = rootView.findViewById(R.id.recyclerViewPassengers);

                    recyclerView.setHasFixedSize(true);
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(linearLayoutManager);
                    recyclerView.setAdapter(passengerAdapter);

                    // The context must be an Activity holding a tabs view, or the cast fails. The
                    // badge goes on the first tab and shows the row count, for example 3 for three
                    // rows.
                    TabLayout tabLayout = ((Activity) context).findViewById(R.id.tabs);
                    BadgeDrawable badge = Objects.requireNonNull(tabLayout.getTabAt(0)).getOrCreateBadge();
                    badge.setBackgroundColor(Color.RED);
                    badge.setNumber(jsonArray.length());
                    if (jsonArray.length() == 0) badge.setVisible(false);
                    else badge.setVisible(true);
                }

                // The next poll is posted after every non-empty response, whether or not the list
                // changed.
                schedulePoll(this::fetchPassengers);

                dataLoaded = true;
            }

        } catch (JSONException e) {
            // A missing key or malformed row lands here before the next poll is posted, so this
            // path ends the 5 s polling chain; the progress bar is still hidden below.
            e.printStackTrace();
        }

        rootView.findViewById(R.id.progressBarPassenger).setVisibility(View.GONE);
    }

    public void onFetchError(VolleyError error) {
        requestQueue.stop();
        requestQueue.cancelAll("TAG");

        requestQueue.getCache().clear();
        // Started again, or no later fetch would be sent.
        requestQueue.start();

        // A failed fetch is tried again in 5 s unless a retry is already pending; fetchPassengers
        // clears retryScheduled when it runs.
        if (!retryScheduled) {
            retryScheduled = true;
            schedulePoll(this::fetchPassengers);
        }
    }

    /** Posts the next poll in 5 s in place of any poll still pending, so that one polling chain runs. */
    public final void schedulePoll(Runnable poll) {
        pollHandler.removeCallbacksAndMessages(null);
        pollHandler.postDelayed(poll, 5000);
    }

    /**
     * Each call builds and connects a new client and replaces apiClient. It runs during view setup
     * and again when the map arrives.
     * The client it replaces is released first.
     */
    public final synchronized void buildGoogleApiClient() {
        releaseApiClient();
        e.h.a.c.e.m.d_2.a builder = new e.h.a.c.e.m.d_2.a(rootView.getContext());
        builder.a((e.h.a.c.e.m.d_2.b_2) this);
        builder.a((e.h.a.c.e.m.d_2.c_2) this);
        builder.a(e.h.a.c.i.b_2.c);
        apiClient = builder.a();
        apiClient.a();
    }

    /** Removes the location updates of apiClient, if any, and disconnects it. */
    public final void releaseApiClient() {
        if (apiClient == null) return;
        if (apiClient.c()) e.h.a.c.i.b_2.d.a(apiClient, this);
        apiClient.b();
    }

    @Override
    public void b(Bundle bundle) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        apiClient.a();
        try {
            // If this throws, the error is only logged and no location updates are requested.
            e.h.a.c.i.b_2.d.a(apiClient, locationRequest, this);
        } catch (Exception e) {
            Log.d("Stupid loc. error", "Api client not connected");
        }
    }

    @Override
    public void a(int i) {

    }

    @Override
    public void a(e.h.a.c.e.b_2 connectionResult) {

    }

    @Override
    public void a(Location location) {
        // A fix that comes before the map is ready is let go; the next one finds the map.
        if (googleMap == null) return;

        // Removing the previous marker keeps a single current-location marker on the map.
        if (currentLocationMarker != null) {
            currentLocationMarker.a();
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        c_2 markerOptions = new c_2();
        markerOptions.a(latLng);
        markerOptions.p = "You are around here";
        markerOptions.v = true;
        markerOptions.r = e.h.a.c.e.r.e_2.a(60.0F);
        // googleMap must already have been set by a(b_2) when the first location arrives.
        currentLocationMarker = googleMap.a(markerOptions);

        // Show the current location in Google Map
        googleMap.b(e.h.a.c.e.r.e_2.a(latLng, 14f));
        rootView.findViewById(R.id.loaderFrame).setVisibility(View.GONE);
        CameraPosition pos = CameraPosition.builder().tilt(30f).bearing(370).target(latLng).zoom(14f).build();
        googleMap.a(e.h.a.c.e.r.e_2.a(pos));

        // There is no WHERE clause, so every row of profile gets the new coordinates. The values
        // come from doubles, not from text input.
        String queryString = "UPDATE profile SET Current_location_Long = \'" + (location.getLongitude()) + "\', Current_location_Lat = \'" + (location.getLatitude()) + "\'";
        DatabaseHelper.getInstance(rootView.getContext(), null).getWritableDatabase().execSQL(queryString);

        // Send the current location to the server once
        if (NetworkUtils.isNetworkAvailable(rootView.getContext()) && !locationSaved) {
            ServerRepository.updateLocation(rootView.getContext(), ServerRepository.getUserId(rootView.getContext()), location.getLongitude(), location.getLatitude());
            locationSaved = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                           String[] permissions,
                           int[] grantResults) {
        if (requestCode == 99) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Fine location is checked again before the map's location layer is enabled, and
                // googleMap must already be set.
                if (ContextCompat.checkSelfPermission(rootView.getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    if (apiClient == null) {
                        buildGoogleApiClient();
                    }
                    googleMap.b(true);
                }
            } else {

                // permission denied
                Toast.makeText(rootView.getContext(), "permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // dataLoaded is set again by the next fetch that loads the list.
        dataLoaded = false;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // What the view started ends with it: the polls, the location updates and the video.
        pollHandler.removeCallbacksAndMessages(null);
        if (requestQueue != null) requestQueue.cancelAll("TAG");
        releaseApiClient();
        if (videoPlayer != null) videoPlayer.a();
        super.onDestroyView();
    }

    @Override
    public void a(b_2 googleMap) {
        this.googleMap = googleMap;
        this.googleMap.a().a(false);
        this.googleMap.a().b(false);
        this.googleMap.a(true);
        apiClient.a();
        this.googleMap.a(4);
        // The client built during view setup is replaced here.
        buildGoogleApiClient();
        // Without the permission the location layer stays off until a permission result enables
        // it.
        if (ContextCompat.checkSelfPermission(rootView.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            this.googleMap.b(true);
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    99);
        }
    }

}
