package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.journey.AppPreferences;

/** Settings (SettingsActivity): the driving assistant switch, the factory reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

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
    public void drivingAssistantSwitchStopsAndStartsTheService() {
        Screens.firstLaunch();
        Application app = RuntimeEnvironment.getApplication();
        Preference assistant = preference("agbero");

        assistant.performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(DrivingAssistant.class.getName(), stopped.getComponent().getClassName());
        assertFalse(new AppPreferences(app).isAgberoEnabled());

        assistant.performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DrivingAssistant.class.getName(), started.getComponent().getClassName());
        assertTrue(new AppPreferences(app).isAgberoEnabled());
    }

    @Test
    public void resetForgetsTheUserAndStartsOver() {
        Screens.signedIn("yes");
        Application app = RuntimeEnvironment.getApplication();

        preference("reset").performClick();
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);

        assertNull(Screens.column("SELECT Username FROM profile"));
        assertTrue(new AppPreferences(app).prefs.getBoolean("IsFirstTimeLaunch", false));
        assertEquals("WelcomeActivity", Screens.nextScreen(screen));
        assertTrue(screen.isFinishing());
    }
}
