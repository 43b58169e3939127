/*
 * Dialog click handler that requests ACCESS_FINE_LOCATION for the fragment's activity with request
 * code 99, ignoring which button fired it, so the result reaches that activity's permission
 * callback; requireActivity throws once the fragment is detached.
 */
package app.home.tabs.finish;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import market.veepee.thunda.ui.Finish.FinishFragment;

public class FinishPermissionListener implements DialogInterface.OnClickListener {

    public final FinishFragment fragment;

    public FinishPermissionListener(FinishFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(fragment.requireActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},99);
    }
}
