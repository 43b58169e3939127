/*
 * Opens the tabbed screen for one journey. onCreate takes the journey from the "journey_id" extra,
 * or else from the first active row in the local journey table, and stores its ID in the static
 * journeyId. It finishes the screen when the row is missing, cancelled or completed, or has an
 * empty driver name. onResume then requires location: with location off the user gets a blocking
 * dialog, and with it on the tab pager is built and connectivity is checked, with rechecks every 5
 * seconds while offline. The static activityVisible follows onStart and onStop.
 */
package market.veepee.thunda;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import common.util.net.connectivity.NetworkUtils;

import app.journey.DatabaseHelper;
import app.home.tabs.DestinationPagerAdapter;

public class JourneyActivity extends AppCompatActivity {

    public TabLayout tabLayout;
    public boolean locationEnabled;
    /**
     * Keeps onResume from stacking a second location dialog while one is up.
     */
    public boolean locationDialogShown = false;
    public int locationRequestCode = 3568;
    // whether to show the "connection established" message
    public Boolean connectionShown = false;
/**
 * Static, so other classes can read the chosen journey without a reference to this activity. Each
 * instance's onCreate replaces it whenever a journey is found.
 */
public static String journeyId;
/**
 * Set in onCreate and onStart and cleared in onStop. All instances share it, so it reflects
 * whichever instance last changed it.
 */
public static boolean activityVisible;

    @Override
    public void onBackPressed() {

        // Only whether the "from_journeys" extra exists is checked, never its value.
        String calledFrom = getIntent().getStringExtra("from_journeys");
        if(calledFrom == null){
            ExitHelper.exit();
        } else {
            Intent intent = new Intent(this, JourneysActivity.class);
            finish();
            startActivity(intent);
        }
    }

    /**
     * While isNetworkAvailable returns false, this shows the offline bar and rechecks every 5 seconds with
     * now=true, until isNetworkAvailable returns true and the "established" message appears.
     */
    public final void showConnectionStatus(Boolean now){
        // When online with now false, which is what onResume passes through connectionShown,
        // nothing is shown. The established message appears only when a recheck finds the
        // connection back after an offline spell.
        if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
            if (now){
                Snackbar snack = Snackbar.make(findViewById(R.id.drawer_layout2), "CONNECTION ESTABLISHED \uD83D\uDC4D \n Now Loading...", Snackbar.LENGTH_LONG);
                snack.show();
            }
        } else {
            Snackbar snack = Snackbar.make(findViewById(R.id.drawer_layout2), "No internet connection", Snackbar.LENGTH_LONG);
            snack.setAction("Turn on",
                    view -> {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        // Targets a settings screen by explicit class name.
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Toast.makeText(this, "Please switch on your \"Mobile Data\"", Toast.LENGTH_LONG).show();

                        startActivity(intent);});
            snack.setActionTextColor(Color.YELLOW);
            snack.show();
            // Each offline result schedules one more check, and each onResume that finds the
            // device offline starts its own chain of rechecks.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showConnectionStatus(true);
            }, 5000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fade is set before any early finish below, so it applies to every path.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        activityVisible = true;


        String journeyId2 = getIntent().getStringExtra("journey_id");
        DatabaseHelper dbh = DatabaseHelper.getInstance(this, null);
        SQLiteDatabase db = dbh.getWritableDatabase();
        Cursor cursor;

        // With no journey_id extra, the first row where both flags are 0 is used. Which row comes
        // first depends on SQLite's return order, since the query has no ORDER BY.
        if(journeyId2 == null) {
            // no journey given: use the first active one
            cursor = db.rawQuery("Select * from journey where Completed = 0 And Cancelled = 0", null);
            cursor.moveToFirst();

            if(cursor.getCount() == 0) {
                Toast.makeText(this, "No journeys found", Toast.LENGTH_SHORT).show();
                finish();
                cursor.close();
                // Every exit from onCreate still calls super.onCreate, which Activity requires
                // before onCreate returns.
                super.onCreate(savedInstanceState);
                return;
            }

            journeyId = cursor.getString(cursor.getColumnIndex("ID"));
            cursor.close();
            if(cursor.getCount() == 0) {
                Toast.makeText(this, "Unable to fetch data", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            journeyId = journeyId2;
        }

        // Both paths run this query, so a journey_id extra naming an unknown journey ends at the
        // check below.
        cursor = db.rawQuery("Select * from journey where ID = ?", new String[]{String.valueOf(journeyId)});
        cursor.moveToFirst();

        if(cursor.getCount() == 0) {
            Toast.makeText(this, "Unable to fetch data", Toast.LENGTH_SHORT).show();
            finish();
            cursor.close();
            super.onCreate(savedInstanceState);
            return;
        }

        int journeyCompleted = cursor.getInt(cursor.getColumnIndex("Completed"));
        int journeyCancelled = cursor.getInt(cursor.getColumnIndex("Cancelled"));
        String driverName = cursor.getString(cursor.getColumnIndex("Driver_name"));

        // Cancelled is checked before Completed, so a row with both flags set shows the
        // termination message. These branches finish the screen without returning, so execution
        // goes on to super.onCreate below.
        if (journeyCancelled == 1) {
            Toast.makeText(this, "This journey was terminated", Toast.LENGTH_SHORT).show();
            cursor.close();
            finish();
        }
        else if(journeyCompleted == 1 ) {
            Toast.makeText(this, "You already completed this journey", Toast.LENGTH_SHORT).show();
            cursor.close();
            finish();
        } else if(driverName.equals("")) {
            Toast.makeText(this, "Waiting for a driver", Toast.LENGTH_SHORT).show();
            cursor.close();
            finish();
        }

        cursor.close();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // check if location permission or settings is on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationEnabled = lm.isLocationEnabled();
        } else {
            locationEnabled = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != -1;
        }

        if(!locationEnabled && !locationDialogShown)
        {
            // The dialog cannot be cancelled, so the user must choose: Turn on opens location
            // settings and requests the permission, and Cancel finishes the screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(JourneyActivity.this)
                    .setTitle("Location access")
                    .setMessage("This app uses your location info in order to fetch you accurate drivers, products and passengers. Please turn on your GPS or Location server.")
                    .setPositiveButton("Turn on", (dialog, which) ->{
                        // Clearing the flag lets the next onResume, on return from settings, check
                        // again and show the dialog once more if location is still off.
                        locationDialogShown = false;
                        Toast.makeText(this, "Please turn on your location in settings", Toast.LENGTH_LONG).show();

                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .setCancelable(false)
                    .setIcon(getDrawable(R.drawable.ic_warning_black_24dp));
            builder.create().show();
            locationDialogShown = true;
        } else {

            // Runs on every resume with location on, so the layout, adapter and tabs are rebuilt
            // each time the screen comes back to the foreground.
            setContentView(R.layout.activity_home2);

            // Connect the adapter and the ViewPager to the TabLayout
            final DestinationPagerAdapter adapter = new DestinationPagerAdapter(this, getSupportFragmentManager());

            ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager2);
            // Keeps two pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);

            tabLayout = (TabLayout) findViewById(R.id.tabs2);
            tabLayout.setupWithViewPager(viewPager);

            showConnectionStatus(connectionShown);
        }
        // Until the permission is granted it is requested on every resume, whichever location
        // branch ran.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 1);
        }
    }

    @Override
    public void onStart() {
        activityVisible = true;
        super.onStart();
    }


    @Override
    public void onStop() {
        activityVisible = false;
        super.onStop();
    }


}
