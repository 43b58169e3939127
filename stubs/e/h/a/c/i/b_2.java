package e.h.a.c.i;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.LocationRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import e.h.a.c.e.m.Api;
import e.h.a.c.e.m.d_2;

/**
 * Stand-in for Play services' location services: c is the location API added to an API client, and
 * d the fused location provider, whose a(client, request, listener) requests location updates. With
 * no Play services here, the request is handed on to the platform's LocationManager: the listener
 * gets the newest last known fix of the GPS and network providers, then each later fix those
 * providers report, at the interval asked, all on the main thread, until the client disconnects.
 * a(client, listener) removes the listener's updates.
 */
public final class b_2 {

    public static final Api c = new Api();

    public static final FusedLocationApi d = new FusedLocationApi();

    private b_2() {
    }

    /** Stand-in for the fused location provider. */
    public static final class FusedLocationApi {
        private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /** The platform listeners registered for each of the app's listeners (which they hold weakly, so
         *  that this map keeps no screen alive). */
        private final Map<a, List<android.location.LocationListener>> registered = new WeakHashMap<>();

        private FusedLocationApi() {
        }

        /** Requests location updates for listener; the client must be connected. */
        public void a(d_2 client, LocationRequest request, a listener) {
            if (!client.c()) {
                throw new IllegalStateException("API client is not connected");
            }
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location lastFix = null;
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) continue;
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (lastFix == null || fix.getTime() > lastFix.getTime())) {
                    lastFix = fix;
                }
            }
            if (lastFix != null) {
                final Location first = lastFix;
                mainHandler.postAtTime(() -> listener.a(first), listener, SystemClock.uptimeMillis());
            }
            WeakReference<a> target = new WeakReference<>(listener);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    a app = target.get();
                    if (app != null) app.a(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) continue;
                manager.requestLocationUpdates(provider, request.getInterval(), 0F, platformListener, Looper.getMainLooper());
            }
            registered.computeIfAbsent(listener, k -> new ArrayList<>()).add(platformListener);
            client.onDisconnect(() -> {
                mainHandler.removeCallbacksAndMessages(listener);
                manager.removeUpdates(platformListener);
            });
        }

        /** Removes the location updates requested for listener; the client must be connected. */
        public void a(d_2 client, a listener) {
            if (!client.c()) {
                throw new IllegalStateException("API client is not connected");
            }
            mainHandler.removeCallbacksAndMessages(listener);
            List<android.location.LocationListener> platformListeners = registered.remove(listener);
            if (platformListeners == null) return;
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (android.location.LocationListener platformListener : platformListeners) {
                manager.removeUpdates(platformListener);
            }
        }
    }
}
