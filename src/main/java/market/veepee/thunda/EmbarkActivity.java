/*
 * Hosts the ride-booking screen, which sets itself up only when the network is up and location is
 * on. onCreate resets the shared flags and then branches three ways: to checkConnectivity, to a
 * location dialog, or straight to initialize. onResume re-runs the same checks when the user comes
 * back from settings. initialize runs once per instance. It lays out the screen, shows profile and
 * update prompts, and wires the toolbar and bottom navigation. It also starts two self-reposting
 * timers, one for unfinished journeys and one for syncing location. The static initialized and
 * paused flags are shared by every instance, so each onCreate resets them before anything reads
 * them.
 */
package market.veepee.thunda;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.navigation.NavController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import common.util.net.connectivity.NetworkUtils;

import app.journey.AppPreferences;
import app.journey.DatabaseHelper;
import app.journey.ServerRepository;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

public class EmbarkActivity extends AppCompatActivity {

    /**
     * Holds the builder, not a shown dialog. checkConnectivity creates and shows a dialog from it,
     * then later adjusts its cancelable setting.
     */
    public AlertDialog.Builder noInternetDialog;
    /**
     * Becomes true right after initialize sets the layout. Any later call to initialize then
     * returns early, so the screen is never built twice in one instance.
     */
    public static boolean initialized;
    public boolean locationDialogShown = false;
    public boolean locationEnabled;
    /**
     * Tags the fine-location permission request made in openLocationSettings.
     */
    public int locationPermissionRequestCode = 3568;
    /**
     * True while the no-internet dialog has been shown. checkConnectivity and onResume read it so
     * that a second dialog is not stacked on the first.
     */
    public boolean noInternet = false;
    /**
     * Starts true in onCreate, so the first onResume skips its checks and does not repeat what
     * onCreate just did. onPause clears it while setup is still pending, and initialize clears it
     * as well.
     */
    public static boolean paused = true;
    /**
     * True from onStart (or onCreate) until onStop. While it is false, initialize returns at once
     * and the journey checks never open JourneysActivity.
     */
    public boolean started = false;
    /**
     * Kept from onCreateOptionsMenu so that onResume can show the first menu item again once a
     * driver record exists.
     */
    public Menu optionsMenu;

    /**
     * Builds the screen. The guard order matters: started must be true, paused is then cleared, an
     * instance that is already set up returns, and missing network hands off to checkConnectivity.
     * checkConnectivity calls back into this method once both network and location are available.
     */
    private void initialize() {
        if (!started) return;
        paused = false;

        if (initialized)
            return;

        // This only runs when the flag is true, so it always leaves noInternet false.
        if (noInternet)
            noInternet = !noInternet;

        // Without network, control goes to checkConnectivity, which shows the dialog. The layout
        // is not set, so the screen stays empty until a later check succeeds.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (!initialized) {
                checkConnectivity();
                return;
            }
        }

        // A result is present when the activity was opened from a notification reply. The "query"
        // text is stored as the pending address and notification 1 is cancelled. The notification
        // shade is then closed, and DrivingAssistant is stopped and started again.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(getIntent());
        if (remoteInput != null) {
            CharSequence query = remoteInput.getCharSequence("query");
            ServerRepository.savePendingAddress(getApplicationContext(), query.toString());
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(1);

            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            getApplicationContext().sendBroadcast(it);

            stopService(new Intent(getApplicationContext(), DrivingAssistant.class));
            startService(new Intent(getApplicationContext(), DrivingAssistant.class));
        } else
            Log.d("Dog", "Refused to work");

        // The layout is set only after the network check passes. initialized is raised straight
        // after, so any re-entry returns at the guard above.
        setContentView(R.layout.activity_embark);
        initialized = true;

// Check driver mode
        if (ServerRepository.isDriver(this) && !ServerRepository.hasDriverRecord(this)) {
            // This shows when the user is in driver mode but has no driver record. The dialog
            // stays cancelable, so tapping outside skips it. Continue opens AccountActivity with
            // driver set to "true", while the negative button sets driver mode to 0.
            new AlertDialog.Builder(this)
                    .setTitle("Driver profile not completed")
                    .setMessage("Complete your driver profile to use this app in driver mode, or tap anywhere to skip this process for now.")
                    .setPositiveButton("Continue", (dialogInterface, i) -> {
                        Intent intent = new Intent(this, AccountActivity.class);
                        intent.putExtra("driver", "true");
                        startActivity(intent);
                    })
                    .setNegativeButton("No, don't remind me again", (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        ServerRepository.setDriverMode(0, this);
                    })
                    .setIcon(getDrawable(R.drawable.ic_local_shipping_black_24dp))
                    .create().show();
        } else {
            //check if profile info is complete
            SQLiteDatabase database = DatabaseHelper.getInstance(getApplicationContext(), null).getWritableDatabase();
            // Counts profile rows in which every listed column is non-empty. A NULL column also
            // drops the row, because NULL != '' is not true in SQL. For example, a single row with
            // an empty Lga gives a count of 0, which triggers the warning below.
            Cursor cursor = database.rawQuery("Select * from profile where User_id != '' And Username != '' And Phone != '' And Profile_pic != '' And Address != '' And Lga != '' And Region != '' And State != '' And Country != ''", null);
            int count = cursor.getCount();
            cursor.close();
            boolean profileComplete = count > 0;

            // This warning cannot be cancelled, so its only way out is Ok, which opens
            // AccountActivity.
            if (!profileComplete) {
                //Show user profile incomplete warning
                new AlertDialog.Builder(this)
                        .setTitle("User profile not completed")
                        .setMessage("Kindly complete your profile information to continue")
                        .setPositiveButton("Ok", ((dialog, which) -> startActivity(new Intent(this, AccountActivity.class))))
                        .setCancelable(false).setIcon(getDrawable(R.drawable.ic_user))
                        .create().show();
            }
        }

        //check update
        if (ServerRepository.isUpdateAvailable(this)) {
            // The message is built from the app name, the current version and the latest version
            // that ServerRepository stores.
            String info = "This current version of " + getString(R.string.app_name) + " " + getString(R.string.app_version);
            String update = ServerRepository.getLatestVersion(this);
            new AlertDialog.Builder(this)
                    .setTitle("Update available")
                    .setMessage(info + " is now outdated. Kindly upgrade to version " + update + " for a better experience")
                    .setPositiveButton("Update", ((dialog, which) -> {
                        boolean googlePlayStoreInstalled = false;
                        // Scans installed packages, including those uninstalled but with data
                        // kept, for either of two store package names. If one is found the store
                        // details link opens; otherwise a toast appears and the web link opens in
                        // a browser.
                        List<PackageInfo> list = this.getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

                        for (PackageInfo packageInfo : list) {
                            if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending")) {
                                googlePlayStoreInstalled = true;
                                break;
                            }
                        }

                        Intent gotoLink;

                        if (googlePlayStoreInstalled)
                            gotoLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=market.veepee.thunda"));
                        else {
                            Toast.makeText(getApplicationContext(), "Open with Chrome or any strong browser", Toast.LENGTH_LONG).show();
                            gotoLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.rideapp.example"));
                        }
                        startActivity(gotoLink);
                    }))
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .setCancelable(false)
                    .setIcon(getDrawable(R.drawable.ic_file_upload_black_24dp)).create().show();
        }

        BottomNavigationView navView = findViewById(R.id.nav_view3);

        Toolbar myToolbar = findViewById(R.id.toolbar_embark);
        setSupportActionBar(myToolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here.
        // The title is blanked and the home/up button is turned off.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(false);
// Passing each menu ID as a set of Ids because each
// menu should be considered as top level destinations.
        int[] ids = new int[]{
                R.id.navigation_location, R.id.navigation_destination, R.id.navigation_finish
        };
        // AppBarConfiguration.Builder takes a Set, so the three ids are copied into one. Because
        // all three are top-level destinations, none of them gets an Up arrow.
        HashSet<Integer> ids_ = new HashSet<>();
        for (int id : ids)
            ids_.add(id);
        AppBarConfiguration mAppBarConfiguration = new AppBarConfiguration.Builder(ids_).build();

// Set up ActionBar
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment2);
        if (navController == null)
            throw new IllegalStateException("Activity " + this + " does not have a NavController set on " + R.id.nav_host_fragment2);
        // The toolbar title and up state follow the current destination of the nav host.
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);

// Setup the bottom navigation view with a list of navController
        NavigationUI.setupWithNavController(navView, navController);

//Manually set the Navigation View's listener
// 1. Create a weak reference
        final WeakReference<BottomNavigationView> weakReference = new WeakReference<>(navView);
// 2. Add the listener using that weak reference

        navView.setActivated(true);
        // The "fragment" extra picks the destination: "destination" selects menu item 1 and
        // "finish" selects item 2. Any other non-null value leaves the graph's start destination
        // in place. The tinting only runs on API 26 and later, where MenuItem.setIconTintList
        // exists.
        String fragment = getIntent().getStringExtra("fragment");
        if (fragment != null) {
            if (fragment.equals("destination")) {
                navController.navigate(R.id.nav_destination, null, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    MenuItem menuItem = navView.getMenu().getItem(1);
                    menuItem.setEnabled(true);
                    menuItem.setChecked(true);
                    menuItem.setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                }
            } else if (fragment.equals("finish")) {
                navController.navigate(R.id.nav_finish, null, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    MenuItem menuItem = navView.getMenu().getItem(2);
                    menuItem.setEnabled(true);
                    menuItem.setChecked(true);
                    menuItem.setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
                }
            }
        } else {
            // With no extra, the default location destination is shown, along with this toast.
            Toast.makeText(this, "Searching for you, please wait...", Toast.LENGTH_LONG).show();
        }

// Get the intent that started this activity
        Bundle input = RemoteInput.getResultsFromIntent(getIntent());
        // A reply was taken as the pickup address above, before the layout was set.
        if (input == null) {
            // A non-null "new" extra stops JourneysActivity from opening automatically, both here
            // and in scheduleJourneyCheck. The journey timer starts only when there is no reply
            // input, but the location timer below starts in both cases.
            String key = getIntent().getStringExtra("new");
            if (ServerRepository.hasIncompleteJourneys(this)) {
                if (key == null && started)
                    startActivity(new Intent(this, JourneysActivity.class));
            }
            // The first journey check runs after 5 s, and each check then reposts itself.
            new Handler(Looper.getMainLooper()).postDelayed(this::scheduleJourneyCheck, 5000);
        }

        // The first location sync runs 5 s after setup, then every 10 s: at 5 s, 15 s, 25 s and so
        // on.
        new Handler(Looper.getMainLooper()).postDelayed(this::updateLocationPeriodically, 5000);

        // The button appears only if unfinished journeys exist at setup time. It is not
        // re-evaluated later in this instance.
        if (ServerRepository.hasIncompleteJourneys(this)) {
            CardView fabCardView = findViewById(R.id.fabCardView);
            FloatingActionButton fabButton = findViewById(R.id.fab);
            fabCardView.setVisibility(View.VISIBLE);
            fabButton.setOnClickListener(v -> {
                startActivity(new Intent(this, JourneysActivity.class));
            });
        }

        // This replaces the listener installed by setupWithNavController. Each tab finishes this
        // instance and starts a new one with the matching "fragment" extra (none for location),
        // passing "new" along. As a result, every tab switch goes through onCreate and initialize
        // again. Returning true marks the tapped item as selected.
        navView.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.navigation_location) {
                Intent intent = new Intent(this, EmbarkActivity.class);
                if (getIntent().getStringExtra("new") != null)
                    intent.putExtra("new", "true");
                finish();
                startActivity(intent);
            }
            if (item.getItemId() == R.id.navigation_destination) {
                Intent intent = new Intent(this, EmbarkActivity.class);
                intent.putExtra("fragment", "destination");
                if (getIntent().getStringExtra("new") != null)
                    intent.putExtra("new", "true");
                finish();
                startActivity(intent);
            }
            if (item.getItemId() == R.id.navigation_finish) {
                Intent intent = new Intent(this, EmbarkActivity.class);
                intent.putExtra("fragment", "finish");
                if (getIntent().getStringExtra("new") != null)
                    intent.putExtra("new", "true");
                finish();
                startActivity(intent);
            }
            return true;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Most branches only assign the intent and fall through to the single startActivity at the
        // end. Help and exit return early after handling themselves, and unknown ids go to the
        // superclass, so intent is always set when it is started.
        Intent intent = null;
        if (item.getItemId() == R.id.embark_profile)
            intent = new Intent(this, AccountActivity.class);
        else if (item.getItemId() == R.id.embark_notifications)
            intent = new Intent(this, NotificationsActivity.class);
        else if (item.getItemId() == R.id.embark_how) {
            intent = new Intent(this, HowActivity.class);
            intent.putExtra("tutorial", "embark");
        } else if (item.getItemId() == R.id.embark_history)
            intent = new Intent(this, HistoryActivity.class);
        else if (item.getItemId() == R.id.embark_terms)
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rideapp.example/terms.pdf"));
        else if (item.getItemId() == R.id.embark_help) {
            // Without CALL_PHONE this only requests the permission (request code 1) and shows no
            // dialog, so the user has to tap Help again after granting it. Call us uses
            // ACTION_CALL, which dials directly and needs that permission.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            else
                new AlertDialog.Builder(this)
                        .setTitle("Customer care")
                        .setMessage("Select how you want to contact us")
                        .setPositiveButton("Call us", (dialog, which) -> {
                            Intent intent1 = new Intent(Intent.ACTION_CALL).
                                    setData(Uri.parse("tel:+15555550100"));
                            startActivity(intent1);
                        })
                        .setNegativeButton("Mail us", (dialog, which) -> {
                            // The recipient comes from the fixed mailto string. That string has no
                            // query part, so subject, body and cc take no values from it.
                            MailTo mt = MailTo.parse("mailto: support@rideapp.example");

                            String to = mt.getTo();

                            String subject = mt.getSubject();
                            String body = mt.getBody();
                            String cc = mt.getCc();
                            Intent it = new Intent(Intent.ACTION_SEND, Uri.parse("mailto: support@rideapp.example"));
                            // Intent.setType clears the data URI passed to the constructor, so the
                            // send intent is matched by type and its extras.
                            it.setType("application/octet-stream");
                            it.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                            it.putExtra(Intent.EXTRA_SUBJECT, subject);
                            it.putExtra(Intent.EXTRA_TEXT, body);
                            it.putExtra(Intent.EXTRA_CC, cc);
                            startActivity(it);
                        })
                        .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_perm_phone_msg_black_24dp))
                        .create().show();
            return true;
        } else if (item.getItemId() == R.id.embark_settings)
            intent = new Intent(this, SettingsActivity.class);
        else if (item.getItemId() == R.id.embark_exit) {
            // Users without a driver record just send the task to the background. Users with one
            // are taken to HomeActivity instead.
            if (!ServerRepository.hasDriverRecord(this))
                moveTaskToBack(true);
            else
                startActivity(new Intent(this, HomeActivity.class));
            return true;
        } else if (item.getItemId() == R.id.embark_drive)
            intent = new Intent(this, HomeActivity.class);
        else
            return super.onOptionsItemSelected(item);

        startActivity(intent);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always asks for confirmation, and super is never called, so this path never
        // finishes the activity directly. Yes moves the task back when there is neither a driver
        // record nor an unfinished journey, and calls ExitHelper.exit() otherwise.
        new AlertDialog.Builder(this)
                .setTitle("Exit without saving?")
                .setMessage("You have not finished booking for your journey yet")
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("Yes", (dialog, which) -> {
                    if (!ServerRepository.hasDriverRecord(this) && !ServerRepository.hasIncompleteJourneys(this))
                        moveTaskToBack(true);
                    else ExitHelper.exit();
                }).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // initialized and paused are static and outlive earlier instances, so they are reset before anything
        // reads them. started is set here because initialize returns at once while it is false.
        initialized = false;
        locationDialogShown = false;
        noInternet = false;
        paused = true;
        started = true;

        super.onCreate(savedInstanceState);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

// Check location availability
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later the system location switch is read. Older versions check the
            // fine-location permission instead, treating any result other than -1 as enabled.
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationEnabled = lm.isLocationEnabled();
        } else {
            int mode = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            locationEnabled = mode != -1;
        }

// Request network state permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 1);

        // This is the three-way gate: no network goes to checkConnectivity; network with location
        // off shows the location dialog once; network with location on runs initialize. Cancel
        // finishes the screen, while Turn on goes to settings, and onResume re-checks on return.
        if (!NetworkUtils.isNetworkAvailable(this))
            checkConnectivity();
        else if (!locationEnabled) {
            if (!locationDialogShown) {
                new AlertDialog.Builder(this)
                        .setTitle("Location access")
                        .setMessage("This app uses your location info in order to fetch you accurate drivers, products and passengers. Please turn on your GPS or Location server.")
                        .setPositiveButton("Turn on", (dialog, which) -> openLocationSettings())
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                            locationDialogShown = false;
                        })
                        .setCancelable(false)
                        .setIcon(getDrawable(R.drawable.ic_warning_black_24dp))
                        .create().show();
                // The flag is raised after show so that onResume and checkConnectivity do not open
                // a second copy. Either button clears it again.
                locationDialogShown = true;
            }
        } else {
            if (!initialized) {
                locationDialogShown = false;
                noInternet = false;
                initialize();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first item is hidden unless at least one of three driver indicators is set. This
        // relies on the menu resource order, since onResume also addresses that item by position
        // 0.
        getMenuInflater().inflate(R.menu.embark, menu);
        optionsMenu = menu;
        AppPreferences preferences = new AppPreferences(this);
        if (!ServerRepository.hasDriverRecord(this) && !ServerRepository.isDriver(this) && !preferences.isDriver()) {
            MenuItem item = menu.getItem(0);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Clears paused only while setup is still pending. Example: onCreate shows the location
        // dialog, and the first onResume skips its checks because paused is true. The user leaves
        // for settings, onPause clears paused, and the onResume on return re-runs the checks.
        if (!initialized)
            paused = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // These checks run only before setup and only after a pause has happened since onCreate.
        // They repeat onCreate's gate, but skip the no-internet dialog if it is already up.
        if (!initialized && !paused) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationEnabled = lm.isLocationEnabled();
            } else {
                int mode = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                locationEnabled = mode != -1;
            }

            if (!NetworkUtils.isNetworkAvailable(this)) {
                if (!noInternet)
                    checkConnectivity();
            } else if (!locationEnabled) {
                if (!locationDialogShown) {
                    new AlertDialog.Builder(this)
                            .setTitle("Location access")
                            .setMessage("This app uses your location info in order to fetch you accurate drivers, products and passengers. Please turn on your GPS or Location server.")
                            .setPositiveButton("Turn on", (dialog, which) -> openLocationSettings())
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                                locationDialogShown = false;
                            })
                            .setCancelable(false)
                            .setIcon(getDrawable(R.drawable.ic_warning_black_24dp))
                            .create().show();
                    locationDialogShown = true;
                }
            } else if (!initialized) {
                locationDialogShown = false;
                noInternet = false;
                initialize();
            }
        }

        super.onResume();

        // optionsMenu is null until the menu has been created. This only ever shows the item; it
        // never hides it again.
        if (optionsMenu != null) {
            if (ServerRepository.hasDriverRecord(this)) {
                MenuItem item = optionsMenu.getItem(0);
                item.setVisible(true);
            }
        }
    }

    @Override
    public void onStart() {
        started = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        // Once stopped, a pending journey check will not open JourneysActivity, and initialize
        // returns at once.
        started = false;
        super.onStop();
    }

    /**
     * Reposts itself every 5 s until the screen is destroyed; started and the "new" extra only decide whether
     * JourneysActivity is opened on a given pass.
     */
    public final void scheduleJourneyCheck() {
        // Stops the chain once the activity is destroyed; otherwise the handler would keep
        // reposting for a dead instance. Because each instance runs initialize at most once, each
        // instance has at most one chain.
        if (isDestroyed()) return;
        String key = getIntent().getStringExtra("new");
        // Opens JourneysActivity only when unfinished journeys exist, no "new" extra is present,
        // and the screen is started. The repost below happens in every case.
        if (ServerRepository.hasIncompleteJourneys(this) && key == null)
            if (started)
                startActivity(new Intent(this, JourneysActivity.class));
        new Handler(Looper.getMainLooper()).postDelayed(this::scheduleJourneyCheck, 5000);
    }

    public final void openLocationSettings() {
        // Clearing the flag lets a later check show the location dialog again. The settings screen
        // and the fine-location permission request are both launched back to back.
        locationDialogShown = false;
        Toast.makeText(this, "Please turn on your location in settings", Toast.LENGTH_LONG).show();
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationPermissionRequestCode);
    }

    /**
     * Called from onCreate, onResume and initialize. With network, it re-reads location state and
     * either shows the location dialog once or calls initialize. Without network, it shows the
     * no-internet dialog once.
     */
    public final void checkConnectivity() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            noInternet = false;
            if (!initialized) {
                // Check location availability
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    locationEnabled = lm.isLocationEnabled();
                } else {
                    int mode = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                    locationEnabled = mode != -1;
                }

                if (!locationEnabled) {
                    if (!locationDialogShown) {
                        new AlertDialog.Builder(this)
                                .setTitle("Location access")
                                .setMessage("This app uses your location info in order to fetch you accurate drivers, products and passengers. Please turn on your GPS or Location server.")
                                .setPositiveButton("Turn on", (dialog, which) -> openLocationSettings())
                                .setNegativeButton("Cancel", (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                    locationDialogShown = false;
                                })
                                .setCancelable(false)
                                .setIcon(getDrawable(R.drawable.ic_warning_black_24dp))
                                .create().show();
                        locationDialogShown = true;
                    }
                } else {
                    if (!initialized) {
                        locationDialogShown = false;
                        noInternet = false;
                        initialize();
                    }
                }
            }
        } else {
            // The no-internet dialog appears once; the flag keeps it from stacking.
            if (!noInternet) {
                noInternetDialog = new AlertDialog.Builder(this)
                        .setTitle("No internet connection")
                        .setMessage("Please switch on your \"Mobile Data\"")
                        .setPositiveButton("Turn on", (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            // Opens the system settings page for mobile data by explicit
                            // component, in a new task.
                            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }).setCancelable(false).setOnCancelListener(dialog -> noInternet = false);
                noInternetDialog.create().show();
            }
            // Set even when the dialog was already showing, so repeated calls without network show
            // nothing new.
            noInternet = true;
        }
        // This changes only the builder's setting, so it affects dialogs created from it after
        // this point, not the one already shown.
        if (noInternetDialog != null) {
            if (NetworkUtils.isNetworkAvailable(this))
                noInternetDialog.setCancelable(true);
            else
                noInternetDialog.setCancelable(false);
        }

    }

    /**
     * Without network it skips the server call but keeps polling. Any exception from the sync is
     * printed and swallowed, so the 10 s chain continues until the activity is destroyed.
     */
    public final void updateLocationPeriodically() {
        if (isDestroyed()) return;
        if (NetworkUtils.isNetworkAvailable(this)) {
            try {
                //Synchronize location
                ServerRepository.updateLocation(this, ServerRepository.getUserId(this),
                        ServerRepository.getCurrentLongitude(this),
                        ServerRepository.getCurrentLatitude(this));
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::updateLocationPeriodically, 10000);
    }
}
