/*
 * Shows the user's position on a map and collects the pickup address and its description for the
 * embark flow. onCreateView resets the per-view flags, builds the API client, and finds or creates
 * the SupportMapFragment at R.id.map_loc, with this fragment as its map callback. It then fills
 * the two address fields from a pending address, from the "LatLng" preferences, or from the
 * profile table, in that order. Once a(b_2) receives the map, it checks the fine-location
 * permission and rebuilds the client. b(Bundle) requests updates every second, and each fix
 * arrives in a(Location). That method redraws the marker, writes the coordinates to the profile
 * table and sends them to the server once per view. The address text is saved to preferences on
 * focus changes and in onStop, and the client is released in onDestroyView.
 */
package market.veepee.thunda.ui.Location;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputEditText;

import e.h.a.c.e.r.e_2;
import e.h.a.c.i.a;
import e.h.a.c.j.b_2;
import e.h.a.c.j.i.c_2;
import common.util.net.connectivity.NetworkUtils;

import app.journey.ServerRepository;
import app.journey.DatabaseHelper;

import java.util.Objects;

import market.veepee.thunda.EmbarkActivity;
import market.veepee.thunda.R;

/**
 * The fragment serves as the map callback, the location listener and both client callback
 * interfaces, so one instance receives all of these events.
 */
public class LocationFragment extends Fragment implements e.h.a.c.j.d_2, e.h.a.c.e.m.d_2.b_2, e.h.a.c.e.m.d_2.c_2, a {

    /**
     * Assigned only in a(b_2); null until the map arrives for this instance.
     */
    public b_2 map;
    public e.h.a.c.e.m.d_2 apiClient;
    public View rootView;
    /**
     * The marker from the latest fix; its a() is called before the next marker is placed.
     */
    public e.h.a.c.j.i.b_2 locationMarker;
    public SupportMapFragment mapFragment;
    /**
     * Set to true in onCreateView so that the camera move, the loader hiding and the toast happen
     * on the first fix of each view.
     */
    public boolean firstFix = false;
    public Bundle savedInstanceState;
    /**
     * The "LatLng" preferences file, which holds the Lat, Lng, Address and AddressDesc keys.
     */
    public SharedPreferences prefs = null;
    /**
     * Limits the server update to one per inflated view; reset at the start of onCreateView(LayoutInflater,
     * ViewGroup, Bundle).
     */
    public boolean locationSent;

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        // Reset on every view, so each newly created view may send one location update.
        locationSent = false;

        this.savedInstanceState = savedInstanceState;

        // Sets the static paused and initialized flags of EmbarkActivity each time this view is
        // created.
        EmbarkActivity.paused = false;

        EmbarkActivity.initialized = true;

        firstFix = true;

        rootView = inflater.inflate(
                R.layout.fragment_location, container, false);

        Context context = rootView.getContext();

        prefs = context.getSharedPreferences(
                "LatLng", Context.MODE_PRIVATE);

        // buildApiClient releases any client left from an earlier view before it makes a new one.
        buildApiClient();

        if(getParentFragmentManager()!=null) {
            mapFragment = (SupportMapFragment) getParentFragmentManager().findFragmentById(R.id.map_loc);

            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }

            SupportMapFragment currentMapFragment = mapFragment;

            // If the parent manager has no map fragment yet, a new SupportMapFragment is put into
            // R.id.map_loc. commit() runs the transaction later, but getMapAsync is still called
            // on the new instance below.
            if (currentMapFragment == null) {
                FragmentTransaction fragmentTransaction = null;

                if (getParentFragmentManager() != null)
                    fragmentTransaction = getParentFragmentManager().beginTransaction();

                currentMapFragment = new SupportMapFragment();

                if (fragmentTransaction != null) {
                    fragmentTransaction.replace(R.id.map_loc, currentMapFragment);
                    fragmentTransaction.commit();
                }
            }

            currentMapFragment.getMapAsync(this);
        }

        if (prefs.contains("Lat") && prefs.contains("Lng")) {
            // map is assigned only in a(b_2), so on the first inflation of this instance it is
            // null and the saved marker is skipped; this runs only when a map came from an earlier
            // view.
            if (map != null) {

                String lat = prefs.getString("Lat", "");

                String lng = prefs.getString("Lng", "");

                // Double.parseDouble throws NumberFormatException if a stored Lat or Lng value is
                // not a number.
                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                c_2 markerOptions = new c_2();
                markerOptions.a(latLng);
                map.a(markerOptions);
            }
        }

        TextInputEditText address = rootView.findViewById(R.id.loc_address);

        TextInputEditText address_desc = rootView.findViewById(R.id.loc_address_desc);

        // A pending address takes priority over the saved one. It is shown, "" is passed to
        // ServerRepository.savePendingAddress, and the description field is blanked.
        if(!rootView.getContext().getSharedPreferences("Pending", Context.MODE_PRIVATE).getString("PendingAddress", "").equals("")){
            address.setText(rootView.getContext().getSharedPreferences("Pending", Context.MODE_PRIVATE).getString("PendingAddress", ""));
            ServerRepository.savePendingAddress(rootView.getContext(), "");
            address_desc.setText("");
        }else
            if(prefs.contains("Address") && prefs.contains("AddressDesc")){
                address.setText(prefs.getString("Address", ""));
                address_desc.setText(prefs.getString("AddressDesc", ""));
            }else {
                // Last resort: the address comes from the profile row of the current user.
                String userID = ServerRepository.getUserId(context);
                DatabaseHelper database = DatabaseHelper.getInstance(context, null);
                SQLiteDatabase db = database.getWritableDatabase();
                String command = "Select * from profile where User_id = ?";
                Cursor profileCursor = db.rawQuery(command, new String[]{userID});
                // The result of moveToFirst is not checked, so if the profile has no row for this
                // user, the getString call that follows throws.
                profileCursor.moveToFirst();
                String currentAddress = profileCursor.getString(profileCursor.getColumnIndex("Address"));
                profileCursor.close();
                address.setText(currentAddress);

                // The same profile row is read again, this time for its Description column.
                userID = ServerRepository.getUserId(context);
                database = DatabaseHelper.getInstance(context, null);
                db = database.getWritableDatabase();
                command = "Select * from profile where User_id = ?";
                profileCursor = db.rawQuery(command, new String[]{userID});
                profileCursor.moveToFirst();
                String currentAddressDesc = profileCursor.getString(profileCursor.getColumnIndex("Description"));
                profileCursor.close();

                address_desc.setText(currentAddressDesc);
            }

        // hasFocus is ignored, so both gaining and losing focus write both fields; commit() writes
        // the preferences to disk synchronously.
        address.setOnFocusChangeListener((view, hasFocus) -> {
            String currentAddress = Objects.requireNonNull(address.getText()).toString();
            String currentAddressDesc = Objects.requireNonNull(address_desc.getText()).toString();

            prefs.edit().putString("Address", currentAddress).commit();
            prefs.edit().putString("AddressDesc", currentAddressDesc).commit();
        });

        // Same save as above, so leaving either field stores the current pair.
        address_desc.setOnFocusChangeListener((view, hasFocus) -> {
            String currentAddress = Objects.requireNonNull(address.getText()).toString();
            String currentAddressDesc = Objects.requireNonNull(address_desc.getText()).toString();

            prefs.edit().putString("Address", currentAddress).commit();
            prefs.edit().putString("AddressDesc", currentAddressDesc).commit();
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        // Keep the entered address when leaving the screen.
        TextInputEditText address = rootView.findViewById(R.id.loc_address);

        TextInputEditText address_desc = rootView.findViewById(R.id.loc_address_desc);

        String currentAddress = Objects.requireNonNull(address.getText()).toString();
        String currentAddressDesc = Objects.requireNonNull(address_desc.getText()).toString();

        // Each field is saved with its own edit() and commit(), one synchronous write per key.
        prefs.edit().putString("Address", currentAddress).commit();
        prefs.edit().putString("AddressDesc", currentAddressDesc).commit();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The location updates end with the view.
        releaseApiClient();
        // The client is released before the superclass destroys the view.
        super.onDestroyView();
    }

    @Override
    public void a(Location location) {

        // A fix that comes before the map is ready is let go; the next one finds the map.
        if (map == null) return;

        // Runs only when an earlier fix placed a marker; the first fix of a fresh instance has
        // none.
        if(locationMarker != null)
            locationMarker.a();

        // Every fix with the map replaces the marker and is written to the profile table,
        // whatever firstFix is.
        LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
        c_2 markerOptions = new c_2();
        markerOptions.a(latLng);
        markerOptions.p = "You are around here";
        markerOptions.v = true;
        markerOptions.r = e_2.a(60F);

        locationMarker = map.a(markerOptions);

        // The first fix of each view moves the camera twice: first by e_2.a(latLng, 16F) and then
        // by a CameraPosition.
        if(firstFix){

            map.b(e_2.a(latLng, 16F));

            firstFix = false;

            rootView.findViewById(R.id.loaderFrame).setVisibility(View.GONE);

            Preconditions.checkNotNull(latLng, "location must not be null.");

            // CameraPosition takes its arguments in the order target, zoom, tilt and bearing.
            CameraPosition cameraPosition = new CameraPosition(latLng,16, 30, 370);

            map.a(e_2.a(cameraPosition));

            Toast toast = Toast.makeText(rootView.getContext(), "We found you!", Toast.LENGTH_LONG);

            toast.show();
        }

        DatabaseHelper database = DatabaseHelper.getInstance(rootView.getContext(), null);

        SQLiteDatabase db = database.getWritableDatabase();

        // There is no WHERE clause, so every row of the profile table gets these coordinates. The
        // doubles are written as quoted text.
        String command = "UPDATE profile SET Current_location_Long = '" + location.getLongitude() + "', Current_location_Lat = '" + location.getLatitude() + "'";

        db.execSQL(command);

        // The location is sent to the server only once per created view.
        if(NetworkUtils.isNetworkAvailable(rootView.getContext()))
            if(!locationSent) {
                ServerRepository.updateLocation(rootView.getContext(), ServerRepository.getUserId(rootView.getContext()), location.getLongitude(), location.getLatitude());
                // Set only after the send is attempted. While isNetworkAvailable returns false, each later fix
                // tries again.
                locationSent = true;
            }
    }

    @Override
    public void a(b_2 map) {

        // Stored before anything else, so that fixes from then on pass the null check in
        // a(Location).
        this.map = map;

        map.a(true);
        apiClient.a();

        this.map.a(4);

        // From API 23 on, fine location must be granted at runtime. Without it, the dialog's OK
        // button requests it with code 99, which is handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int hasLocationPermission = ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

            if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {

                // The client is rebuilt, releasing the current one, once the permission is known
                // to be granted.
                buildApiClient();
                this.map.b(true);

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());

                builder.setTitle("Location Permission Needed");

                builder.setMessage("This app needs the Location permission, please accept to use location functionality");

                DialogInterface.OnClickListener ok = (dialogInterface, i) -> requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);

                builder.setPositiveButton("OK", ok);


                builder.create().show();
            }
        } else {
            // Below API 23 the permission is granted at install, so only the client is rebuilt;
            // map.b(true) is called only on the runtime-grant paths.
            buildApiClient();
        }

    }

    /**
     * Registers this fragment for both client callback interfaces, stores the new client in
     * apiClient and calls a() on it.
     * The client it replaces is released first.
     */
    public final synchronized void buildApiClient() {
        // Releasing first keeps at most one client registered with this fragment as its listener.
        releaseApiClient();

        e.h.a.c.e.m.d_2.a builder = new e.h.a.c.e.m.d_2.a(rootView.getContext());
        builder.a((e.h.a.c.e.m.d_2.b_2)this);
        builder.a((e.h.a.c.e.m.d_2.c_2)this);
        // The builder receives e.h.a.c.i.b_2.c before the client is created.
        builder.a(e.h.a.c.i.b_2.c);

        apiClient = builder.a();

        apiClient.a();

    }

    /** Removes the location updates of apiClient, if any, and disconnects it. */
    public final void releaseApiClient() {
        // Nothing to release before the first build.
        if (apiClient == null) return;
        // The removal call is made only while c() returns true; b() is called in either case.
        if (apiClient.c()) e.h.a.c.i.b_2.d.a(apiClient, this);
        apiClient.b();
    }

    @Override
    public void a(int i) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 99, the one used by the dialog in a(b_2), is handled; other codes are
        // ignored.
        switch (requestCode) {
            case 99:
                // An empty grantResults array, for example from a request that was dismissed, is
                // treated as a denial and shows the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // The client is built here only if none exists; an existing client is
                        // kept.
                        if (apiClient == null)
                            buildApiClient();
                        // map is non-null here, because code 99 is requested only from a(b_2)
                        // after map has been assigned.
                        map.b(true);
                    }
                } else {
                    Toast.makeText(rootView.getContext(), "permission denied", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void a(e.h.a.c.e.b_2 connectionResult) {

    }

    @Override
    public void b(Bundle bundle) {

        // Asks for a fix every 1000 ms, with the fastest rate also at 1000 ms, at balanced power
        // accuracy.
        LocationRequest mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(1000L);

        mLocationRequest.setFastestInterval(1000L);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        apiClient.a();

        // If the request throws, only a debug log entry is written and no updates are requested by
        // this call.
        try {
            e.h.a.c.i.b_2.d.a(apiClient, mLocationRequest, this);
        } catch (Exception e) {

            Log.d("Stupid loc. error", "Api client not connected");
        }
    }
}
