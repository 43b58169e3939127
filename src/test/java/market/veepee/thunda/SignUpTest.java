/*
 * Drives the sign-up screen under Robolectric and checks what each submission leaves behind: the
 * toast, the account and verification flag in BackendServer, the local profile row, and the next
 * screen started. Every test first runs startHost. The signUp helper fills the form and taps the
 * button without waiting, so each caller idles the host or waits for a message before it reads any
 * result. A Wire records the addresses opened while the form is sent, so a test can prove the
 * request reached the sign-up endpoint and that the password text appeared in no address.
 */
package market.veepee.thunda;

import static market.veepee.thunda.Screens.PASSWORD;
import static market.veepee.thunda.Screens.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;

/** Sign-up (SignUpActivity -> sign_up_user.php): the account, the local profile, the screen that comes next. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Before
    public void startHost() {
        Host.start();
    }

    /**
     * Fills the four inputs in a fixed order, using the shared PHONE and one fixed email, then
     * taps sign-up. It returns before any answer arrives.
     */
    private static void signUp(Activity screen, String name, String password) {
        Screens.type(screen, R.id.name_input, name);
        Screens.type(screen, R.id.phone_input, PHONE);
        Screens.type(screen, R.id.email_input, "ada@mail.example");
        Screens.type(screen, R.id.pass, password);
        Screens.click(screen, R.id.sign_up_button);
    }

    @Test
    public void newUserSignsUpAndIsAskedToVerifyThePhone() throws Exception {
        List<Activity> screens = Host.launch();
        // The launched chain ends on the sign-up screen, so the last activity in the list is the
        // one to fill.
        Activity screen = screens.get(screens.size() - 1);
        // App_ID is read from defaults before signing up. It is the key for the assertions below:
        // the server account and the local profile row are both looked up by it.
        String appId = Screens.column("SELECT App_ID FROM defaults");

        // Only addresses opened inside this block are recorded. Closing the Wire puts the previous
        // proxy selector back before the assertions run.
        try (Wire wire = new Wire()) {
            signUp(screen, "Ada O'Neil", PASSWORD);
            Host.idle(3);
            assertTrue(wire.showed("/sign_up_user.php?"));
            assertFalse("the password stays out of the address", wire.showed(PASSWORD));
        }

        assertEquals("Account created successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, BackendServer.accountOf(appId));
        // A new account starts unverified, and that is why the next screen is the verification
        // one.
        assertEquals("no", BackendServer.user(PHONE).get("is_verified"));
        // The apostrophe in the name checks that the typed name reaches the profile table
        // unchanged.
        assertEquals("Ada O'Neil", Screens.column("SELECT Username FROM profile WHERE User_id = '" + appId + "'"));
        Intent next = Screens.next(screen);
        assertEquals(VerificationActivity.class.getName(), next.getComponent().getClassName());
        // The type extra is what puts the verification screen into phone-verification mode.
        assertEquals("verification", next.getStringExtra("type"));
    }

    /** Empty fields never reach the server; a phone registered with another password is refused with a way to log in;
     *  with its own password the sign-up logs in and offers driving (No: the verified user starts over from Welcome). */
    @Test
    public void registeredPhoneIsRefusedOrLoggedIn() throws Exception {
        Screens.firstLaunch();
        // The phone is registered before the form is used, so every sign-up below with PHONE meets
        // an existing account.
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        Activity screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();

        // A tap with every field empty must give the fill-up message.
        Screens.click(screen, R.id.sign_up_button);
        assertTrue(Screens.waitFor(screen, "Please fill up all input areas"));

        signUp(screen, "Eve Obi", "another-secret");
        assertTrue(Screens.waitFor(screen, "This phone number is already registered. Please log in"));
        // After the refusal the button is visible again, so the user can retry, and no profile row
        // has been written.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_up_button).getVisibility());
        assertNull(Screens.column("SELECT Username FROM profile"));
        Screens.clickSnackbarAction(screen, "Login");
        assertEquals("LoginActivity", Screens.nextScreen(screen));

        // A fresh screen is built, because the first one has already started the login screen.
        screen = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        signUp(screen, "Ada Obi", PASSWORD);
        Host.idle(3);
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        // The No answer to the dialog shown after the successful login. The profile row must exist
        // on this path too.
        Screens.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Ada Obi", Screens.column("SELECT Username FROM profile"));
        assertEquals("WelcomeActivity", Screens.nextScreen(screen));
    }
}
