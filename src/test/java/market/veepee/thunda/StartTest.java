package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

        assertEquals(3, screens.size());
        assertTrue(screens.get(0) instanceof WelcomeActivity);
        assertTrue(screens.get(1) instanceof SplashActivity);
        assertTrue(screens.get(2) instanceof SignUpActivity);
        SQLiteDatabase db = Host.db();
        assertEquals(1, db.rawQuery("SELECT * FROM settings", null).getCount());
        assertEquals(1, db.rawQuery("SELECT * FROM defaults", null).getCount());
    }

    /** A driver signed in on this device before: the schema, his profile and his driver record. */
    private static void returningDriver() throws Exception {
        Host.launch();
        SQLiteDatabase db = Host.db();
        ContentValues profile = new ContentValues();
        profile.put("User_id", "1");
        profile.put("Username", "Ada");
        profile.put("Logged_in", 1);
        db.insert("profile", null, profile);
        ContentValues driver = new ContentValues();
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

        List<Activity> screens = Host.launch();

        Activity home = screens.get(screens.size() - 1);
        assertTrue(home instanceof HomeActivity);
        assertEquals(4, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void aDriverWhoDeniedLocationIsAskedForIt() throws Exception {
        returningDriver();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Passenger.dialogText().contains("Location access"));
    }

    @Test
    public void homeLeftOfflineDoesNotComeBack() throws Exception {
        returningDriver();
        allowLocation();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        home.pause().stop();

        Host.idle(11);
        assertFalse(home.get().isFinishing());
    }
}
