/*
 * Runs the home screen. Each time it comes back into view it checks location access and sends
 * users without a driver record to the embark or journeys screen. Otherwise it inflates the tabbed
 * layout, the drawer and its header, then starts a refresh chain on refreshHandler. refreshContent
 * re-posts itself every 5 seconds, reading notification, profile and journey counts from the local
 * database into tab badges, and it fetches from the server while online. The static flags
 * contentLoaded, restarting, dataSynced and isForeground hold state between calls and instances.
 * onStop clears contentLoaded and cancels pending callbacks, so the next onResume rebuilds the
 * whole screen.
 */
package market.veepee.thunda;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import common.util.net.connectivity.NetworkUtils;

import app.journey.AppPreferences;
import app.journey.ServerRepository;
import app.journey.LoginPreferences;
import app.journey.PassengerMapSheet;
import app.home.tabs.HomePagerAdapter;
import app.journey.ProductSheetFragment;

import java.io.File;
import java.util.List;
import java.util.Objects;

import market.veepee.thunda.ui.Account.AccountFragment;

/**
 * Registers itself as the drawer's item listener, but onResume replaces that with a lambda once
 * the layout is set up.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Passed to the first refreshContent call posted from onResume. With false that first tick
     * refreshes normally; with true it takes the relaunch branch, because onResume leaves
     * restarting false.
     */
    public Boolean refreshOnLoad = false;
    /**
     * Set in onResume from the fine location permission and, on API 28 and above, also the device
     * location switch; read again inside the location dialog's button handler.
     */
    public boolean locationEnabled;

    public String userId;
    /**
     * Request code for the second permission request made when location is still off after the
     * dialog; the first request in the dialog uses 99.
     */
    public int locationRequestCode = 3568;

    /**
     * Static, so it is shared by every instance. It is set true once onResume has inflated the
     * layout; onStop, onDestroy and refreshContent's relaunch branch clear it so the next onResume
     * runs the full setup again.
     */
    public static boolean contentLoaded;

    /**
     * onResume resets restarting and dataSynced to false. dataSynced stays true after the first
     * online refresh tick so notifications are fetched once per resume.
     */
    public static boolean isForeground = false,
            restarting = false,
            dataSynced = false;

    public TabLayout tabLayout;
    public DrawerLayout drawerLayout;

    /**
     * Reassigned by each query block, which opens the database through ServerRepository, reads a
     * count and closes it again.
     */
    public SQLiteDatabase database;

    /** Runs the refresh chain; its callbacks are removed in onStop, and onResume starts the chain again. */
    public final Handler refreshHandler = new Handler(Looper.getMainLooper());

    /**
     * Static count of journeys with Cancelled = 0 and Completed = 0, set in onResume before the
     * layout loads; refreshContent shows it on tab 2's badge and the fab counter.
     */
    public static int journeyCount = 0;

    /**
     * With false it refreshes badges and schedules the next tick. With true it refreshes only when
     * restarting is set; otherwise it finishes and relaunches the activity. Trace: offline tick
     * posts refreshContent(true); 5 s later restarting is still false, so the activity restarts
     * with its original intent.
     */
    public final void refreshContent(Boolean internetRestoredAfter) {
        //Recreate content
        if (!internetRestoredAfter || (internetRestoredAfter && restarting)) {
            //Set journey count badge
            int journeys = journeyCount;

            //Set badge on tab layout
            Objects.requireNonNull(((TabLayout) findViewById(R.id.tabs)).getTabAt(2)).getOrCreateBadge().setBackgroundColor(Color.parseColor("#ffff0000"));
            // The badge is hidden when the count is 0 and shows the number otherwise; for example,
            // journeyCount 3 makes it visible with 3.
            Objects.requireNonNull(((TabLayout) findViewById(R.id.tabs)).getTabAt(2)).getOrCreateBadge().setVisible(journeys > 0);
            Objects.requireNonNull(((TabLayout) findViewById(R.id.tabs)).getTabAt(2)).getOrCreateBadge().setNumber(journeys);

            //Check for new notifications
            database = ServerRepository.getDatabase(HomeActivity.this);
            // Only the row count of unseen notifications is used; the cursor is closed right after
            // counting.
            Cursor newNotifications = database.rawQuery("SELECT * FROM notifications WHERE Seen = 0", null);
            int notifications = newNotifications.getCount();
            newNotifications.close();
            database.close();

            // The counter view may be absent from the loaded layout, so this check guards both the
            // counter update and the bell's click listener.
            if (((TextView) findViewById(R.id.notifCounter)) != null) {
                if (notifications > 0) {
                    ((TextView) findViewById(R.id.notifCounter)).setVisibility(View.VISIBLE);
                    // Text is replaced only when it differs; a count of 2 already showing "2"
                    // leaves the view untouched.
                    if (!String.valueOf(notifications).contentEquals(((TextView) findViewById(R.id.notifCounter)).getText())) {
                        ((TextView) findViewById(R.id.notifCounter)).setText(String.valueOf(notifications));
                    }
                } else {
                    ((TextView) findViewById(R.id.notifCounter)).setVisibility(View.INVISIBLE);
                }

                ((FrameLayout) findViewById(R.id.notifButton)).setOnClickListener(onClick -> {
                    Intent notifyIntent = new Intent(HomeActivity.this, NotificationsActivity.class);
                    startActivity(notifyIntent);
                });
            }

            //Check if profile is empty
            Objects.requireNonNull(((TabLayout) findViewById(R.id.tabs)).getTabAt(3)).getOrCreateBadge().setBackgroundColor(Color.parseColor("#ffff0000"));
            database = ServerRepository.getDatabase(HomeActivity.this);
            // Counts this user's profile rows whose bank, account name and account number are all
            // non-empty. A null userId becomes the string "null" through String.valueOf, which
            // matches no row.
            Cursor profileCursor = database.rawQuery("SELECT * FROM profile WHERE User_id = ? AND Bank != '' AND Account_name != '' AND Account_number != ''", new String[]{String.valueOf(userId)});
            int profileSize = profileCursor.getCount();
            profileCursor.close();

            // Here empty is true when at least one complete row exists, so the tab 3 badge is
            // shown only when no complete bank details match.
            boolean empty = profileSize > 0;
            if (!empty) {
                Objects.requireNonNull(((TabLayout) findViewById(R.id.tabs)).getTabAt(3)).getOrCreateBadge().setVisible(true);
            } else {
                Objects.requireNonNull(((TabLayout) findViewById(R.id.tabs)).getTabAt(3)).getOrCreateBadge().setVisible(false);
            }

            //Check for internet connection
            if (NetworkUtils.isNetworkAvailable(HomeActivity.this)) {
                // The fetch runs on the first online tick after each resume. The flag is set even
                // when the fetch throws, so a failed fetch is not retried until the next onResume.
                if (!dataSynced) {
                    try {
                        ServerRepository.fetchNotifications(HomeActivity.this, userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dataSynced = true;
                }

                //Show badges on the first two tabs
                TabLayout tabLayout = findViewById(R.id.tabs);

                // While online, the badges on tabs 0 and 1 are made red and visible on every tick.
                Objects.requireNonNull(tabLayout.getTabAt(0)).getOrCreateBadge().setBackgroundColor(Color.parseColor("#ffff0000"));
                Objects.requireNonNull(tabLayout.getTabAt(0)).getOrCreateBadge().setVisible(true);

                Objects.requireNonNull(tabLayout.getTabAt(1)).getOrCreateBadge().setBackgroundColor(Color.parseColor("#ffff0000"));
                Objects.requireNonNull(tabLayout.getTabAt(1)).getOrCreateBadge().setVisible(true);

                // Reached with true only when restarting is set, since other calls with true go to
                // the relaunch branch.
                if (internetRestoredAfter) {
                    Snackbar.make(findViewById(R.id.fab), "CONNECTION ESTABLISHED \uD83D\uDC4D \n Now Loading...", Snackbar.LENGTH_LONG).show();

                    try {
                        ServerRepository.fetchNotifications(HomeActivity.this, userId); //Fetching all notifications from the server
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Posted on the same handler as the refresh chain, so onStop's
                // removeCallbacksAndMessages also cancels a fetch that has not started yet.
                refreshHandler.postDelayed(() -> {
                    try {
                        ServerRepository.retrieveJourneys(HomeActivity.this); //Fetching all journeys from server
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 5000);

                ((TextView) findViewById(R.id.fabCounter)).setText(String.valueOf(journeyCount));

                // Each online tick posts the next one 5 s later, so the chain keeps running until
                // onStop clears the handler.
                refreshHandler.postDelayed(() -> refreshContent(false), 5000);
            } else {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.fab), "No internet connection", Snackbar.LENGTH_LONG);

                snackbar.setAction("Turn on", v -> {
                    Intent intent_dialer = new Intent(Intent.ACTION_MAIN);
                    // Opens the system data usage screen by an explicit component name, with a new
                    // task and cleared top.
                    intent_dialer.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                    intent_dialer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Toast.makeText(HomeActivity.this, "Please switch on your \"Mobile Data\"", Toast.LENGTH_LONG).show();
                    startActivity(intent_dialer);
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();

                // The next tick gets true, so unless restarting has been set by then, that tick
                // relaunches the activity instead of refreshing.
                refreshHandler.postDelayed(() -> refreshContent(true), 5000);
            }
        } else {
            // Clearing contentLoaded before relaunching makes the new instance's onResume build
            // the layout. Reusing getIntent() keeps extras such as "new" and "to".
            contentLoaded = false;

            Intent intent = getIntent();

            finish();
            startActivity(intent);
        }
    }

    /**
     * Back closes an open drawer first, then returns to tab 0 from any other tab, and only on tab
     * 0 asks before sending the task to the background.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        boolean showing = drawer.isDrawerOpen(GravityCompat.START);

        if (showing) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (tabLayout.getSelectedTabPosition() != 0) {
            Objects.requireNonNull(tabLayout.getTabAt(0)).select();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Exit?")
                    .setMessage("Do you really want to exit the app?")
                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss()).setPositiveButton("Yes", (dialog, which) -> {
                // Moves the task to the background instead of finishing, so the activity is only
                // stopped.
                moveTaskToBack(true);
            }).create().show();
        }
    }

    /**
     * The flags are reset before super.onResume so that any refresh tick posted afterwards sees
     * restarting and dataSynced as false.
     */
    @Override
    public void onResume() {
        isForeground = true;
        restarting = false;
        dataSynced = false;

        super.onResume();

        // Setup runs only when no layout is loaded. A pause without a stop, such as a dialog on
        // top, keeps the current screen; after onStop everything is rebuilt.
        if (!contentLoaded) {
            int fineLocationCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

            if (fineLocationCheck == PackageManager.PERMISSION_DENIED) {
                locationEnabled = false;
            }

            // On API 28 and above, the device location switch and the fine location permission
            // decide locationEnabled together. Below 28, only the fine location permission
            // counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and above the switch and the permission must both be on; a denied
                // permission makes locationEnabled false even with the switch on.
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                locationEnabled = locationManager.isLocationEnabled() && fineLocationCheck != PackageManager.PERMISSION_DENIED;
            } else {
                // Below API 28 the permission is checked again through the application context,
                // and that result alone decides locationEnabled.
                fineLocationCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

                locationEnabled = fineLocationCheck != PackageManager.PERMISSION_DENIED;
            }

            //Opens dialog to turn on location services
            if (!locationEnabled && !locationDialogShown) {
                new AlertDialog.Builder(this)
                        .setTitle("Location access")
                        .setMessage("This app uses your location info in order to fetch you accurate drivers, products and passengers." +
                                " Please turn on your GPS or Location server.")
                        .setPositiveButton("Turn on", (dialog, which) -> {
                            // requestPermissions returns before the user answers, so the check
                            // that follows sees the permission state from before this request.
                            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);

                            locationDialogShown = false;

                            int fineLocationCheck2 = ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);

                            if (fineLocationCheck2 == PackageManager.PERMISSION_DENIED) {
                                locationEnabled = false;
                            }

                            // Below API 28 locationEnabled keeps its earlier value here unless the
                            // new check found the permission denied.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                LocationManager locationManager2 = (LocationManager) getSystemService(LOCATION_SERVICE);
                                locationEnabled = locationManager2.isLocationEnabled() && fineLocationCheck2 != PackageManager.PERMISSION_DENIED;
                            }

                            // Still disabled: opens the location settings screen and requests the
                            // permission again with locationRequestCode. Enabled: relaunches the
                            // activity so onResume runs setup with location available.
                            if (!locationEnabled) {
                                Toast.makeText(HomeActivity.this, "Please turn on your location in settings", Toast.LENGTH_LONG).show();

                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

                                startActivity(intent);

                                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
                            } else {
                                Intent restartIntent = getIntent();

                                finish();
                                startActivity(restartIntent);
                            }
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        }).setCancelable(false)
                        .setIcon(getDrawable(R.drawable.ic_warning_black_24dp))
                        .create().show();

                locationDialogShown = true;
            } else {
                //Redirect to EmbarkActivity if there is no driver
                Intent mapIntent = getIntent();
                // Both extras are read from the launching intent before the activity may finish
                // and hand off to another screen.
                String newJourney = mapIntent.getStringExtra("new");
                String fromJourneys = mapIntent.getStringExtra("from_journeys");
                // Without a driver record the home screen is left. Incomplete journeys and no
                // "new" extra lead to JourneysActivity; otherwise EmbarkActivity opens with
                // new=true, and from_journeys is passed on only when it was present.
                if (!ServerRepository.hasDriverRecord(HomeActivity.this)) {
                    Intent journeyIntent = new Intent(HomeActivity.this, EmbarkActivity.class);

                    if (ServerRepository.hasIncompleteJourneys(HomeActivity.this) && newJourney == null) {
                        journeyIntent = new Intent(HomeActivity.this, JourneysActivity.class);
                    } else {
                        journeyIntent.putExtra("new", "true");
                        if (fromJourneys != null) {
                            journeyIntent.putExtra("from_journeys", "true");
                        }
                    }

                    finish();
                    startActivity(journeyIntent);
                    // Returning skips layout setup for an activity that has already finished.
                    return;
                }

                //Count journeys
                database = ServerRepository.getDatabase(HomeActivity.this);
                Cursor cursor = database.rawQuery("SELECT * FROM journey WHERE Cancelled = 0 AND Completed = 0", null);
                // Counted before setContentView so the first refreshContent tick can show it on
                // the badge.
                journeyCount = cursor.getCount();
                cursor.close();
                database.close();

                //Getting current user id
                userId = ServerRepository.getUserId(HomeActivity.this);

                // The layout is set here rather than in onCreate, so every findViewById in this
                // class depends on this having run; the refresh chain is first posted later in
                // this same block.
                setContentView(R.layout.activity_home);

                contentLoaded = true;

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is shared with the call permission requests made from the
                    // drawer.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 1);
                }

                Toolbar toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                Objects.requireNonNull(getSupportActionBar()).setTitle("");

                // Kept in a field because the sign-out branch of the drawer listener clears its
                // editor.
                session = new LoginPreferences(HomeActivity.this);

                profileImage = findViewById(R.id.imageView2);

                FloatingActionButton fab = findViewById(R.id.fab);
                // The main fab opens JourneysActivity with new=true; the second fab opens
                // EmbarkActivity with new=true after a passenger mode toast.
                fab.setOnClickListener(view -> {
                    Intent intent = new Intent(HomeActivity.this, JourneysActivity.class);
                    intent.putExtra("new", "true");

                    startActivity(intent);
                });

                FloatingActionButton fab2 = findViewById(R.id.fab2);
                fab2.setOnClickListener(view -> {
                    Toast.makeText(HomeActivity.this, "Passenger mode", Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(HomeActivity.this, EmbarkActivity.class);
                    intent.putExtra("new", "true");

                    startActivity(intent);
                });

                //Initiate the drawer
                drawerLayout = findViewById(R.id.drawer_layout);

                NavigationView navigationView = findViewById(R.id.nav_view);
                navigationView.setNavigationItemSelectedListener(this);

                //Tabs fragments implementation
                HomePagerAdapter sectionsPagerAdapter = new HomePagerAdapter(HomeActivity.this, getSupportFragmentManager());
                ViewPager viewPager = findViewById(R.id.view_pager);
                // Keeping up to four pages alive on each side means no tab fragment is destroyed
                // when switching tabs.
                viewPager.setOffscreenPageLimit(4);
                viewPager.setAdapter(sectionsPagerAdapter);
                tabLayout = findViewById(R.id.tabs);
                // Tabs are created from the adapter's pages. Badge code calls getTabAt for
                // positions 0 to 3 through requireNonNull, so fewer than four pages makes it
                // throw.
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setTabMode(TabLayout.MODE_AUTO);

                //Set UI status manager
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        AccountFragment.isActive = tab.getPosition() == 3;
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        AccountFragment.isActive = tab.getPosition() != 3;
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        AccountFragment.isActive = tab.getPosition() == 3;
                    }
                });

                // This lambda replaces the activity as the drawer's listener. Each menu id is
                // tested by its own if, and only settings, sign out and exit close the drawer
                // here.
                navigationView.setNavigationItemSelectedListener(item -> {
                    // Handle navigation view item clicks here.
                    if (item.getItemId() == R.id.nav_journey) {
                        Intent journeyIntent = new Intent(HomeActivity.this, EmbarkActivity.class);
                        journeyIntent.putExtra("new", "true");
                        startActivity(journeyIntent);
                    }

                    if (item.getItemId() == R.id.nav_account) {
                        Intent intent = new Intent(HomeActivity.this, AccountActivity.class);
                        startActivity(intent);
                    }

                    if (item.getItemId() == R.id.nav_notifications) {
                        Intent intent = new Intent(HomeActivity.this, NotificationsActivity.class);
                        startActivity(intent);
                    }

                    if (item.getItemId() == R.id.nav_cash_out) {
                        Intent intent = new Intent(HomeActivity.this, CashOutActivity.class);
                        startActivity(intent);
                    }

                    if (item.getItemId() == R.id.nav_settings) {
                        Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                        startActivity(intent);

                        drawerLayout.closeDrawers();
                    }

                    if (item.getItemId() == R.id.nav_help) {
                        // Without the call permission the tap only requests it, and the user must
                        // pick the item again to see the contact dialog; help and report behave
                        // the same.
                        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                        } else {
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setTitle("Customer care")
                                    .setMessage("Select how you want to contact us")
                                    .setPositiveButton("Call us", (dialog, which) -> {
                                        Intent dialIntent = new Intent(Intent.ACTION_CALL);
                                        // ACTION_CALL places the call at once without the dialer
                                        // confirming, which is why the permission check comes
                                        // first.
                                        dialIntent.setData(Uri.parse("tel:" + "+15550000000"));

                                        startActivity(dialIntent);
                                    }).setNegativeButton("Mail us", (dialog, which) -> {
                                sendMail();
                            }).setIcon(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_perm_phone_msg_black_24dp)).create().show();
                        }
                    }

                    if (item.getItemId() == R.id.nav_history) {
                        Intent intent = new Intent(HomeActivity.this, HistoryActivity.class);

                        startActivity(intent);
                    }

                    if (item.getItemId() == R.id.nav_about) {
                        Intent intent = new Intent(HomeActivity.this, HowActivity.class);

                        startActivity(intent);
                    }

                    if (item.getItemId() == R.id.nav_terms) {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.service.example/help"));
                        startActivity(browser);
                    }

                    if (item.getItemId() == R.id.nav_report) {
                        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                        } else {
                            new AlertDialog.Builder(HomeActivity.this)
                                    .setTitle("Customer care")
                                    .setMessage("Select how you want to contact us")
                                    .setPositiveButton("Call us", (dialog, which) -> {
                                        Intent dialIntent = new Intent(Intent.ACTION_CALL);
                                        dialIntent.setData(Uri.parse("tel:" + "+15550000000"));

                                        startActivity(dialIntent);
                                    }).setNegativeButton("Mail us", (dialog, which) -> {
                                sendMail();
                            }).setIcon(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_perm_phone_msg_black_24dp)).create().show();
                        }
                    }

                    if (item.getItemId() == R.id.nav_signout) {
                        // Clearing and committing the session preferences happens before
                        // WelcomeActivity starts, so the next screen sees a signed-out state.
                        session.loginEditor.clear();
                        // commit writes the cleared preferences synchronously, rather than in the
                        // background as apply does.
                        session.loginEditor.commit();
                        // As the profile's Logout: no profile, no device id, and the next start is a first launch.
                        SQLiteDatabase signOutDb = ServerRepository.getDatabase(HomeActivity.this);
                        // Deletes every row of the profile and defaults tables, not only the
                        // current user's.
                        signOutDb.execSQL("Delete from profile");
                        signOutDb.execSQL("Delete from defaults");
                        new AppPreferences(HomeActivity.this).setFirstTimeLaunch(true);
                        startActivity(new Intent(HomeActivity.this, WelcomeActivity.class));
                        finish();

                        drawerLayout.closeDrawers();
                    }

                    if (item.getItemId() == R.id.nav_exit) {
                        // Moves the task to the background; the activity is stopped but not
                        // finished.
                        moveTaskToBack(true);

                        drawerLayout.closeDrawers();
                    }

                    if (item.getItemId() == R.id.nav_restart) {
                        // Restart goes back to WelcomeActivity and finishes this screen, but keeps
                        // the session and stored data.
                        Intent intent = new Intent(HomeActivity.this, WelcomeActivity.class);
                        finish();
                        startActivity(intent);
                    }

                    return true;
                });

                // With a stored profile the header shows name, balance and phone, and hides the
                // login button; without one it shows a placeholder name, the login button and the
                // default icon.
                if (ServerRepository.hasProfile(HomeActivity.this)) {
                    String userId = ServerRepository.getUserId(HomeActivity.this);
                    String user = ServerRepository.getUsername(HomeActivity.this);

                    ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_userName)).setText(user);

                    String amount = ServerRepository.getAccountBalance(HomeActivity.this);

                    ((TextView) navigationView.getHeaderView(0).findViewById(R.id.cashOutAmount)).setText(amount);

                    // The header's email field is filled with the value from getPhone.
                    String userMail = ServerRepository.getPhone(HomeActivity.this);
                    ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_userEMail)).setText(userMail);

                    navigationView.getHeaderView(0).findViewById(R.id.nav_loginButton).setVisibility(View.GONE);

                    // Builds a fixed path under the public Pictures directory; the header image
                    // and its click handler are set only when that file exists.
                    String internalPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/lord.jpg";

                    File file = new File(internalPath);
                    if (file.exists()) {
                        ImageView imageView_nav = navigationView.getHeaderView(0).findViewById(R.id.nav_imageView);
                        imageView_nav.setImageURI(Uri.parse(internalPath));

                        imageView_nav.setOnClickListener(v -> {
                            Intent imageIntent = new Intent(HomeActivity.this, ImageViewerActivity.class);
                            // The viewer receives the file as a file Uri with a wildcard image
                            // type.
                            imageIntent.setDataAndType(Uri.fromFile(file), "image/*");

                            startActivity(imageIntent);
                        });
                    }
                } else {
                    ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_userName)).setText("Anonymous User");

                    Button loginButton = navigationView.getHeaderView(0).findViewById(R.id.nav_loginButton);
                    loginButton.setVisibility(View.VISIBLE);

                    // The login button opens SignUpActivity for users with no stored profile.
                    loginButton.setOnClickListener(onClick -> {
                        Intent intent = new Intent(HomeActivity.this, SignUpActivity.class);

                        startActivity(intent);
                    });

                    ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.nav_imageView)).setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.ic_user_circle));
                }

                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The toolbar image opens the drawer unless it is locked closed.
                        int lockMode = drawerLayout.getDrawerLockMode(GravityCompat.START);
                        if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                            drawerLayout.openDrawer(GravityCompat.START);
                        }
                    }
                });

                //Checking if there is an update
                if (ServerRepository.isUpdateAvailable(HomeActivity.this)) {
                    String version = "This current version of " + getString(R.string.app_name) + " " + getString(R.string.app_version);

                    String latestVersion = ServerRepository.getLatestVersion(HomeActivity.this);

                    new AlertDialog.Builder(HomeActivity.this)
                            .setTitle("Update available")
                            .setMessage(version + " is now outdated. Kindly upgrade to version " + latestVersion + " for a better experience")
                            .setPositiveButton("Update", (dialog, which) -> {
                                PackageManager packageManager = HomeActivity.this.getApplication().getPackageManager();

                                boolean found = false;
                                // MATCH_UNINSTALLED_PACKAGES also lists packages removed with
                                // their data kept, so such a store package still counts as found.
                                List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES);

                                for (PackageInfo info : packageInfos) {
                                    if (info.packageName.equals("com.google.market") ||
                                            info.packageName.equals("com.android.vending")) {
                                        found = true;
                                        break;
                                    }
                                }

                                Intent downloadManager;
                                // When either of the two store package names is found, the store
                                // listing opens; otherwise a toast is shown and a web page opens
                                // instead.
                                if (found) {
                                    downloadManager = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=market.veepee.thunda"));
                                } else {
                                    Toast.makeText(HomeActivity.this, "Open with Chrome or any strong browser", Toast.LENGTH_LONG).show();

                                    downloadManager = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example"));
                                }

                                startActivity(downloadManager);
                            }).setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    }).setCancelable(false)
                            .setIcon(getDrawable(R.drawable.ic_file_upload_black_24dp))
                            .create().show();
                }

                //Search for any notification
                Intent searchIntent = getIntent();
                // The "to" extra picks a target: "passengers" opens the passenger sheet and
                // "products" selects tab 1 first; any other value, or a missing "id", opens no
                // sheet.
                String page = searchIntent.getStringExtra("to");
                if (page != null) {
                    if (page.equals("passengers")) {
                        String passengerId = searchIntent.getStringExtra("id");
                        if (passengerId != null) {
                            // The id is placed in a static field before the sheet is created,
                            // since the sheet is built with no arguments.
                            PassengerMapSheet.passengerId = passengerId;

                            PassengerMapSheet sheetFragment2 = new PassengerMapSheet();
                            sheetFragment2.show(getSupportFragmentManager(), "Passenger: " + passengerId);
                        }
                    } else if (page.equals("products")) {
                        Objects.requireNonNull(tabLayout.getTabAt(1)).select();

                        String productId = searchIntent.getStringExtra("id");
                        if (productId != null) {
                            ProductSheetFragment.productId = productId;

                            ProductSheetFragment sheetFragment = new ProductSheetFragment();
                            sheetFragment.show(getSupportFragmentManager(), "Product: " + productId);
                        }
                    }
                }

                // The first refresh tick runs 5 s after setup, and every later tick schedules
                // itself from inside refreshContent.
                refreshHandler.postDelayed(() -> refreshContent(refreshOnLoad), 5000);
            }
        }
    }

    @Override
    public void onPause() {
        // isForeground is static, so it reflects whichever instance changed state last.
        isForeground = false;

        super.onPause();
    }

    @Override
    public void onStart() {
        isForeground = true;

        super.onStart();
    }

    @Override
    public void onStop() {
        isForeground = false;
        // Clearing contentLoaded makes the next onResume rebuild the layout. Removing all
        // callbacks with null stops the refresh chain and any pending journey fetch.
        contentLoaded = false;
        refreshHandler.removeCallbacksAndMessages(null);

        super.onStop();
    }

    public final void sendMail() {
        // Only the recipient comes from this string; subject, body and cc are read from the same
        // parse and are null when the string has none of them.
        MailTo mail = MailTo.parse("mailto: support@service.example");

        String to = mail.getTo();
        String subject = mail.getSubject();
        String emailBody = mail.getBody();
        String cc = mail.getCc();

        Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto: support@service.example"));

        // setType clears the data Uri given to the constructor, so the recipient reaches the mail
        // app only through EXTRA_EMAIL.
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        emailIntent.putExtra(Intent.EXTRA_CC, cc);

        startActivity(emailIntent);
    }

    //Session, drawer toggle image and location dialog state
    public LoginPreferences session;
    /**
     * Toolbar image bound in onResume; its click handler opens the drawer.
     */
    public ImageView profileImage;

    /**
     * True while the location dialog is showing, so later resumes do not open another one.
     */
    public boolean locationDialogShown = false;

    /**
     * Closes the drawer and reports the item as handled; it is the listener only until onResume
     * replaces it with the lambda.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Only window styling happens here; the layout and all listeners are set up in onResume, which
     * runs again after every stop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Fade transition from the previous activity
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Both system bars use the primary color resource.
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // Returning true lets the inflated menu show in the action bar.
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears both flags so a later instance starts with the full setup.
        isForeground = false;
        contentLoaded = false;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The action bar's notifications item opens NotificationsActivity; any other item is
        // passed to the superclass.
        if (id == R.id.action_notifications) {
            Intent intent = new Intent(HomeActivity.this, NotificationsActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
