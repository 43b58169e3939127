package market.veepee.thunda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import backend.BackendServer;

/** Aids for the account tests: a first launch, a user signed in on this device, typing, and what a screen shows. */
final class Screens {

    static final String PHONE = "08012345678";
    static final String PASSWORD = "secret123";

    /** The local schema as the first launch makes it (WelcomeActivity); returns the device's App_ID. */
    static String firstLaunch() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        return column("SELECT App_ID FROM defaults");
    }

    /** An account (verified "yes" or "no") signed in on this device: bound on the backend, its profile row kept locally. */
    static String signedIn(String verified) {
        String appId = firstLaunch();
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        BackendServer.setUser(PHONE, "is_verified", verified);
        BackendServer.bindDevice(appId, PHONE);
        ContentValues profile = new ContentValues();
        profile.put("User_id", appId);
        profile.put("Username", "Ada Obi");
        profile.put("Phone", PHONE);
        profile.put("Driver", "no");
        for (String empty : new String[]{"Profile_pic", "Address", "Lga", "Region", "State", "Country", "Description"}) profile.put(empty, "");
        profile.put("Blocked", 0);
        profile.put("Verified", verified);
        Host.db().insert("profile", null, profile);
        return appId;
    }

    /** The first column of the first row of a query, or null when there is no row. */
    static String column(String sql) {
        try (Cursor cursor = Host.db().rawQuery(sql, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static Intent next(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The simple name of the next screen the app started. */
    static String nextScreen(Activity screen) {
        return next(screen).getComponent().getShortClassName().replaceFirst(".*\\.", "");
    }

    /** Clicks a button (DialogInterface.BUTTON_...) of the dialog shown last, and lets its click through. */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.idle(1);
    }

    /** Runs the main looper as Host.idle does until the screen shows this text, for at most 5 s of the app's clock:
     *  a snackbar (2.75 s) is seen before it times out. */
    static boolean waitFor(Activity screen, String text) throws InterruptedException {
        for (int tick = 0; tick < 50 && !shows(screen, text); tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40); // up to 2 s of real time for the server to answer
        }
        return shows(screen, text);
    }

    /** Whether a view in the screen's window (a snackbar's too) shows exactly this text. */
    static boolean shows(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text, View.NO_ID) != null;
    }

    /** Clicks the snackbar action that shows this word. */
    static void clickSnackbarAction(Activity screen, String word) {
        find(screen.getWindow().getDecorView(), word, com.google.android.material.R.id.snackbar_action).performClick();
    }

    private static View find(View view, String text, int id) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && (id == View.NO_ID || id == view.getId())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, id);
            if (found != null) return found;
        }
        return null;
    }
}
