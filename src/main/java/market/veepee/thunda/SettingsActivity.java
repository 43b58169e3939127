/*
 * Hosts the settings screen. The activity sets up the toolbar and bar colours, adds
 * SettingsFragment to the settings container, and writes the default values from root_preferences.
 * The fragment builds its screen from the same XML and attaches a handler to each keyed
 * preference. Each switch change is mirrored into AppPreferences, into the local SQLite tables
 * through one writable database opened when the preferences are built, or into the
 * DrivingAssistant service. Each change listener returns true so the switch keeps its new value,
 * and each click listener returns false.
 */
package market.veepee.thunda;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.journey.AppPreferences;
import app.journey.DatabaseHelper;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds an AppPreferences bound to this activity before the layout is set; the instance
        // is not kept.
        new AppPreferences(SettingsActivity.this);
        setContentView(R.layout.settings_activity);
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitle("Settings");
        setSupportActionBar(toolbar);
        // requireNonNull throws NullPointerException if getSupportActionBar returns null after the
        // toolbar has been installed.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction  = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.settings, new SettingsFragment());
        // commit only schedules the transaction, so the fragment's onCreatePreferences runs after
        // onCreate has returned.
        fragmentTransaction.commit();
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // With readAgain false, defaults are written only if default values have not been applied
        // before, so values the user already chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
    }

    /**
     * Builds the preference tree from root_preferences and wires each key to its handler. The
     * three notification handlers are static and take the database as an argument.
     */
    @SuppressWarnings("SameReturnValue")
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null rootKey inflates the whole XML; a non-null key inflates only that subtree,
            // and the findPreference calls below need those keys to be present in it.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            Context context = requireContext();
            // Fetches the default SharedPreferences and discards the result.
            PreferenceManager.getDefaultSharedPreferences(context);
            // The listeners below capture this handle, and each switch change writes through it
            // for as long as the fragment lives.
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity(), null);
            SQLiteDatabase database = databaseHelper.getWritableDatabase();
            // Each key must exist in the inflated XML. findPreference returns null otherwise, and
            // the listener setters below would throw NullPointerException.
            SwitchPreference introSound = findPreference("introSound");
            SwitchPreference driver = findPreference("driver");
            SwitchPreference silentNotifications = findPreference("silent_notifs");
            SwitchPreference advertNotifications = findPreference("advert_notifs");
            SwitchPreference orderNotifications = findPreference("order_notifs");
            SwitchPreference driverAssistant = findPreference("agbero");

            introSound.setOnPreferenceChangeListener((preference, newValue) -> {
                // The cast relies on a SwitchPreference delivering a Boolean; each branch stores
                // the same value the switch now holds.
                boolean value = (boolean) newValue;
                AppPreferences preferences = new AppPreferences(requireContext());
                if (value) {
                    preferences.setIntroSoundEnabled(true);
                } else {
                    preferences.setIntroSoundEnabled(false);
                }
                return true;
            });

            driver.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean value = (boolean) newValue;
                AppPreferences preferences = new AppPreferences(requireContext());
                String c;
                if (value) {
                    preferences.setDriver(true);
                    // The driver flag is kept in two places: the AppPreferences boolean and the
                    // profile table's Driver column as the strings 'yes' and 'no'. The UPDATE has
                    // no WHERE clause, so it sets every profile row.
                    c = "UPDATE profile SET Driver = 'yes'";
                } else {
                    preferences.setDriver(false);
                    c = "UPDATE profile SET Driver = 'no'";
                }
                database.execSQL(c);
                return true;
            });

            // The three notification switches hand the shared database to the static helpers
            // below, which return true.
            silentNotifications.setOnPreferenceChangeListener((preference, newValue) -> silentNotifsChanged(database, preference, newValue));

            advertNotifications.setOnPreferenceChangeListener((preference, newValue) -> advertNotifsChanged(database, preference, newValue));

            orderNotifications.setOnPreferenceChangeListener((preference, newValue) -> orderNotifsChanged(database, preference, newValue));

            driverAssistant.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean value = (boolean) newValue;
                AppPreferences preferences = new AppPreferences(requireContext());
                if (value) {
                    // The "agbero" key is written through agberoEditor with commit, which writes
                    // synchronously, so the stored flag is already set when the service starts or
                    // stops.
                    preferences.agberoEditor.putBoolean("agbero", true);
                    preferences.agberoEditor.commit();
                    Context serviceContext = requireContext();
                    Intent intent = new Intent(serviceContext, DrivingAssistant.class);
                    serviceContext.startService(intent);
                } else {
                    preferences.agberoEditor.putBoolean("agbero", false);
                    preferences.agberoEditor.commit();
                    Context serviceContext = requireContext();
                    Intent intent = new Intent(serviceContext, DrivingAssistant.class);
                    // After the service is stopped, any alarm that would start it again is
                    // cancelled. The cancel call matches a PendingIntent with request code 0 and
                    // an equal intent. On API 26 and above it builds a foreground-service
                    // PendingIntent, and below that a plain service one.
                    serviceContext.stopService(intent);
                    ((AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE)).cancel(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(serviceContext, 0, intent, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getService(serviceContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                }
                return true;
            });

            Preference help = findPreference("help");
            //noinspection ConstantConditions
            help.setOnPreferenceClickListener(preference -> {
                // In this dialog, the positive button places a phone call and the negative button
                // composes an email.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Customer care")
                        .setMessage("Select how you want to contact us")
                        .setPositiveButton("Call us", (dialog, which) -> {
                            // Without CALL_PHONE, this tap only requests the permission with
                            // request code 1 and places no call. The user has to press again after
                            // granting.
                            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(requireActivity(), new String[]{Manifest.permission.CALL_PHONE}, 1);
                            } else {
                                // ACTION_CALL dials at once without the dialer's confirmation
                                // step, which is why it needs the CALL_PHONE permission.
                                Intent callIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + "+15555550100"));
                                startActivity(callIntent);
                            }
                        })
                        .setNegativeButton("Mail us", (dialog, which) -> {
                            String email = "support@app-site.example";
                            // The mailto URI carries only an address, so getTo returns it and
                            // getSubject, getBody and getCc return null. The subject, text and CC
                            // extras are therefore put as null.
                            MailTo mtMailTo = MailTo.parse("mailto:" + email);
                            String to = mtMailTo.getTo();
                            String subject = mtMailTo.getSubject();
                            String body = mtMailTo.getBody();
                            String cc = mtMailTo.getCc();

                            // ACTION_SENDTO with mailto data restricts the chooser to apps that
                            // handle email.
                            Intent intent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.parse("mailto:" + email));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                            intent.putExtra(Intent.EXTRA_CC, cc);

                            startActivity(intent);
                        })
                        .setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_perm_phone_msg_black_24dp))
                        .create();
                alertDialog.show();
                // Returning false means the click is not marked as consumed, so the preference's
                // default click handling still runs.
                return false;
            });

            Preference upgrade = findPreference("upgrade");
            //noinspection ConstantConditions
            upgrade.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), UpdateActivity.class));
                return false;
            });

            Preference reset = findPreference("reset");
            //noinspection ConstantConditions
            reset.setOnPreferenceClickListener(preference -> {
                // The button roles are swapped: the positive button "No" only dismisses, and the
                // negative button "Yes" performs the reset.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Reset factory settings?")
                        .setMessage("This will reset the app but keep your account and shop(s) for the next login. Are you sure you want to do this?")
                        .setPositiveButton("No", (dialog, which) -> dialog.dismiss())
                        .setNegativeButton("Yes", (dialog, which) -> {
                            DatabaseHelper resetDatabaseHelper = DatabaseHelper.getInstance(getActivity(), null);
                            SQLiteDatabase writableDatabase = resetDatabaseHelper.getWritableDatabase();
                            // Empties five tables through a fresh handle from DatabaseHelper,
                            // rather than the database captured in onCreatePreferences.
                            writableDatabase.execSQL("Delete from profile");
                            writableDatabase.execSQL("Delete from history");
                            writableDatabase.execSQL("Delete from journey");
                            writableDatabase.execSQL("Delete from notifications");
                            writableDatabase.execSQL("Delete from driver");
                            AppPreferences preferences = new AppPreferences(requireContext());
                            preferences.setFirstTimeLaunch(true);
                            writableDatabase.close();
                            Context resetContext = getContext();
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(resetContext);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Removes every key from the default SharedPreferences. apply updates
                            // memory at once and writes to disk in the background, so the defaults
                            // written next see the cleared map.
                            editor.clear();
                            editor.apply();
                            // readAgain true re-applies the XML defaults even though they were
                            // applied before, so every switch returns to its declared default.
                            PreferenceManager.setDefaultValues(getContext(), R.xml.root_preferences, true);
                            // The screen is emptied and rebuilt from XML so the switches show the
                            // reset values and their listeners are attached again.
                            getPreferenceScreen().removeAll();
                            onCreatePreferences(null, null);
                            Intent intent = new Intent(requireContext(), WelcomeActivity.class);
                            // Casting the context to Activity relies on the fragment being
                            // attached to its host activity, which is then finished before
                            // WelcomeActivity is started.
                            Activity activity = (Activity) requireContext();
                            activity.finish();
                            startActivity(intent);
                        })
                        .setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.ic_warning_black_24dp))
                        .create();
                alertDialog.show();
                return false;
            });

            Preference invite = findPreference("invite");
            //noinspection ConstantConditions
            invite.setOnPreferenceClickListener(preference -> {
                // Shares a fixed plain-text invitation through the system chooser, with
                // "Important!" as the subject.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Important!");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hw fa, u still dey find where to buy or sell anything online? VeePee Market na one new online marketplace wey be like our usual day-to-day market. E dey very easy to use, abeg try am. U fit download the app for here www.app-site.example");
                startActivity(Intent.createChooser(shareIntent, "Share with..."));
                return false;
            });

            // Looks up the "upgrade" key again. Setting its click listener replaces the one set
            // above with the same action.
            Preference upgrade1 = findPreference("upgrade");
            //noinspection ConstantConditions
            upgrade1.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(),UpdateActivity.class));
                return false;
            });
        }

        /**
         * Writes the switch value as 1 or 0 into Silent_notifs on every settings row. The WHERE
         * clause only matches rows holding the opposite value, so setting the same value twice
         * changes nothing. Returns true so the switch keeps the new value.
         */
        public static boolean silentNotifsChanged (SQLiteDatabase sqLiteDatabase, Preference preference, Object newValue) {
            String c;
            boolean value = (boolean) newValue;
            if (value) {
                c = "Update settings set Silent_notifs = 1 where Silent_notifs = 0";
            } else {
                c = "Update settings set Silent_notifs = 0 where Silent_notifs = 1";
            }
            sqLiteDatabase.execSQL(c);
            return true;
        }

        public static boolean advertNotifsChanged (SQLiteDatabase sqLiteDatabase, Preference preference, Object newValue) {
            String c;
            boolean value = (boolean) newValue;
            if (value) {
                // true turns rows holding 0 into 1, and false turns rows holding 1 into 0. Rows
                // with any other value in Advert_notifs are left as they are.
                c = "Update settings set Advert_notifs = 1 where Advert_notifs = 0";
            } else {
                c = "Update settings set Advert_notifs = 0 where Advert_notifs = 1";
            }
            sqLiteDatabase.execSQL(c);
            return true;
        }

        public static boolean orderNotifsChanged (SQLiteDatabase sqLiteDatabase, Preference preference, Object newValue) {
            String c;
            boolean value = (boolean) newValue;
            if (value) {
                // Same flip rule for Order_notifs, e.g. a false value rewrites only rows currently
                // holding 1.
                c = "Update settings set Order_notifs = 1 where Order_notifs = 0";
            } else {
                c = "Update settings set Order_notifs = 0 where Order_notifs = 1";
            }
            sqLiteDatabase.execSQL(c);
            return true;
        }
    }
}
