package market.veepee.thunda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import common.util.net.connectivity.NetworkUtils;

/**
 * Registered by SplashActivity for connectivity changes: tells the user when the network is gone,
 * since every screen needs it.
 */
public class Prerequisite extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetworkUtils.isNetworkAvailable(context))
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
    }
}
