/*
 * Checks two paths into the driving assistant service: the alarm left by launching the app starts
 * it, and text typed into its notification's inline reply reaches the booking screen's pickup
 * field. Each test begins after one launch, with a rider profile row written straight into the
 * local database and the location service reported enabled. The reply test builds the reply intent
 * by hand from the notification's action, as the system would when the user sends a reply.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The driving assistant: its notification (id 1) takes an inline reply ("query"), which the booking
 *  screen takes as the pickup address. */
@RunWith(RobolectricTestRunner.class)
public class DrivingAssistantTest {

    @Before
    public void rider() throws Exception {
        Host.start();
        Host.launch();
        // Inserted only after the launch, so the launch itself ran with no stored profile; unlike
        // the driver row in Drivers, this row has no Logged_in flag.
        ContentValues profile = new ContentValues();
        profile.put("User_id", "u1");
        profile.put("Username", "Ada Obi");
        profile.put("Phone", "08011112222");
        Host.db().insert("profile", null, profile);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /** The launch (the splash) leaves an alarm that starts the assistant when it goes off. */
    @Test
    public void theLaunchsAlarmStartsTheAssistant() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Services started during the launch are cleared first, so the next started service read
        // below can only come from the fired alarm.
        shadowOf(app).clearStartedServices();

        // peekNextScheduledAlarm returns the earliest pending alarm without removing it; firing it
        // sends that alarm's pending intent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());

        assertEquals(DrivingAssistant.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aReplyToTheAssistantBecomesThePickupAddress() {
        Application app = RuntimeEnvironment.getApplication();
        // startCommand(0, 1) passes flags 0 and start id 1; the service must then be in the
        // foreground under notification id 1.
        DrivingAssistant service = Robolectric.buildService(DrivingAssistant.class).create().startCommand(0, 1).get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification.Action reply = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("query", reply.getRemoteInputs()[0].getResultKey());

        // The saved intent is the one wrapped in the action's PendingIntent; addResultsToIntent
        // then attaches the typed text under the key "query".
        Intent answer = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("query", "12 Allen Avenue, Ikeja");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), answer, typed);
        // Cleared so the checks at the end count only services started while the booking screen
        // handles the reply.
        shadowOf(app).clearStartedServices();
        EmbarkActivity embark = Robolectric.buildActivity(EmbarkActivity.class, answer).setup().get();
        Host.idle(1);

        assertEquals("12 Allen Avenue, Ikeja", ((TextView) embark.findViewById(R.id.loc_address)).getText().toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Handling the reply cancels notification 1 and starts the assistant exactly once: the
        // first started service is DrivingAssistant and there is no second.
        assertNull(shadowOf(manager).getNotification(1));
        assertEquals(DrivingAssistant.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
