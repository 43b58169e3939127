/*
 * Opens SettingsActivity, finds a preference by key in its fragment and clicks it, then checks the
 * effects. These are the driving assistant service and its stored flag, the mail intent from Help,
 * and the factory reset of local data. preference() builds a new screen on each call and keeps it
 * in a field, so checks made after the click can read what that screen started.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.journey.AppPreferences;

/** Settings (SettingsActivity): the driving assistant switch, the factory reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by preference(); tests read this screen's started intents and finishing state after the
     * click.
     */
    private AppCompatActivity screen;

    @Before
    public void startHost() {
        Host.start();
    }

    private Preference preference(String key) {
        screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.settings);
        return settings.findPreference(key);
    }

    @Test
    public void drivingAssistantSwitchStopsAndStartsTheService() throws Exception {
        Host.launch(); // the splash starts the assistant and sets the alarm that starts it again
        Application app = RuntimeEnvironment.getApplication();
        // The key agbero holds the driving assistant switch.
        Preference assistant = preference("agbero");

        // The first click turns the assistant off: the service is stopped and the stored flag
        // becomes false.
        assistant.performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(DrivingAssistant.class.getName(), stopped.getComponent().getClassName());
        assertFalse(new AppPreferences(app).isAgberoEnabled());
        // With started services cleared, firing every scheduled alarm shows that the alarm set at
        // launch no longer restarts the service.
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarms.fireAlarm(alarm);
        assertNull(shadowOf(app).getNextStartedService());

        // A second click turns it back on, starting the service and storing true.
        assistant.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DrivingAssistant.class.getName(), started.getComponent().getClassName());
        assertTrue(new AppPreferences(app).isAgberoEnabled());
    }

    /** With a mail app on the device, Help's "Mail us" opens it on a mail to support. */
    @Test
    public void mailUsOpensTheMailAppOnAMailToSupport() {
        Screens.firstLaunch();
        Application app = RuntimeEnvironment.getApplication();
        // Registers an activity that handles SENDTO mailto intents and turns on activity checks,
        // so an intent nothing could handle fails instead of passing unnoticed.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter compose = new IntentFilter(Intent.ACTION_SENDTO);
        compose.addCategory(Intent.CATEGORY_DEFAULT);
        compose.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, compose);
        shadowOf(app).checkActivities(true);

        preference("help").performClick();
        // The negative button of the Help dialog is Mail us.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);

        Intent mail = Screens.next(screen);
        assertEquals("mailto:support@app-site.example", mail.getDataString());
        assertArrayEquals(new String[]{"support@app-site.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void resetForgetsTheUserAndStartsOver() {
        // Signed in and verified, so a profile row exists for the reset to delete.
        Screens.signedIn("yes");
        Application app = RuntimeEnvironment.getApplication();

        preference("reset").performClick();
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);

        assertNull(Screens.column("SELECT Username FROM profile"));
        // Reset sets the first-launch flag back to true, starts WelcomeActivity and finishes the
        // settings screen.
        assertTrue(new AppPreferences(app).prefs.getBoolean("IsFirstTimeLaunch", false));
        assertEquals("WelcomeActivity", Screens.nextScreen(screen));
        assertTrue(screen.isFinishing());
    }
}
