package app.home.tabs.destination;

import android.Manifest;
import android.content.DialogInterface;

import c.j.e.a;

import market.veepee.thunda.ui.Destination.DestinationFragment;

public class DestinationPermissionListener implements DialogInterface.OnClickListener {

    public final DestinationFragment fragment;

    public DestinationPermissionListener(DestinationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        a.a(fragment.O(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},  99);
    }
}
