package market.veepee.thunda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/** The passenger side's part of a run: a signed-in rider on this device, the next screen, and the
 *  WebView's part (Robolectric's WebView loads nothing, so a test fetches the page the app asked for
 *  from the backend stand-in and hands the navigation the page makes to the app's WebViewClient). */
public final class Passenger {
    static final String PHONE = "08012345678", DRIVER = "08098765432", USER_ID = "555000111";

    private Passenger() {
    }

    /** The schema (from the launcher), an account bound to this device with a complete local profile,
     *  location allowed, and a GPS fix in Lagos. */
    static void signIn() throws Exception {
        Host.launch();
        BackendServer.addUser(PHONE, "secret123", "Ada", "Obi");
        BackendServer.bindDevice(USER_ID, PHONE);
        Host.db().execSQL("INSERT INTO profile (User_id, Username, Phone, Profile_pic, Address, Lga, Region, State, Country,"
                + " Description, Driver, Verified, Logged_in) VALUES (?, 'Ada Obi', ?, 'https://backend.example/a.png', '12 Marina',"
                + " 'Lagos Island', 'South West', 'Lagos', 'Nigeria', 'Blue gate', 'no', 'yes', 1)", new Object[]{USER_ID, PHONE});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        moveTo(6.4541, 3.3947);
    }

    /** A new GPS fix, as the device reports it. */
    static void moveTo(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.idle(1);
    }

    /** A driver with a car who has taken a ride of the signed-in passenger; returns the journey id. */
    static String acceptedRide() {
        BackendServer.addUser(DRIVER, "driverpass1", "Bayo", "Ade");
        BackendServer.addDriver(DRIVER, "Toyota", "LAG-123-XY", "DL-998");
        return BackendServer.addJourney(PHONE, DRIVER, "12 Marina", "Ikeja City Mall", 2500);
    }

    /** Opens the screen the given one started last, as Android would, and lets it load. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        Host.idle(3);
        return screen;
    }

    /** The page the WebView now shows, fetched from the backend stand-in. */
    static String page(WebView view) throws Exception {
        URL url = new URL(shadowOf(view).getLastLoadedUrl().replace(" ", "%20"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static final String REFRESH = "url=([^\"]+)\"", CANCEL = "href=\"([^\"]+)\">Cancel";

    /** Follows where the page now shown leads (its refresh, or its Cancel link), as the WebView would. */
    static void follow(WebView view, String link) throws Exception {
        Matcher m = Pattern.compile(link).matcher(page(view));
        if (!m.find()) throw new AssertionError("no " + link + " in " + page(view));
        URL here = new URL(shadowOf(view).getLastLoadedUrl().replace(" ", "%20"));
        navigate(view, new URL(here, m.group(1).replace("&amp;", "&")).toString());
    }

    /** Hands a navigation to the app's WebViewClient; loads it when the client leaves it to the WebView. */
    static void navigate(WebView view, String url) {
        WebResourceRequest request = UpdateTest.get(url);
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request)) view.loadUrl(url);
    }

    /** The views the user sees of the dialog (or sheet) shown last. */
    private static List<View> shown(View v, List<View> out) {
        if (v.isShown()) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<View> shown() {
        return shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
    }

    /** All the texts of the dialog shown last, one a line. */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        for (View v : shown()) if (v instanceof TextView) text.append(((TextView) v).getText()).append('\n');
        return text.toString();
    }

    /** The field of the dialog shown last. */
    public static EditText field() {
        for (View v : shown()) if (v instanceof EditText) return (EditText) v;
        throw new AssertionError("no field in: " + dialogText());
    }

    /** Taps a button of the dialog shown last, then lets the answer it asks for arrive. */
    static void press(String label) {
        for (View v : shown())
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                v.performClick();
                Host.idle(2);
                return;
            }
        throw new AssertionError("no " + label + " in: " + dialogText());
    }
}
