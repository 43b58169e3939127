package market.veepee.thunda;

import static market.veepee.thunda.Screens.PASSWORD;
import static market.veepee.thunda.Screens.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

/** The profile (AccountActivity -> update_app_user.php, update_driver.php, logout.php) and the bank details of the
 *  Home screen's account tab (AccountFragment -> update_acc_info.php). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void startHost() {
        Host.start();
    }

    /** The profile screen of the signed-in user, once it has brought the profile up to date from the server. */
    private static Activity profile(Intent intent) {
        Activity screen = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        Host.idle(3);
        return screen;
    }

    @Test
    public void profileEditsReachTheServerAndTheDevice() throws Exception {
        Screens.signedIn("yes");
        Activity screen = profile(null);

        Screens.type(screen, R.id.acc_name_input, "Ada Bello");
        Screens.type(screen, R.id.address_input, "12 Marina Road");
        Screens.click(screen, R.id.btnUpdate);

        assertTrue(Screens.waitFor(screen, "User record updated successfully"));
        Map<String, String> user = BackendServer.user(PHONE);
        assertEquals("Bello", user.get("last_name"));
        assertEquals("12 Marina Road", user.get("address"));
        assertEquals("Ada Bello", Screens.column("SELECT Username FROM profile"));
        assertEquals("12 Marina Road", Screens.column("SELECT Address FROM profile"));
    }

    @Test
    public void phoneOfAnotherAccountIsRefused() throws Exception {
        Screens.signedIn("yes");
        BackendServer.addUser("08099999999", PASSWORD, "Eve", "Obi");
        Activity screen = profile(null);

        Screens.type(screen, R.id.phone_number_input, "08099999999");
        Screens.click(screen, R.id.btnUpdate);

        assertTrue(Screens.waitFor(screen, "This phone number is already in use"));
        assertEquals(PHONE, BackendServer.user(PHONE).get("phone"));
        assertEquals(PHONE, Screens.column("SELECT Phone FROM profile"));
    }

    /** A passenger who logs in and says Yes to driving fills the driver form of the profile: the server keeps his
     *  driver record, and so does the device. */
    @Test
    public void newDriverSavesTheDriverRecord() {
        Screens.firstLaunch();
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.type(login, R.id.username_input, PHONE);
        Screens.type(login, R.id.pass, PASSWORD);
        Screens.click(login, R.id.loginBtn);
        Host.idle(3);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Activity screen = profile(Screens.next(login));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.driverForm).getVisibility());

        Screens.type(screen, R.id.manufacturer_input, "Toyota");
        Screens.type(screen, R.id.plate_input, "LAG-123-AB");
        Screens.type(screen, R.id.license_input, "LIC-9");
        Screens.click(screen, R.id.btnUpdate);
        Host.idle(4);

        assertEquals("LAG-123-AB", BackendServer.driver(PHONE).get("plate_number"));
        assertEquals("yes", BackendServer.user(PHONE).get("is_a_driver"));
        assertEquals("Toyota", Screens.column("SELECT Manufacturer FROM driver"));
    }

    @Test
    public void logoutFromAllDevicesForgetsTheUser() {
        String appId = Screens.signedIn("yes");
        Activity screen = profile(null);

        shadowOf(screen).clickMenuItem(R.id.menu_logout_super);
        Host.idle(3);

        assertNull(BackendServer.accountOf(appId));
        assertNull(Screens.column("SELECT Username FROM profile"));
        assertEquals("WelcomeActivity", Screens.nextScreen(screen));
    }

    @Test
    public void bankDetailsAreSavedFromTheHomeAccountTab() throws Exception {
        HomeActivity home = Drivers.home();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        Host.idle(16);

        Screens.type(home, R.id.accountNumberInput, "0123456789");
        Screens.type(home, R.id.accountNameInput, "Dayo Driver");
        Screens.type(home, R.id.bankInput, "First Bank");
        Screens.click(home, R.id.saveButton);
        Host.idle(3);

        assertEquals("Account details saved", ShadowToast.getTextOfLatestToast());
        assertEquals("0123456789", BackendServer.user(Drivers.PHONE).get("acc_no"));
        assertEquals("First Bank", Screens.column("SELECT Bank FROM profile"));
    }
}
