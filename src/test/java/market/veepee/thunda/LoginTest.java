/*
 * Drives LoginActivity under Robolectric against BackendServer, then checks what a login leaves
 * behind: the local profile and driver rows, toasts and snackbars, and the intent for the next
 * screen. Each test seeds accounts on the server, builds the screen, fills the fields through
 * logIn, and lets queued work run with Host.idle or Screens.waitFor before it asserts. Tests get
 * the local schema from Host.launch or Screens.firstLaunch. The last test stops the server and
 * restarts it in a finally block, so later tests find it running.
 */
package market.veepee.thunda;

import static market.veepee.thunda.Screens.PASSWORD;
import static market.veepee.thunda.Screens.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.journey.ServerRepository;
import backend.BackendServer;

/** Login (LoginActivity -> loginUser.php): the local profile it writes and the screen that comes next. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs before every test; each test then adds its own server data and local schema on top.
     */
    @Before
    public void startHost() {
        Host.start();
    }

    /**
     * The click is what sends the request, so callers must let the looper run (Host.idle or
     * Screens.waitFor) before they check the outcome.
     */
    private static void logIn(Activity screen, String phone, String password) {
        Screens.type(screen, R.id.username_input, phone);
        Screens.type(screen, R.id.pass, password);
        Screens.click(screen, R.id.loginBtn);
    }

    /**
     * The account is a driver with an avatar and a card, so one login can cover every part of the
     * profile that login writes: the driver row, the masked card, the blank CVV and the avatar
     * download.
     */
    @Test
    public void driverLogsInFromSignUpAndStartsOver() throws Exception {
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        BackendServer.addDriver(PHONE, "Toyota", "LAG-123-AB", "LIC-9");
        BackendServer.setUser(PHONE, "image", "https://backend.example/terminal/thunda/images/avatar_1.jpg");
        BackendServer.setUser(PHONE, "card_no", "4111111111111111");
        BackendServer.setUser(PHONE, "card_cvv", "123");
        // Host.launch returns the screens it opened; the last one is the sign-up screen, whose
        // link leads to login.
        List<Activity> screens = Host.launch();
        Activity signUp = screens.get(screens.size() - 1);
        // App_ID is read before login so the test can check that the server bound exactly this
        // device id to the account.
        String appId = Screens.column("SELECT App_ID FROM defaults");
        Screens.click(signUp, R.id.toLogin);
        // The login screen is built from the intent sign-up started, as Android would open it.
        Activity screen = Robolectric.buildActivity(LoginActivity.class, Screens.next(signUp)).setup().get();

        // Wire records the traffic sent while it is open; try-with-resources limits the check to
        // the login request.
        try (Wire wire = new Wire()) {
            logIn(screen, PHONE, PASSWORD);
            Host.idle(3);
            assertTrue(wire.showed("/loginUser.php?"));
            assertFalse("the password stays out of the address", wire.showed(PASSWORD));
        }

        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        // accountOf(appId) gives the phone the server bound to this device, so the login must have
        // sent the App_ID read earlier.
        assertEquals(PHONE, BackendServer.accountOf(appId));
        assertEquals("Ada Obi", Screens.column("SELECT Username FROM profile WHERE User_id = '" + appId + "'"));
        assertEquals("yes", Screens.column("SELECT Verified FROM profile"));
        assertEquals("LAG-123-AB", Screens.column("SELECT Plate_number FROM driver"));
        // The 16-digit card is stored as twelve asterisks followed by its last four digits, 1111,
        // and the CVV is stored as an empty string.
        assertEquals("************1111", Screens.column("SELECT Card_no FROM profile"));
        assertEquals("", Screens.column("SELECT Card_cvv FROM profile"));
        assertEquals("WelcomeActivity", Screens.nextScreen(screen));
        // The avatar goes through DownloadManager; its first queued request must save under
        // Pictures/VeePee Market/.vital as lord.jpg.
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Pictures/VeePee Market/.vital/lord.jpg"));
    }

    /** A rider whose rides are on the server (one waiting for a driver, one taken) finds them after logging in. */
    @Test
    public void riderLandsOnTheJourneysTheServerHolds() throws Exception {
        // The ride request and the journey both belong to PHONE, and the second user drives the
        // taken journey.
        Screens.firstLaunch();
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        BackendServer.addUser("08098765432", "driverpass1", "Bayo", "Ade");
        BackendServer.addRideRequest(PHONE, "12 Marina", "Lekki Phase 1", 1800, 3.3947, 6.4541, 3.4737, 6.4474);
        BackendServer.addJourney(PHONE, "08098765432", "12 Marina", "Ikeja City Mall", 2500);
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(screen, PHONE, PASSWORD);
        Host.idle(3);
        // Answers No to the offer to drive that a passenger sees after logging in.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);

        // A fresh launch must now land on JourneysActivity, which counts both rides: the waiting
        // request and the accepted journey.
        List<Activity> screens = Host.launch();
        Activity journeys = screens.get(screens.size() - 1);
        assertTrue(journeys instanceof JourneysActivity);
        assertEquals("2 trip(s) total", ((TextView) journeys.findViewById(R.id.howManyJourneys)).getText().toString());
    }

    /** Short input never reaches the server; a wrong password and an unknown phone are refused, the latter with a way
     *  to sign up. */
    @Test
    public void wrongPasswordAndUnknownPhoneAreRefused() throws Exception {
        Screens.firstLaunch();
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The length check refuses this input before any request, so its message needs no server
        // answer.
        logIn(screen, PHONE, "short");
        assertTrue(Screens.waitFor(screen, "Phone number or Password too short"));

        logIn(screen, PHONE, "not-the-password");
        assertTrue(Screens.waitFor(screen, "Incorrect phone number or password"));
        // After a refusal the button is visible again so the user can retry, and no profile row
        // has been written.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginBtn).getVisibility());
        assertNull(Screens.column("SELECT Username FROM profile"));

        logIn(screen, "08099999999", PASSWORD);
        assertTrue(Screens.waitFor(screen, "No account uses this phone number. Please sign up"));
        // waitFor stops as soon as the text shows, so the snackbar and its action are still on
        // screen here.
        Screens.clickSnackbarAction(screen, "Sign up");
        assertEquals("SignUpActivity", Screens.nextScreen(screen));
    }

    /** A passenger is offered driving; saying No sends an unverified account to verify its phone. */
    @Test
    public void unverifiedPassengerIsSentToVerify() throws Exception {
        Screens.firstLaunch();
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        // With is_verified set to no, the login takes the verification branch once driving is
        // declined.
        BackendServer.setUser(PHONE, "is_verified", "no");
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();

        logIn(screen, PHONE, PASSWORD);
        Host.idle(3);
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);

        Intent next = Screens.next(screen);
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("verification", next.getStringExtra("type"));
        assertEquals("no", Screens.column("SELECT Verified FROM profile"));
    }

    /** With the server unreachable, fetching and saving the driver record (as after a driver's login) retry every 5 s;
     *  their attempts' request threads do not pile up. */
    @Test
    public void driverRecordRetriesKeepTheirRequestThreadsFew() {
        Context app = RuntimeEnvironment.getApplication();
        BackendServer.stop();
        try {
            // Both calls go straight to ServerRepository with the id u1, so no screen is involved.
            ServerRepository.fetchDriver(app, "u1");
            ServerRepository.updateDriverDetails(app, "u1", "Toyota", "LAG-123-AB", "LIC-9");
            Host.idle(6);
            // The thread count is sampled after a first wait and again after a longer one; the
            // test fails if the second sample is higher, which is what retries that start threads
            // without ending old ones would cause.
            long threads = Host.requestThreads();

            Host.idle(10);

            assertTrue(Host.requestThreads() <= threads);
        } finally {
            BackendServer.start();
        }
    }
}
