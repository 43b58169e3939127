package market.veepee.thunda.ui.Destination;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputEditText;

import e.h.a.c.j.b_2;
import e.h.a.c.j.i.c_2;

import app.home.tabs.destination.DestinationPermissionListener;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import market.veepee.thunda.R;

/**
 * Embark's second step: where the trip goes. The typed destination and its description are kept
 * in the "LatLng" preferences as Dest and DestDesc, and the position the geocoder finds for it as
 * Lat2 and Lng2, the keys WebActivity reads.
 */
public class DestinationFragment extends Fragment implements e.h.a.c.j.d_2 {

    public View rootView;
    public SharedPreferences prefs;
    public Geocoder geocoder;
    public b_2 map;
    public e.h.a.c.j.i.b_2 destinationMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_destination, container, false);
        Context context = rootView.getContext();
        prefs = context.getSharedPreferences("LatLng", Context.MODE_PRIVATE);
        geocoder = new Geocoder(context);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_dest);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.map_dest, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);

        TextInputEditText address = rootView.findViewById(R.id.dest_address);
        TextInputEditText address_desc = rootView.findViewById(R.id.dest_address_desc);
        address.setText(prefs.getString("Dest", ""));
        address_desc.setText(prefs.getString("DestDesc", ""));

        rootView.findViewById(R.id.dest_save).setOnClickListener(v -> saveDestination(
                Objects.requireNonNull(address.getText()).toString(),
                Objects.requireNonNull(address_desc.getText()).toString()));

        return rootView;
    }

    /**
     * Keeps the destination and its description, drops the position of the previous one and asks
     * the geocoder for the new one.
     */
    public final void saveDestination(String dest, String destDesc) {
        prefs.edit().putString("Dest", dest).putString("DestDesc", destDesc)
                .remove("Lat2").remove("Lng2").commit();

        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(dest, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    onGeocoded(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    onGeocoded(null);
                }
            });
        } else {
            // The older lookup blocks, so it runs off the main thread.
            new Thread(() -> {
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocationName(dest, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                onGeocoded(addresses);
            }).start();
        }
    }

    /** Stores the first position found as Lat2/Lng2 and marks it; may be called off the main thread. */
    public final void onGeocoded(List<Address> addresses) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (addresses == null || addresses.isEmpty()) {
                Toast.makeText(rootView.getContext(), "We could not find this destination on the map", Toast.LENGTH_LONG).show();
                return;
            }
            prefs.edit().putString("Lat2", String.valueOf(addresses.get(0).getLatitude()))
                    .putString("Lng2", String.valueOf(addresses.get(0).getLongitude())).commit();
            Toast.makeText(rootView.getContext(), "Destination set", Toast.LENGTH_LONG).show();
            showDestination();
        });
    }

    /** Marks the stored destination position, if any, once the map is ready. */
    public final void showDestination() {
        String lat = prefs.getString("Lat2", "");
        String lng = prefs.getString("Lng2", "");
        if (map == null || lat.isEmpty() || lng.isEmpty()) return;

        if (destinationMarker != null)
            destinationMarker.a();

        LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        c_2 markerOptions = new c_2();
        markerOptions.a(latLng);
        markerOptions.p = "Destination";
        destinationMarker = map.a(markerOptions);
        map.b(e.h.a.c.e.r.e_2.a(latLng, 14F));
    }

    @Override
    public void a(b_2 map) {
        this.map = map;
        map.a(4);

        // Without fine location the dialog's OK button requests it, as on the first step.
        if (ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.b(true);
        } else {
            new AlertDialog.Builder(rootView.getContext())
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK", new DestinationPermissionListener(this))
                    .create().show();
        }

        showDestination();
    }
}
