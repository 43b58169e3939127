/*
 * Checks the notification inbox end to end. BackendServer holds each user's notifications, and
 * ServerRepository.fetchNotifications or NotificationsActivity copies them into the local
 * notifications table. The activity lists them, marks a tapped one seen, clears them, and new ones
 * are posted through NotificationManager. The Before method creates the schema, the account, a
 * binding of device id u1 and a matching local profile, so every test runs as that signed-in user.
 * Tests seed notifications, let the looper run with Host.idle, then compare the local table, the
 * server's list, the adapter and Robolectric's notification shadow.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import app.journey.ServerRepository;
import backend.BackendServer;

/** The notification inbox: sync from the server into the local table, tapping a row, clearing, and the
 *  system notifications ServerRepository posts for new ones. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * This phone differs from Screens.PHONE, and every notification in these tests is addressed to
     * it.
     */
    static final String PHONE = "08011112222";

    /**
     * Host.launch must come first so the profile table exists for the insert; User_id u1 matches
     * the device id bound on the server and the id later passed to fetchNotifications.
     */
    @Before
    public void loggedIn() throws Exception {
        Host.start();
        Host.launch();
        BackendServer.addUser(PHONE, "secret123", "Ada", "Obi");
        BackendServer.bindDevice("u1", PHONE);
        ContentValues profile = new ContentValues();
        profile.put("User_id", "u1");
        profile.put("Username", "Ada Obi");
        profile.put("Phone", PHONE);
        Host.db().insert("profile", null, profile);
    }

    /**
     * Measures and lays out the list by hand after the first sync; without a layout pass the
     * RecyclerView binds no rows, and findViewHolderForAdapterPosition would return null.
     */
    private NotificationsActivity open() {
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        Host.idle(3);
        RecyclerView list = screen.findViewById(R.id.recyclerViewNotifications);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return screen;
    }

    /** What the server sends a rider when a driver takes the ride: type "j", extra = the journey id. */
    private static String rideAccepted() {
        // Returns the id the server gave the notification, which tests match against the local ID
        // column.
        return BackendServer.addNotification(PHONE, "Driver on the way", "Musa accepted your ride", "j", "41");
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Counts local notification rows that match a raw SQL condition; the condition "1" counts
     * every row.
     */
    private static int localRows(String where) {
        Cursor c = Host.db().rawQuery("SELECT * FROM notifications WHERE " + where, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void inboxShowsTheServersNotifications() {
        rideAccepted();
        BackendServer.addNotification(PHONE, "Welcome", "Thanks for joining", "c", "");

        NotificationsActivity screen = open();

        RecyclerView list = screen.findViewById(R.id.recyclerViewNotifications);
        // Both server rows reach the adapter and the local table unread. Row 0 holds Welcome,
        // which was added second, so the later notification is listed first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, localRows("1"));
        assertEquals("2 unread", ((TextView) screen.findViewById(R.id.unreadCount)).getText().toString());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notifTitle);
        assertEquals("Welcome", title.getText().toString());
    }

    /**
     * The negative button's label depends on the notification's type. The helper checks that
     * label, presses the button and returns the activity it started.
     */
    private static Intent tapAndTakeAction(NotificationsActivity screen, int row, String action) {
        RecyclerView list = screen.findViewById(R.id.recyclerViewNotifications);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.notificationCardLinearLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(action, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(2);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The row was stored by the app's own sync (as at every start), before the inbox was opened. */
    @Test
    public void tappingARowMarksItSeenAndOffersTheScreenItsTypeNames() {
        String id = rideAccepted();
        ServerRepository.fetchNotifications(RuntimeEnvironment.getApplication(), "u1");
        Host.idle(3);
        NotificationsActivity screen = open();

        Intent next = tapAndTakeAction(screen, 0, "Show me");

        // Type j opens JourneyActivity, with the notification's extra passed as journey_id, here
        // "41".
        assertEquals(JourneyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("41", next.getStringExtra("journey_id"));
        // Both copies must change: the local Seen is 1 and the server's seen field reads "1".
        assertEquals(1, localRows("ID = '" + id + "' AND Seen = 1"));
        assertEquals("1", BackendServer.notifications(PHONE).get(0).get("seen"));
    }

    /** A ride's notification whose journey id is also the id of another notification: the tap marks only the tapped one
     *  seen, here and on the server, and its request's threads end once the server has answered. */
    @Test
    public void tappingARowMarksOnlyThatNotificationSeen() throws Exception {
        String welcome = BackendServer.addNotification(PHONE, "Welcome", "Thanks for joining", "c", "");
        // The ride's extra equals Welcome's id, so an update keyed on the extra instead of the
        // notification's own id would mark the wrong row; the checks below allow only ride to
        // change.
        String ride = BackendServer.addNotification(PHONE, "Driver on the way", "Musa accepted your ride", "j", welcome);
        NotificationsActivity screen = open();
        // The count is taken before the tap and compared after it, so any threads the tap's
        // request starts must have ended.
        long threads = Host.requestThreads();

        RecyclerView list = screen.findViewById(R.id.recyclerViewNotifications);
        // Only the card is clicked and the dialog is left unanswered; the tap alone must mark the
        // row seen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notificationCardLinearLayout).performClick();
        Host.settle(threads);

        assertEquals(1, localRows("ID = '" + ride + "' AND Seen = 1"));
        assertEquals(0, localRows("ID = '" + welcome + "' AND Seen = 1"));
        // The server's first entry, Welcome, must still read "0".
        assertEquals("0", BackendServer.notifications(PHONE).get(0).get("seen"));
        assertTrue(Host.requestThreads() <= threads);
    }

    @Test
    public void aWaitingPassengerNotificationOpensThatPassengerInHome() {
        // What the server sends drivers when a ride is paid: type "ps", extra = the passenger id
        BackendServer.addNotification(PHONE, "New passenger", "A passenger is waiting", "ps", "57");
        NotificationsActivity screen = open();

        // Type ps offers Check and opens HomeActivity on its passengers target, with the extra
        // passed as id.
        Intent next = tapAndTakeAction(screen, 0, "Check");

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("passengers", next.getStringExtra("to"));
        assertEquals("57", next.getStringExtra("id"));
    }

    @Test
    public void clearingEmptiesTheInboxHereAndOnTheServer() {
        BackendServer.addNotification(PHONE, "Welcome", "Thanks for joining", "c", "");
        NotificationsActivity screen = open();

        // The menu's empty item asks for confirmation, and its negative button confirms.
        shadowOf(screen).clickMenuItem(R.id.notif_empty);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(2);

        // After a successful clear, the toast shows and the local table, the server list and the
        // unread count all drop to zero.
        assertEquals("Cleared!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, localRows("1"));
        assertTrue(BackendServer.notifications(PHONE).isEmpty());
        assertEquals("0 unread", ((TextView) screen.findViewById(R.id.unreadCount)).getText().toString());
    }

    @Test
    public void withTheServerUnreachableTheInboxKeepsItsRowsAndCatchesUpLater() {
        BackendServer.addNotification(PHONE, "Welcome", "Thanks for joining", "c", "");
        // The inbox opens while the server is up, so it holds the Welcome row before the outage.
        NotificationsActivity screen = open();
        BackendServer.stop();
        try {
            // Added during the outage, this notification can reach the app only after the restart.
            rideAccepted();
            shadowOf(screen).clickMenuItem(R.id.notif_empty);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.idle(6);

            // The failed clear keeps the local row and shows the connection toast.
            assertEquals("Unable to connect. Try again", ShadowToast.getTextOfLatestToast());
            assertEquals(1, localRows("1"));
        } finally {
            BackendServer.start();
        }
        // The open inbox syncs again without being reopened and picks up both notifications.
        Host.idle(6);

        assertEquals(2, localRows("1"));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerViewNotifications)).getAdapter().getItemCount());
    }

    @Test
    public void aClosedInboxStopsAskingTheServer() {
        // The inbox opens on an empty server and is then destroyed; a notification added
        // afterwards must never be fetched, so the local table stays empty.
        ActivityController<NotificationsActivity> inbox = Robolectric.buildActivity(NotificationsActivity.class).setup();
        Host.idle(3);
        inbox.pause().stop().destroy();
        rideAccepted();

        Host.idle(6);
        assertEquals(0, localRows("1"));
    }

    /** The network threads of the app's request queues now running. */
    static long networkThreads() {
        // Volley starts a set of NetworkDispatcher threads for each request queue, so counting
        // them shows how many queues are running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void anOpenInboxDoesNotPileUpNetworkThreads() {
        long before = networkThreads();
        open();
        Host.idle(20);
        // A long idle allows many sync rounds; more than 4 new dispatcher threads would mean the
        // inbox started more queues as it kept syncing.
        assertTrue(networkThreads() - before <= 4);
    }

    @Test
    public void newNotificationsArePostedOnceAsSystemNotifications() {
        rideAccepted();
        Context app = RuntimeEnvironment.getApplication();

        // The second fetch brings no new server data and must not post the stored notification
        // again, so exactly one system notification exists.
        ServerRepository.fetchNotifications(app, "u1");
        Host.idle(3);
        ServerRepository.fetchNotifications(app, "u1");
        Host.idle(3);

        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        android.app.Notification posted = shadowOf(manager()).getAllNotifications().get(0);
        assertEquals("Driver on the way", shadowOf(posted).getContentTitle().toString());
        // The system notification opens JourneysActivity, whereas tapping an inbox row of the same
        // type opens JourneyActivity.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(JourneysActivity.class.getName(), opens.getComponent().getClassName());
        // Two fetches of the same notification still leave a single local row.
        assertEquals(1, localRows("Notification_type = 'j'"));
    }

    /** Two waiting passengers in one fetch: two system notifications, each opening its own passenger. */
    @Test
    public void twoNotificationsOfOneFetchAreBothPostedWithTheirOwnTargets() {
        BackendServer.addNotification(PHONE, "New passenger", "A passenger is waiting", "ps", "57");
        BackendServer.addNotification(PHONE, "New passenger", "A passenger is waiting", "ps", "58");

        ServerRepository.fetchNotifications(RuntimeEnvironment.getApplication(), "u1");
        Host.idle(3);

        // Collecting the ids in a set ignores the posting order; two posts with the same target
        // would collapse to one entry and fail the check.
        Set<String> opened = new HashSet<>();
        for (android.app.Notification posted : shadowOf(manager()).getAllNotifications())
            opened.add(shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("id"));
        assertEquals(Set.of("57", "58"), opened);
    }

    @Test
    public void silentNotificationsArePostedSilent() {
        // Switches silent notifications on through the settings fragment's static helper, which
        // writes to the local database.
        SettingsActivity.SettingsFragment.silentNotifsChanged(Host.db(), null, true);
        rideAccepted();

        ServerRepository.fetchNotifications(RuntimeEnvironment.getApplication(), "u1");
        Host.idle(3);

        android.app.Notification posted = shadowOf(manager()).getAllNotifications().get(0);
        // A silent post is placed in NotificationCompat's silent group.
        assertEquals(NotificationCompat.GROUP_KEY_SILENT, NotificationCompat.getGroup(posted));
    }

    @Test
    public void orderNotificationsSwitchedOffPostNothing() {
        // With order notifications off, the fetch still stores the row but posts nothing.
        SettingsActivity.SettingsFragment.orderNotifsChanged(Host.db(), null, false);
        rideAccepted();

        ServerRepository.fetchNotifications(RuntimeEnvironment.getApplication(), "u1");
        Host.idle(5);

        assertEquals(1, localRows("Notification_type = 'j'"));
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }
}
