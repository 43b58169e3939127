package market.veepee.thunda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import app.journey.DatabaseHelper;
import backend.BackendServer;

/** The host's part of a run: the backend stand-in, the media player, the launcher, the clock. */
public final class Host {

    private Host() {
    }

    /** Starts the backend stand-in with no data, gives every media source the player opens a length, and gives
     *  the app's statics that outlive a test the values a new process has. */
    public static void start() {
        HomeActivity.contentLoaded = false;
        VerificationActivity.started = false;
        BackendServer.start();
        BackendServer.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // As the device does at process start: the manifest's providers come up (Picasso's among them).
        RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("market.veepee.thunda.com.squareup.picasso").close();
    }

    /** Runs the app from the launcher, going on while a screen starts another of the app's screens (and
     *  through the welcome slides); returns the screens it went through, the last one still open. */
    public static List<Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> screens = new ArrayList<>();
        while (next != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            screens.add(screen);
            // The slides, unless the screen went on by itself (a returning user skips them)
            View slideButton = shadowOf(screen).peekNextStartedActivity() == null ? screen.findViewById(R.id.btn_next) : null;
            for (int slide = 0; slideButton != null && slide < 4; slide++) slideButton.performClick();
            idle(3);
            next = shadowOf(screen).getNextStartedActivity();
        }
        StringBuilder path = new StringBuilder("Screens:");
        for (Activity screen : screens) path.append(' ').append(screen.getClass().getSimpleName());
        System.out.println(path);
        return screens;
    }

    /** Lets the main looper run for that many seconds of the app's clock, waiting for the backend's answers
     *  (Volley's network threads) as it goes. */
    public static void idle(int seconds) {
        for (int tick = 0; tick < seconds * 10; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Makes a list one row high and scrolls it a row at a time to its last row, as a finger does: rows that leave
     *  the screen come back bound to other items. Returns the last row. */
    public static View scrollToLast(RecyclerView list) {
        int row = list.getChildAt(0).getHeight(), width = list.getWidth(), last = list.getAdapter().getItemCount() - 1;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(row, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, width, row);
        for (int i = 0; i < last; i++) list.scrollBy(0, row);
        return list.findViewHolderForAdapterPosition(last).itemView;
    }

    /** What an image view loads or shows: its image request, with the address ("[model=https://...]"). */
    public static String loading(View image) {
        return String.valueOf(image.getTag(R.id.glide_custom_view_target_tag));
    }

    /** How many request threads (Volley's network dispatchers) the app has running. */
    public static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** Lets the answers already on their way arrive (the app's clock stands still) until the request threads are back
     *  to that many, for at most 2 s. */
    public static void settle(long requestThreads) throws InterruptedException {
        for (int i = 0; i < 100 && requestThreads() > requestThreads; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The system ends a screen that was left: it pauses, stops and is destroyed. */
    public static void leave(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
        idle(1);
    }

    /** The user allows the permissions the screen asked for last. */
    public static void allow(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle(1);
    }

    /** How many listeners the device's GPS hands its fixes to. */
    public static int gpsListeners() {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    public static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), null).getWritableDatabase();
    }
}
