/*
 * Launches the app as the launcher would and follows each screen it starts, then checks where a
 * new user and a returning driver end up. It also checks how the splash and home screens behave
 * when paused, resumed, stopped or left offline. Every test runs after Host.start. returningDriver
 * must run before the screen under test is built: it relies on Host.launch to create the schema,
 * then writes a profile row marked logged in and a driver row. Location is granted through
 * allowLocation only in tests that expect home to come up without asking for it.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The start: the app launched in its host as the launcher launches it, going on from screen to screen
 * (the four welcome slides, the splash) until a screen starts no other of its screens.
 * `mvn test -Dtest=StartTest#newUserLandsOnSignUp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startHost() {
        Host.start();
    }

    @Test
    public void newUserLandsOnSignUp() throws Exception {
        List<Activity> screens = Host.launch();

        // Exactly three screens, in this order: welcome, splash, then sign-up.
        assertEquals(3, screens.size());
        assertTrue(screens.get(0) instanceof WelcomeActivity);
        assertTrue(screens.get(1) instanceof SplashActivity);
        assertTrue(screens.get(2) instanceof SignUpActivity);
        SQLiteDatabase db = Host.db();
        // A first launch seeds one row in settings and one in defaults. A second row in either
        // would mean the seeding ran twice.
        assertEquals(1, db.rawQuery("SELECT * FROM settings", null).getCount());
        assertEquals(1, db.rawQuery("SELECT * FROM defaults", null).getCount());
    }

    /** Left and resumed within its 2 s, the splash starts afresh; only the fresh one goes on to the next screen. */
    @Test
    public void splashResumedFromTheBackgroundGoesOnOnce() {
        Screens.firstLaunch();
        // setup() takes the splash through create, start and resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        // A full background-and-return cycle inside the splash's 2 s. The resumed splash starts a
        // new SplashActivity, and that is the first activity it starts.
        splash.pause().stop().restart().start().resume();
        assertEquals(SplashActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        Host.idle(3);

        // getNextStartedActivity removes what it returns, so null here means that in the 3 s, past
        // the 2 s delay, the old splash started nothing further.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** With a fingerprint reader the splash asks who is there; back from the prompt (or the device credential
     *  screen it opens), the same splash waits for its answer. */
    @Test
    public void backFromTheFingerprintPromptTheSplashWaitsForItsAnswer() {
        Screens.firstLaunch();
        Application app = RuntimeEnvironment.getApplication();
        // The device gets a fingerprint feature and a BiometricManager that reports it can
        // authenticate. With these, the splash takes its fingerprint path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.idle(3);
        // A prompt set after the delay shows that the splash chose to ask for the fingerprint.
        assertNotNull(splash.get().biometricPrompt);

        // To the activity, showing the prompt and coming back from it looks like a pause followed
        // by a resume.
        splash.pause().resume();

        assertFalse(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    /** A driver signed in on this device before: the schema, his profile and his driver record. */
    private static void returningDriver() throws Exception {
        // The first launch creates the database and its tables, so the inserts below have tables
        // to go into.
        Host.launch();
        SQLiteDatabase db = Host.db();
        ContentValues profile = new ContentValues();
        profile.put("User_id", "1");
        profile.put("Username", "Ada");
        // Logged_in 1 marks this profile as the one signed in on the device.
        profile.put("Logged_in", 1);
        db.insert("profile", null, profile);
        ContentValues driver = new ContentValues();
        // Only the ID column is set. The driver row exists only so that the profile belongs to a
        // driver.
        driver.put("ID", "d1");
        db.insert("driver", null, driver);
    }

    private static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void returningDriverLandsOnHomeWithItsTabs() throws Exception {
        returningDriver();
        allowLocation();

        // A second launch, now with a signed-in driver on record, must skip the welcome and
        // sign-up path and end on home.
        List<Activity> screens = Host.launch();

        Activity home = screens.get(screens.size() - 1);
        assertTrue(home instanceof HomeActivity);
        assertEquals(4, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void aDriverWhoDeniedLocationIsAskedForIt() throws Exception {
        returningDriver();
        // No location permission is granted here, so home opens by asking for it.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Passenger.dialogText().contains("Location access"));

        Passenger.press("Turn on");
        // Host.allow grants the permission after Turn on. The restart cycle then stands for the
        // return from the system's permission screen.
        Host.allow(home.get());
        home.pause().stop().restart().start().resume();

        assertFalse(home.get().isFinishing());
        assertEquals(4, ((TabLayout) home.get().findViewById(R.id.tabs)).getTabCount());
        // After the resume, the location dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeLeftOfflineDoesNotComeBack() throws Exception {
        returningDriver();
        allowLocation();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app.
        shadowOf(network).setActiveNetworkInfo(null);
        // Home is only stopped, not destroyed, so it is in the background while offline.
        home.pause().stop();

        // 11 s gives any offline handling time to run; home must still not be finishing
        // afterwards.
        Host.idle(11);
        assertFalse(home.get().isFinishing());
    }
}
