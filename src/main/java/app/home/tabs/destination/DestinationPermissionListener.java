/*
 * Dialog click handler that asks the fragment's host activity for ACCESS_FINE_LOCATION with
 * request code 99, whichever button was pressed, because onClick ignores which; requireActivity
 * throws if the fragment is no longer attached.
 */
package app.home.tabs.destination;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import market.veepee.thunda.ui.Destination.DestinationFragment;

public class DestinationPermissionListener implements DialogInterface.OnClickListener {

    public final DestinationFragment fragment;

    public DestinationPermissionListener(DestinationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(fragment.requireActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},  99);
    }
}
