/*
 * Exercises HistoryActivity against journeys that a driver cashes out with their payment codes,
 * which Home's journey sync then writes into the local history table. Drivers.home seeds a driver
 * and a rider on BackendServer and opens Home, and cashOut enters each ride's code and password on
 * one CashOutActivity before waiting for the sync. The tests check the row count and the empty
 * message, and a row's detail sheet along with its Seen flag. They also check that the sheet is
 * rebuilt from saved state once its statics are cleared, and that a recycled row never shows
 * another ride's rider picture.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.journey.HistoryDetailSheet;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The history list (the completed journeys of the local journey table) and a row's detail sheet. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void startHost() {
        Host.start();
    }

    /** A driver completes two rides with their payment codes (cash-out); Home's journey sync brings them in, and
     *  History, opened from the drawer, lists both. */
    @Test
    public void completedJourneysAreListedAndARowOpensItsDetailSheet() throws Exception {
        HomeActivity home = Drivers.home();
        String first = BackendServer.addJourney(Drivers.RIDER, Drivers.PHONE, "12 Allen Avenue", "Yaba Market", 1500);
        String second = BackendServer.addJourney(Drivers.RIDER, Drivers.PHONE, "3 Awolowo Road", "Ikeja City Mall", 2000);
        cashOut(first, second);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        ActivityController<HistoryActivity> opened = Robolectric.buildActivity(HistoryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Host.idle(3);
        HistoryActivity screen = opened.get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewHistory);
        // Measuring and laying the list out at 1000 by 3000 px makes the RecyclerView bind its
        // rows, so view holders can be fetched by position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);

        assertEquals(View.GONE, screen.findViewById(R.id.no_historyText).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 holds the first ride added, as the sheet's tag below shows; clicking its card
        // opens the detail sheet.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.historyCardLinearLayout).performClick();
        Host.idle(1);

        // The sheet is found under the tag "History: " followed by the journey id.
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("History: " + first);
        assertEquals("From 12 Allen Avenue to Yaba Market", ((TextView) sheet.getView().findViewById(R.id.title)).getText().toString());
        // The fare of 1500 is shown with a thousands separator, as 1,500.
        assertEquals("Fare: \u20a61,500", ((TextView) sheet.getView().findViewById(R.id.body)).getText().toString());
        // Opening the sheet sets Seen = 1 on that row alone: the only seen id is the first ride's,
        // and the count is 1.
        assertEquals(first, Screens.column("SELECT ID FROM history WHERE Seen = 1"));
        assertEquals("1", Screens.column("SELECT COUNT(*) FROM history WHERE Seen = 1"));

        // The system brings the sheet back in a new process, whose statics are unset.
        Bundle saved = new Bundle();
        // Pausing, stopping and then saving state before destroy fills the Bundle that
        // setup(saved) hands to the new screen.
        opened.pause().stop().saveInstanceState(saved).destroy();
        // With the sheet's statics cleared, the rebuilt sheet can only get its title from the
        // saved state.
        HistoryDetailSheet.historyId = HistoryDetailSheet.titleText = HistoryDetailSheet.bodyText = null;
        screen = Robolectric.buildActivity(HistoryActivity.class).setup(saved).get();
        sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("History: " + first);
        assertEquals("From 12 Allen Avenue to Yaba Market", ((TextView) sheet.getView().findViewById(R.id.title)).getText().toString());
    }

    /** The driver cashes out the rides with their payment codes; Home's journey sync then brings them in. */
    private static void cashOut(String... rides) {
        // One CashOutActivity serves all rides; code and password are typed again for each ride.
        CashOutActivity cashOut = Robolectric.buildActivity(CashOutActivity.class).setup().get();
        for (String ride : rides) {
            Screens.type(cashOut, R.id.cashOutCode, BackendServer.journey(ride).get("payment_code"));
            Screens.type(cashOut, R.id.cashOutPassword, Drivers.PASSWORD);
            Screens.click(cashOut, R.id.cashOutButton);
            // Two seconds after each submit let the backend answer before the next code is
            // entered.
            Host.idle(2);
        }
        // Six more seconds let Home's journey sync bring the cashed-out rides into the history
        // table.
        Host.idle(6);
    }

    /** A row scrolled into view may have shown a ride of another rider: that rider's picture, retried while it fails,
     *  stays out of it. */
    @Test
    public void aRecycledRowShowsOnlyThePictureOfItsOwnRide() throws Exception {
        Drivers.home();
        // A second rider whose single ride is added first; the first rider then gets a picture
        // address that cannot be reached.
        BackendServer.addUser("08037778888", "ride-along-2", "Tunde", "Rider");
        List<String> rides = new ArrayList<>(List.of(BackendServer.addJourney("08037778888", Drivers.PHONE, "3 Awolowo Road", "Ikeja City Mall", 2000)));
        BackendServer.setUser(Drivers.RIDER, "image", "https://unreachable.example/rita.png");
        // Five rides of the first rider follow, so the list has six rows and the other rider's
        // ride is in the last row.
        for (int i = 0; i < 5; i++) rides.add(BackendServer.addJourney(Drivers.RIDER, Drivers.PHONE, "12 Allen Avenue", "Yaba Market", 1500));
        cashOut(rides.toArray(new String[0]));
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewHistory);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        Host.idle(1);

        // scrollToLast shrinks the list to one row high and scrolls it a row at a time, so the
        // last row's view was earlier bound to rides whose picture fails.
        View oldest = Host.scrollToLast(list);
        // Four seconds let any retried picture load land before the image view's request tag is
        // read.
        Host.idle(4);

        assertEquals("From 3 Awolowo Road to Ikeja City Mall", ((TextView) oldest.findViewById(R.id.historyTitle)).getText().toString());
        // The tag names the image request's address, which must not be the unreachable one.
        assertFalse(Host.loading(oldest.findViewById(R.id.historyImage)).contains("unreachable"));
    }

    @Test
    public void noHistorySaysSo() throws Exception {
        // No journeys are added in this test, so the list is empty and the empty message must be
        // visible.
        Host.launch();
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_historyText).getVisibility());
    }
}
