/*
 * Robolectric tests for JourneysActivity, which lists the rider's rides in a RecyclerView, and for
 * the journeys tab on HomeActivity. Each test seeds BackendServer with rides and opens the list
 * through open(), which idles three steps for the first fetch. The tests then read rows through
 * row() and text(). They cover opening a ride, payment-code sheets and refunds for rides still
 * waiting, and rows or cards reused by scrolling. They also cover retries after a failed fetch,
 * pull to refresh, background work that must stop once a screen is left, offline results, and the
 * static journeyId kept by PaymentCodeFragment.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.journey.PaymentCodeFragment;

import backend.BackendServer;

/** The journeys list: the rider's rides from get_journeys.php, one row each. */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest {

    @Before
    public void startHost() {
        Host.start();
    }

    static JourneysActivity open() {
        JourneysActivity list = Robolectric.buildActivity(JourneysActivity.class).setup().get();
        // Three idle steps give the first fetch time to fill the list.
        Host.idle(3);
        return list;
    }

    static View row(JourneysActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.recyclerViewJourneys);
        // Gives a null holder, and so a NullPointerException, if the row at that position has not
        // been laid out.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheRidesAndTappingOneOpensIt() throws Exception {
        Passenger.signIn();
        String ride = Passenger.acceptedRide();

        JourneysActivity list = open();

        assertEquals("1 trip(s) total", text(list.findViewById(R.id.journeysMother), R.id.howManyJourneys));
        View row = row(list, 0);
        assertEquals("Driver: Bayo Ade", text(row, R.id.driver));
        assertEquals("Destination: Ikeja City Mall", text(row, R.id.destination));
        row.findViewById(R.id.selector).performClick();
        // Opening a ride that has a driver finishes the list.
        assertTrue(list.isFinishing());
        Intent journey = shadowOf(list).getNextStartedActivity();
        assertEquals(JourneyActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals(ride, journey.getStringExtra("journey_id"));
    }

    @Test
    public void aRideStillWaitingShowsItsPaymentCodeAndATerminatedOneIsGone() throws Exception {
        Passenger.signIn();
        String waiting = BackendServer.addRideRequest(Passenger.PHONE, "12 Marina", "Lekki Phase 1", 1800, 3.3947, 6.4541, 3.4737, 6.4474);

        JourneysActivity list = open();
        View row = row(list, 0);
        // A waiting ride has no driver, so the label ends after its prefix.
        assertEquals("Driver: ", text(row, R.id.driver));
        row.findViewById(R.id.selector).performClick();
        // Tapping a waiting ride's selector opens nothing and the list stays.
        assertFalse(list.isFinishing());
        row.findViewById(R.id.waiting).performClick();
        Host.idle(1);
        assertTrue(Passenger.dialogText().contains(BackendServer.journey(waiting).get("payment_code")));

        // With the account already stored on the user, pressing Refund cancels the ride at once
        // with no account prompt.
        BackendServer.setUser(Passenger.PHONE, "account_info", "0123456789 (GTBank, Ada Obi)");
        Passenger.press("Refund");
        assertEquals("1", BackendServer.journey(waiting).get("cancelled"));
        // After six idle steps the list has fetched again; the cancelled ride is gone and the
        // empty view shows.
        Host.idle(6);
        assertEquals("0 trip(s) total", text(list.findViewById(R.id.journeysMother), R.id.howManyJourneys));
        assertEquals(View.VISIBLE, list.findViewById(R.id.nothing).getVisibility());
    }

    /** A row scrolled into view may have shown a ride with a driver: bound to a ride still waiting, it shows the waiting
     *  line, opens nothing, and the other ride's picture, retried while it fails, stays out of it. */
    @Test
    public void aRecycledRowShowsOnlyTheRideItIsBoundTo() throws Exception {
        Passenger.signIn();
        Passenger.acceptedRide();
        // The driver's picture points at a host that cannot be reached, so its load keeps failing
        // and being retried.
        BackendServer.setUser(Passenger.DRIVER, "image", "https://unreachable.example/bayo.png");
        // Five rides with the driver (the accepted one plus four) are followed by one waiting
        // request. The list is then long enough that scrolling to its end reuses a row that first
        // showed a ride with a driver.
        for (int i = 0; i < 4; i++) BackendServer.addJourney(Passenger.PHONE, Passenger.DRIVER, "12 Marina", "Ikeja City Mall", 2500);
        BackendServer.addRideRequest(Passenger.PHONE, "12 Marina", "Lekki Phase 1", 1800, 3.3947, 6.4541, 3.4737, 6.4474);
        JourneysActivity list = open();

        View waiting = Host.scrollToLast(list.findViewById(R.id.recyclerViewJourneys));

        assertEquals("Driver: ", text(waiting, R.id.driver));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.waiting).getVisibility());
        waiting.findViewById(R.id.selector).performClick();
        assertFalse(list.isFinishing());
        Host.idle(4);
        // After four more idle steps the reused row's image must not be loading the other ride's
        // unreachable picture.
        assertFalse(Host.loading(waiting.findViewById(R.id.image)).contains("unreachable"));
    }

    /** The same on Home's journeys tab (cards), for a driver whose own ride still waits after the rides he drives. */
    @Test
    public void aRecycledCardOnHomeShowsOnlyTheJourneyItIsBoundTo() throws Exception {
        HomeActivity home = Drivers.home();
        BackendServer.setUser(Drivers.RIDER, "image", "https://unreachable.example/rita.png");
        // Five rides he drives come before his own waiting request, so the request's card is last
        // and reused once scrolled to.
        for (int i = 0; i < 5; i++) BackendServer.addJourney(Drivers.RIDER, Drivers.PHONE, "12 Allen Avenue", "Yaba Market", 1500);
        BackendServer.addRideRequest(Drivers.PHONE, "3 Awolowo Road", "Ikeja City Mall", 2000, 3.35, 6.60, 3.38, 6.51);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        RecyclerView cards = home.findViewById(R.id.recyclerViewJourney);
        for (int i = 0; i < 20 && cards.getChildCount() == 0; i++) Host.idle(1);

        View waiting = Host.scrollToLast(cards);

        assertEquals("Destination: Ikeja City Mall", text(waiting, R.id.destination));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.waiting).getVisibility());
        waiting.findViewById(R.id.selector).performClick();
        assertFalse(home.isFinishing());
        Host.idle(4);
        assertFalse(Host.loading(waiting.findViewById(R.id.image)).contains("unreachable"));
    }

    @Test
    public void aFetchThatFailedIsTriedAgain() throws Exception {
        Passenger.signIn();
        BackendServer.stop();
        JourneysActivity list;
        try {
            // The list is opened while the server is down, so its first fetch fails; the server is
            // restarted in finally whatever happens.
            list = open();
        } finally {
            BackendServer.start();
        }
        // The ride exists only after the failed fetch, so seeing it after six idle steps shows the
        // list tried again.
        Passenger.acceptedRide();

        Host.idle(6);
        assertEquals("1 trip(s) total", text(list.findViewById(R.id.journeysMother), R.id.howManyJourneys));
    }

    /** Pull to refresh restarts the list; the new one keeps refreshing once the old one has stopped. */
    @Test
    public void aPulledListKeepsRefreshing() throws Exception {
        Passenger.signIn();
        ActivityController<JourneysActivity> old = Robolectric.buildActivity(JourneysActivity.class).setup();
        Host.idle(3);
        // The old list is paused before the refresh, as a pull followed by leaving would do.
        old.pause();
        SwipeRefreshLayout pull = old.get().findViewById(R.id.swipeRefreshLayout);
        // The listener is a private field of SwipeRefreshLayout, read by reflection so the refresh
        // can be triggered without a gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        JourneysActivity list = Passenger.next(old.get(), JourneysActivity.class);
        // The ride is added only after the old list is destroyed, so only the new list's own
        // refreshing can show it.
        old.stop().destroy();
        Passenger.acceptedRide();

        Host.idle(8);
        assertEquals("1 trip(s) total", text(list.findViewById(R.id.journeysMother), R.id.howManyJourneys));
    }

    @Test
    public void anOpenListDoesNotPileUpNetworkThreads() throws Exception {
        Passenger.signIn();
        long before = NotificationsTest.networkThreads();
        open();
        Host.idle(20);
        // After 20 idle steps, at most four more network threads may exist than before the list
        // opened.
        assertTrue(NotificationsTest.networkThreads() - before <= 4);
    }

    @Test
    public void backFromTheListARiderGoesOnToBookingWithoutHome() throws Exception {
        Passenger.signIn();
        JourneysActivity list = open();
        list.onBackPressed();

        // Back from the list goes to HomeActivity, which finishes at once without building its
        // tabs and moves on to EmbarkActivity.
        HomeActivity home = Passenger.next(list, HomeActivity.class);
        assertTrue(home.isFinishing());
        assertNull(home.findViewById(R.id.tabs));
        Passenger.next(home, EmbarkActivity.class);
    }

    @Test
    public void offlineTheRidesLastFetchedShowWithAWarning() throws Exception {
        Passenger.signIn();
        Passenger.acceptedRide();
        open();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the second open offline; it shows the ride fetched by the first
        // open, with a warning.
        shadowOf(network).setActiveNetworkInfo(null);

        JourneysActivity list = open();
        assertEquals("1 trip(s) total", text(list.findViewById(R.id.journeysMother), R.id.howManyJourneys));
        TextView warning = list.findViewById(R.id.journeysWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString().startsWith("The results below might be wrong."));
    }

    @Test
    public void homesJourneysTabStopsReloadingOnceHomeIsLeft() throws Exception {
        HomeActivity home = Drivers.home();
        BackendServer.addJourney(Drivers.RIDER, Drivers.PHONE, "12 Allen Avenue", "Yaba Market", 1500);
        // Sixteen idle steps let the tab reload and show the new journey.
        Host.idle(16);
        RecyclerView list = home.findViewById(R.id.recyclerViewJourney);
        RecyclerView.Adapter<?> shown = list.getAdapter();
        assertEquals(1, shown.getItemCount());

        Host.leave(home);
        Host.idle(6);
        // The same adapter instance after leaving and six idle steps means no reload replaced the
        // list.
        assertSame(shown, list.getAdapter());
    }

    /** The rider asks a refund of one waiting ride and gives his account; meanwhile he opens another ride's sheet.
     *  The refund is for the ride he asked it for. */
    @Test
    public void refundAfterGivingTheAccountIsForTheRideAskedFor() throws Exception {
        Passenger.signIn();
        String one = BackendServer.addRideRequest(Passenger.PHONE, "12 Marina", "Lekki Phase 1", 1800, 3.3947, 6.4541, 3.4737, 6.4474);
        String other = BackendServer.addRideRequest(Passenger.PHONE, "3 Awolowo Road", "Ikeja City Mall", 1500, 3.4219, 6.4474, 3.3515, 6.6018);
        JourneysActivity list = open();
        row(list, 0).findViewById(R.id.waiting).performClick();
        Host.idle(1);
        // The test does not fix which ride is in row 0, so it reads the ride the sheet opened for
        // from the static journeyId and takes the other ride as the one not asked for.
        String asked = PaymentCodeFragment.journeyId, notAsked = asked.equals(one) ? other : one;
        Passenger.press("Refund");
        Passenger.press("Provide account details");
        Passenger.field().setText("0123456789 (GTBank, Ada Obi)");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Submit
        // Opening the second ride's sheet right after Submit can change the static journeyId
        // before the refund is sent; the refund must still cancel only the first ride.
        row(list, 1).findViewById(R.id.waiting).performClick();
        Host.idle(3);

        assertEquals("1", BackendServer.journey(asked).get("cancelled"));
        assertEquals("0", BackendServer.journey(notAsked).get("cancelled"));
    }

    /** Brought back in a new process (its static journey id unset), the payment code sheet has no ride to show: it closes. */
    @Test
    public void paymentCodeSheetWithNoStoredRideCloses() throws Exception {
        Passenger.signIn();
        String waiting = BackendServer.addRideRequest(Passenger.PHONE, "12 Marina", "Lekki Phase 1", 1800, 3.3947, 6.4541, 3.4737, 6.4474);
        ActivityController<JourneysActivity> opened = Robolectric.buildActivity(JourneysActivity.class).setup();
        Host.idle(3);
        row(opened.get(), 0).findViewById(R.id.waiting).performClick();
        Host.idle(1);

        // Clearing the static field stands for a new process; after the recreate, the restored
        // sheet, tagged "ModalBottomSheet: " plus the ride id, must have closed.
        PaymentCodeFragment.journeyId = null;
        JourneysActivity list = opened.recreate().get();
        Host.idle(1);
        assertNull(list.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet: " + waiting));
    }
}
