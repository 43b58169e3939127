package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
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
        CashOutActivity cashOut = Robolectric.buildActivity(CashOutActivity.class).setup().get();
        for (String ride : new String[]{first, second}) {
            Screens.type(cashOut, R.id.cashOutCode, BackendServer.journey(ride).get("payment_code"));
            Screens.type(cashOut, R.id.cashOutPassword, Drivers.PASSWORD);
            Screens.click(cashOut, R.id.cashOutButton);
            Host.idle(2);
        }
        Host.idle(6);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        ActivityController<HistoryActivity> opened = Robolectric.buildActivity(HistoryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Host.idle(3);
        HistoryActivity screen = opened.get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewHistory);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);

        assertEquals(View.GONE, screen.findViewById(R.id.no_historyText).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.historyCardLinearLayout).performClick();
        Host.idle(1);

        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("History: " + first);
        assertEquals("From 12 Allen Avenue to Yaba Market", ((TextView) sheet.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("Fare: \u20a61,500", ((TextView) sheet.getView().findViewById(R.id.body)).getText().toString());
        assertEquals(first, Screens.column("SELECT ID FROM history WHERE Seen = 1"));
        assertEquals("1", Screens.column("SELECT COUNT(*) FROM history WHERE Seen = 1"));

        // The system brings the sheet back in a new process, whose statics are unset.
        Bundle saved = new Bundle();
        opened.pause().stop().saveInstanceState(saved).destroy();
        HistoryDetailSheet.historyId = HistoryDetailSheet.titleText = HistoryDetailSheet.bodyText = null;
        screen = Robolectric.buildActivity(HistoryActivity.class).setup(saved).get();
        sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("History: " + first);
        assertEquals("From 12 Allen Avenue to Yaba Market", ((TextView) sheet.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void noHistorySaysSo() throws Exception {
        Host.launch();
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_historyText).getVisibility());
    }
}
