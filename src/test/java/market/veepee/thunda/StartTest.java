package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.journey.DatabaseHelper;
import backend.BackendServer;

/**
 * The start: the app launched in its host as the launcher launches it, going on from screen to screen
 * (the four welcome slides, the splash) until a screen starts no other. `mvn test -Dtest=StartTest#newUserLandsOnSignUp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void startHost() {
        BackendServer.start();
        // The host's media player plays the app's raw sounds: give every source a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Runs the app from the launcher; returns the screens it went through, the last one still open. */
    static List<Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        while (next != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            screens.add(screen);
            View slideButton = screen.findViewById(R.id.btn_next);
            for (int slide = 0; slideButton != null && slide < 4; slide++) slideButton.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            next = shadowOf(screen).getNextStartedActivity();
        }
        StringBuilder path = new StringBuilder("Screens:");
        for (Activity screen : screens) path.append(' ').append(screen.getClass().getSimpleName());
        System.out.println(path);
        return screens;
    }

    @Test
    public void newUserLandsOnSignUp() throws Exception {
        List<Activity> screens = launch();

        assertEquals(3, screens.size());
        assertTrue(screens.get(0) instanceof WelcomeActivity);
        assertTrue(screens.get(1) instanceof SplashActivity);
        assertTrue(screens.get(2) instanceof SignUpActivity);
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), null).getWritableDatabase();
        assertEquals(1, db.rawQuery("SELECT * FROM settings", null).getCount());
        assertEquals(1, db.rawQuery("SELECT * FROM defaults", null).getCount());
    }

    @Test
    public void returningDriverLandsOnHomeWithItsTabs() throws Exception {
        launch();
        SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), null).getWritableDatabase();
        ContentValues profile = new ContentValues();
        profile.put("User_id", "1");
        profile.put("Username", "Ada");
        profile.put("Logged_in", 1);
        db.insert("profile", null, profile);
        ContentValues driver = new ContentValues();
        driver.put("ID", "d1");
        db.insert("driver", null, driver);

        List<Activity> screens = launch();

        Activity home = screens.get(screens.size() - 1);
        assertTrue(home instanceof HomeActivity);
        assertEquals(4, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
    }
}
