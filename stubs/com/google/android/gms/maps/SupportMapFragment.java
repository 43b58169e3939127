package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import e.h.a.c.j.b_2;
import e.h.a.c.j.d_2;

/**
 * Stand-in for Play services' map fragment: a real Fragment with an empty frame for a view (nothing
 * is drawn) that owns one stand-in map (e.h.a.c.j.b_2). getMapAsync(callback) hands that map to the
 * callback's onMapReady on the main thread.
 */
public class SupportMapFragment extends Fragment {
    private final b_2 map = new b_2();

    public SupportMapFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Gets the map: callback.a(map) runs on the main thread. */
    public void getMapAsync(d_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(map));
    }
}
