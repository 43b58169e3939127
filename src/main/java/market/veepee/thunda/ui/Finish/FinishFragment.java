/*
 * Builds the booking review once, in onCreateView. It reads the pickup from the profile and the
 * destination from the LatLng preferences, derives distance, time and fare when both are known,
 * and fills the review texts. The pay button sends those values to WebActivity as intent extras;
 * if either end is missing it only toasts the reason from the distance line. The map callback
 * later adds markers for whichever ends are known.
 */
package market.veepee.thunda.ui.Finish;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputEditText;

import e.h.a.c.j.b_2;
import e.h.a.c.j.i.c_2;

import app.home.tabs.finish.FinishPermissionListener;
import app.journey.ServerRepository;

import java.util.Objects;

import market.veepee.thunda.R;
import market.veepee.thunda.WebActivity;

/**
 * Embark's last step: reviews the trip from the pickup (the profile's current location and the
 * "LatLng" Address) to the destination (Dest, Lat2, Lng2), and books it by opening WebActivity's
 * payment page with the trip's distance, time, fare, passenger count and product flag.
 */
public class FinishFragment extends Fragment implements e.h.a.c.j.d_2 {

    public View rootView;
    public SharedPreferences prefs;
    public b_2 map;
    /** Pickup and destination; null while unknown. */
    public LatLng from, to;
    /** Distance and time as JourneyFragment computes them: haversine in km, 50 s a km. */
    public long distance;
    /**
     * One 50 s step per started km: 3.2 km gives ceil 4 × 50 = 200 s.
     */
    public int seconds;
    /** The fare in whole naira: ₦500, and ₦100 a km. */
    public long fare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_finish, container, false);
        Context context = rootView.getContext();
        prefs = context.getSharedPreferences("LatLng", Context.MODE_PRIVATE);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_finish);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.map_finish, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);

        // Any RuntimeException from either lookup leaves from null, which later picks the "not
        // found" message and blocks payment.
        try {
            from = new LatLng(ServerRepository.getCurrentLatitude(context), ServerRepository.getCurrentLongitude(context));
        } catch (RuntimeException e) {
            // No profile row or no location fix yet.
            from = null;
        }
        String lat2 = prefs.getString("Lat2", "");
        String lng2 = prefs.getString("Lng2", "");
        // DestinationFragment removes Lat2 and Lng2 when a destination is saved and writes them
        // back only after geocoding succeeds, so an empty value means there is no position yet.
        to = lat2.isEmpty() || lng2.isEmpty() ? null : new LatLng(Double.parseDouble(lat2), Double.parseDouble(lng2));

        ((TextView) rootView.findViewById(R.id.finish_from)).setText("From: " + prefs.getString("Address", "") + " " + prefs.getString("AddressDesc", ""));
        ((TextView) rootView.findViewById(R.id.finish_to)).setText("To: " + prefs.getString("Dest", "") + " " + prefs.getString("DestDesc", ""));

        TextView distanceText = rootView.findViewById(R.id.finish_distance);
        TextView timeText = rootView.findViewById(R.id.finish_time);
        if (from != null && to != null) {
            // Fare uses the rounded distance while time uses the ceiling. For 12.6 km: distance
            // 13, seconds 13 × 50 = 650, shown as 10 min by integer division, fare 500 + 100 × 13
            // = ₦1800. For 12.4 km the distance is 12 but time still counts 13 km.
            double km = haversine(from, to);
            distance = Math.round(km);
            seconds = (int) (Math.ceil(km) * 50);
            distanceText.setText("Distance: " + distance + "km");
            timeText.setText("Est. time: " + (seconds / 60) + " min");
            fare = 500 + 100 * distance;
            ((TextView) rootView.findViewById(R.id.finish_fare)).setText("Fare: ₦" + fare);
        } else {
            // Only the distance line gets the reason; time and fare keep their layout text, and
            // this same text becomes the pay button's toast.
            distanceText.setText(from == null ? "We have not found you yet" : "Set your destination first");
        }

        TextInputEditText passengers = rootView.findViewById(R.id.finish_passengers);
        CheckBox withProduct = rootView.findViewById(R.id.finish_with_product);

        rootView.findViewById(R.id.finish_pay).setOnClickListener(v -> {
            if (from == null || to == null) {
                Toast.makeText(context, distanceText.getText(), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(context, WebActivity.class);
            // amount is sent as a String, distance as a long and seconds as an int, so the
            // receiver must read each one with the getter of the matching type.
            intent.putExtra("amount", String.valueOf(fare));
            intent.putExtra("distance", distance);
            intent.putExtra("seconds", seconds);
            // Sent as typed, possibly empty; requireNonNull throws if the field has no Editable.
            intent.putExtra("passenger_count", Objects.requireNonNull(passengers.getText()).toString());
            intent.putExtra("with_product", withProduct.isChecked() ? "yes" : "no");
            startActivity(intent);
        });

        return rootView;
    }

    /**
     * Great-circle distance in km on a sphere of radius 6371 km: h is the haversine of the central
     * angle, and 2·asin(√h) is the angle itself. Two points 0.1° of latitude apart on one meridian
     * give 0.001745 rad × 6371 ≈ 11.1 km.
     */
    public static double haversine(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude), lng1 = Math.toRadians(a.longitude);
        double lat2 = Math.toRadians(b.latitude), lng2 = Math.toRadians(b.longitude);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
        return 2 * Math.asin(Math.sqrt(h)) * 6371;
    }

    /**
     * Reads from and to as onCreateView left them; an end that is still null gets no marker.
     */
    @Override
    public void a(b_2 map) {
        this.map = map;
        map.a(4);

        if (ContextCompat.checkSelfPermission(rootView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.b(true);
        } else {
            // Without fine location, the dialog's OK hands this fragment to
            // FinishPermissionListener; the markers below are added whether or not permission is
            // granted.
            new AlertDialog.Builder(rootView.getContext())
                    .setTitle("Location Permission Needed")
                    .setMessage("This app needs the Location permission, please accept to use location functionality")
                    .setPositiveButton("OK", new FinishPermissionListener(this))
                    .create().show();
        }

        if (from != null) {
            c_2 pickup = new c_2();
            pickup.a(from);
            pickup.p = "Pickup";
            map.a(pickup);
        }
        // Only the destination takes part in the last call, with 12F; a trip without a destination
        // adds nothing here.
        if (to != null) {
            c_2 destination = new c_2();
            destination.a(to);
            destination.p = "Destination";
            map.a(destination);
            map.b(e.h.a.c.e.r.e_2.a(to, 12F));
        }
    }
}
