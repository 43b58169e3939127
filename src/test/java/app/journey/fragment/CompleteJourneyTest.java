/*
 * Each test starts a host, opens the driver's home screen, adds one journey with a fare of 1500
 * for that driver and lets the home screen settle. page opens JourneyActivity on that journey and
 * returns the view of the requested fragment, keeping the activity in screen for later checks;
 * complete drives the two dialogs on that page. The tests then read the outcome from
 * BackendServer, the stored balance and the started activity.
 */
package app.journey.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.home.tabs.summary.SummaryFragment;
import app.journey.ServerRepository;
import backend.BackendServer;
import market.veepee.thunda.Drivers;
import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.Passenger;
import market.veepee.thunda.Host;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.R;
import market.veepee.thunda.Wire;

/** The driver ends a journey: "Completed", the passenger's payment code, his password; cashout.php pays the fare. */
@RunWith(RobolectricTestRunner.class)
public class CompleteJourneyTest {
    HomeActivity home;
    /**
     * The journey id from BackendServer.addJourney, passed to JourneyActivity as journey_id.
     */
    String ride;
    /**
     * Set by page; both tests read the stored balance and the next started activity through it.
     */
    JourneyActivity screen;

    @Before
    public void driverWithAnAcceptedRide() throws Exception {
        Host.start();
        home = Drivers.home();
        ride = BackendServer.addJourney(Drivers.RIDER, Drivers.PHONE, "12 Allen Avenue", "Yaba Market", 1500);
        Host.idle(13); // Home fetches the journeys, then refreshes its counters
    }

    View page(Class<? extends Fragment> type) {
        screen = Robolectric.buildActivity(JourneyActivity.class, new Intent().putExtra("journey_id", ride)).setup().get();
        // The activity gets one idle round before its fragments are searched.
        Host.idle(1);
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        // Fails the test when no fragment of that type was added to the journey screen.
        throw new AssertionError(type + " not shown");
    }

    /** Taps Completed on the page, gives the code and the password; returns the toast that follows. */
    String complete(View page, String code, String password) {
        page.findViewById(R.id.complete).performClick();
        // Each dialog is read as the latest one shown, so the code dialog has to be confirmed and
        // the host idled before the password dialog is fetched.
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Passenger.field().setText(code);
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(1);
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Passenger.field().setText(password);
        // The Wire is open only around the password confirmation, and the check fails if the
        // password showed up in a requested address.
        try (Wire wire = new Wire()) {
            passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle(2);
            assertFalse("the password stays out of the address", wire.showed(password));
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void passengersCodeMovesTheFareToTheDriver() {
        // Before completion the home screen counts the single added journey, both in the counter
        // and on the badge of tab index 2.
        assertEquals("1", ((TextView) home.findViewById(R.id.fabCounter)).getText().toString());
        assertEquals(1, ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).getBadge().getNumber());
        View journey = page(JourneyFragment.class);
        assertEquals("Passenger: Rita Rider", ((TextView) journey.findViewById(R.id.name2)).getText().toString());

        // The real payment code is read from the server's record of the journey.
        String said = complete(journey, BackendServer.journey(ride).get("payment_code"), Drivers.PASSWORD);

        // A fare of 1500 comes back with the naira sign and a thousands separator.
        assertEquals("₦1,500 has been added to your balance", said);
        assertEquals("1", BackendServer.journey(ride).get("completed"));
        assertEquals(1500, BackendServer.balance(Drivers.PHONE));
        assertEquals("₦1,500", ServerRepository.getAccountBalance(screen));
        // After a successful completion the journey screen starts HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrWrongCodePaysNothing() {
        View summary = page(SummaryFragment.class);
        String code = BackendServer.journey(ride).get("payment_code");

        // The right code with a wrong password is refused first; the same summary page is then
        // reused for the second attempt.
        assertEquals("Incorrect password", complete(summary, code, "not-my-password"));
        // Picks a code that cannot match: 000000, unless that is the real code, in which case
        // 111111.
        assertEquals("Invalid payment code", complete(summary, "000000".equals(code) ? "111111" : "000000", Drivers.PASSWORD));

        // Neither attempt marks the journey completed or moves any of the 1500 fare.
        assertEquals("0", BackendServer.journey(ride).get("completed"));
        assertEquals(0, BackendServer.balance(Drivers.PHONE));
        assertEquals("₦0", ServerRepository.getAccountBalance(screen));
        assertFalse(screen.isFinishing()); // success leaves for Home
    }
}
