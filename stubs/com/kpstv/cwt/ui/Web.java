package com.kpstv.cwt.ui;

import android.app.Activity;

/**
 * Stand-in for a library's web page screen: an Activity, which the app only closes
 * (app.listeners.WebCloseListener calls finish()).
 */
public class Web extends Activity {
}
