/*
 * Each test starts a host and then sets up a user: Screens.signedIn for the profile tests,
 * Drivers.home for the two home-screen tests, or a first launch and a real login for the new
 * driver. The profile helper opens AccountActivity and idles it so the server's profile is loaded
 * before any field is typed. Outcomes are checked on both sides: BackendServer.user or driver for
 * the server, and Screens.column queries on the device's profile and driver tables. pick sets up
 * the content provider behind a chosen picture so the next save can upload it.
 */
package market.veepee.thunda;

import static market.veepee.thunda.Screens.PASSWORD;
import static market.veepee.thunda.Screens.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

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
        // Three idle rounds give the screen time to fetch and apply the server's profile.
        Host.idle(3);
        return screen;
    }

    @Test
    public void profileEditsReachTheServerAndTheDevice() throws Exception {
        Screens.signedIn("yes");
        Activity screen = profile(null);

        // A full name goes into one field; the asserts below show the server stores its last part
        // as last_name while the device keeps the whole name.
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

    /** On a device that never saved an avatar: the loaded profile shows no error, and a picture picked from the
     *  gallery (its path in the gallery's _data column, as the system answers) is uploaded by the next save. */
    @Test
    public void galleryPictureIsUploaded() throws Exception {
        Screens.signedIn("yes");
        // Granted before the screen opens, so the pick below runs with the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server's image value before any upload; the test passes only when a save replaces
        // it.
        String defaultImage = BackendServer.user(PHONE).get("image");
        Activity screen = profile(null);
        assertFalse(Screens.shows(screen, "Your profile could not be loaded"));

        // An 8 by 8 JPEG in a temp file is the picture's content, and its path is what the
        // provider reports in _data.
        File picked = File.createTempFile("gallery", ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        pick(screen, Uri.parse("content://com.android.providers.media.documents/document/image%3A7"), picked.getPath(), picked);
        Screens.click(screen, R.id.btnUpdate);
        Host.idle(3);

        assertNotEquals(defaultImage, BackendServer.user(PHONE).get("image"));
    }

    /** A picture from a cloud provider, whose _data column holds no path, is uploaded as well. */
    @Test
    public void cloudPictureIsUploaded() throws Exception {
        Screens.signedIn("yes");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String defaultImage = BackendServer.user(PHONE).get("image");
        Activity screen = profile(null);

        File picked = File.createTempFile("cloud", ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // Here the provider's _data value is null, so the upload has to come from the content
        // stream that pick registers, not from a file path.
        pick(screen, Uri.parse("content://com.google.android.apps.docs.storage/document/acc%3D1%3Bdoc%3D7"), null, picked);
        Screens.click(screen, R.id.btnUpdate);
        Host.idle(3);

        assertNotEquals(defaultImage, BackendServer.user(PHONE).get("image"));
    }

    /** Picks a picture through the profile's "Choose from gallery": the provider answers this _data path (or
     *  none) and the picture's content. */
    private static void pick(Activity screen, Uri image, String path, File content) throws Exception {
        RoboCursor provider = new RoboCursor();
        // A cursor with one column and one row: the _data value is the given path, or null.
        provider.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        provider.setResults(new Object[][]{{path}});
        shadowOf(screen.getContentResolver()).setCursor(image, provider);
        // Registers the file's bytes as the content behind that URI.
        shadowOf(screen.getContentResolver()).registerInputStream(image, new FileInputStream(content));
        Screens.click(screen, R.id.editProfilePicButton);
        // Item index 1 of the picture dialog is the gallery choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The chooser is answered with RESULT_OK and the picture's URI as data, the way a picker
        // returns a selection.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** A profile whose country's name has a space (as the server holds it) keeps it, and its state, through a save. */
    @Test
    public void countryWithASpaceIsKeptOnSave() throws Exception {
        Screens.signedIn("yes");
        BackendServer.setUser(PHONE, "country", "South Africa");
        BackendServer.setUser(PHONE, "state", "Western Cape");
        // A first screen loads the edited country and state and is closed, so the screen under
        // test opens on a device that already holds them.
        profile(null).finish();
        Activity screen = profile(null);

        Screens.type(screen, R.id.address_input, "12 Long Street");
        Screens.click(screen, R.id.btnUpdate);

        assertTrue(Screens.waitFor(screen, "User record updated successfully"));
        // Both values must come through the save unchanged, the space included.
        assertEquals("South Africa", BackendServer.user(PHONE).get("country"));
        assertEquals("Western Cape", BackendServer.user(PHONE).get("state"));
        assertEquals("12 Long Street", BackendServer.user(PHONE).get("address"));
    }

    @Test
    public void phoneOfAnotherAccountIsRefused() throws Exception {
        Screens.signedIn("yes");
        // A second account already owns this number on the server.
        BackendServer.addUser("08099999999", PASSWORD, "Eve", "Obi");
        Activity screen = profile(null);

        Screens.type(screen, R.id.phone_number_input, "08099999999");
        Screens.click(screen, R.id.btnUpdate);

        assertTrue(Screens.waitFor(screen, "This phone number is already in use"));
        // The refused number reaches neither the server record nor the device's profile table.
        assertEquals(PHONE, BackendServer.user(PHONE).get("phone"));
        assertEquals(PHONE, Screens.column("SELECT Phone FROM profile"));
    }

    /** A passenger who logs in and says Yes to driving fills the driver form of the profile: the server keeps his
     *  driver record, and so does the device. */
    @Test
    public void newDriverSavesTheDriverRecord() {
        // Starts from a fresh install, so the login below is the first sign-in on the device.
        Screens.firstLaunch();
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.type(login, R.id.username_input, PHONE);
        Screens.type(login, R.id.pass, PASSWORD);
        Screens.click(login, R.id.loginBtn);
        Host.idle(3);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        // The profile is opened with the intent the login screen started next.
        Activity screen = profile(Screens.next(login));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.driverForm).getVisibility());

        Screens.type(screen, R.id.manufacturer_input, "Toyota");
        Screens.type(screen, R.id.plate_input, "LAG-123-AB");
        Screens.type(screen, R.id.license_input, "LIC-9");
        Screens.click(screen, R.id.btnUpdate);
        Host.idle(4);

        // The server's driver record, the user's driver flag and the device's driver table all
        // reflect the save.
        assertEquals("LAG-123-AB", BackendServer.driver(PHONE).get("plate_number"));
        assertEquals("yes", BackendServer.user(PHONE).get("is_a_driver"));
        assertEquals("Toyota", Screens.column("SELECT Manufacturer FROM driver"));
    }

    @Test
    public void logoutFromAllDevicesForgetsTheUser() {
        String appId = Screens.signedIn("yes");
        Activity screen = profile(null);

        // The all-devices logout item; afterwards the server no longer knows the app id that
        // signedIn returned.
        shadowOf(screen).clickMenuItem(R.id.menu_logout_super);
        Host.idle(3);

        assertNull(BackendServer.accountOf(appId));
        assertNull(Screens.column("SELECT Username FROM profile"));
        assertEquals("WelcomeActivity", Screens.nextScreen(screen));
    }

    @Test
    public void signOutFromHomesDrawerForgetsTheUser() throws Exception {
        HomeActivity home = Drivers.home();

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_signout, 0);

        // After sign-out, the activities Host.launch returns end with SignUpActivity, and the
        // device's profile table holds no user.
        List<Activity> screens = Host.launch();
        assertTrue(screens.get(screens.size() - 1) instanceof SignUpActivity);
        assertNull(Screens.column("SELECT Username FROM profile"));
    }

    @Test
    public void bankDetailsAreSavedFromTheHomeAccountTab() throws Exception {
        HomeActivity home = Drivers.home();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).select();
        // Tab index 3 is the account tab; sixteen idle rounds let it load before its fields are
        // typed.
        Host.idle(16);

        Screens.type(home, R.id.accountNumberInput, "0123456789");
        Screens.type(home, R.id.accountNameInput, "Dayo Driver");
        Screens.type(home, R.id.bankInput, "First Bank");
        Screens.click(home, R.id.saveButton);
        Host.idle(3);

        assertEquals("Account details saved", ShadowToast.getTextOfLatestToast());
        // The account number is checked on the server and the bank in the device's profile table.
        assertEquals("0123456789", BackendServer.user(Drivers.PHONE).get("acc_no"));
        assertEquals("First Bank", Screens.column("SELECT Bank FROM profile"));
    }
}
