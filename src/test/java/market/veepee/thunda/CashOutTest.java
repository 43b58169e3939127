/*
 * Opens the driver's home screen, adds a journey of 2500 for the driver and opens the cash-out
 * screen through the drawer item. The payment code read from the server and the driver's password
 * are entered, and the button is pressed with a Wire open to check that the password stays out of
 * the address. The balance label, the stored balance and the journey's completed flag are checked
 * afterwards.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.journey.ServerRepository;
import backend.BackendServer;

/** Cash out from Home's drawer: a passenger's payment code and the driver's password credit his balance. */
@RunWith(RobolectricTestRunner.class)
public class CashOutTest {

    @Before
    public void startHost() {
        Host.start();
    }

    @Test
    public void drawerCashOutCreditsTheFare() throws Exception {
        HomeActivity home = Drivers.home();
        String ride = BackendServer.addJourney(Drivers.RIDER, Drivers.PHONE, "12 Allen Avenue", "Yaba Market", 2500);
        while (shadowOf(home).getNextStartedActivity() != null) ;

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cash_out, 0);
        // Earlier started activities were drained just above, so this is the one the drawer item
        // opened.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(CashOutActivity.class.getName(), opened.getComponent().getClassName());
        CashOutActivity cashOut = Robolectric.buildActivity(CashOutActivity.class, opened).setup().get();
        TextView balance = cashOut.findViewById(R.id.cashOutBalance);
        // The label starts at ₦0 because no fare has been credited yet.
        assertEquals("₦0", balance.getText().toString());

        ((EditText) cashOut.findViewById(R.id.cashOutCode)).setText(BackendServer.journey(ride).get("payment_code"));
        ((EditText) cashOut.findViewById(R.id.cashOutPassword)).setText(Drivers.PASSWORD);
        try (Wire wire = new Wire()) {
            cashOut.findViewById(R.id.cashOutButton).performClick();
            Host.idle(2);
            assertFalse("the password stays out of the address", wire.showed(Drivers.PASSWORD));
        }

        // The same label updates in place to the credited 2500, with the naira sign and a
        // thousands separator.
        assertEquals("₦2,500", balance.getText().toString());
        assertEquals("₦2,500", ServerRepository.getAccountBalance(cashOut));
        assertEquals("1", BackendServer.journey(ride).get("completed"));
    }
}
