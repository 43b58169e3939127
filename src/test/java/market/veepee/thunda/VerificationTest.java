/*
 * Checks the verification screen in the two modes chosen by its type extra. One verifies a
 * signed-in user's phone. The other is the forgotten-password recovery, which sends a code and
 * then sets a new password. Each test starts the host, puts a user in place through
 * Screens.signedIn or BackendServer.addUser, and builds the screen. It then reads back the
 * server's user record, the toasts shown and the next screen started. The code a test types is the
 * one BackendServer records as sent to PHONE, so it is read only after the host has idled past the
 * send.
 */
package market.veepee.thunda;

import static market.veepee.thunda.Screens.PASSWORD;
import static market.veepee.thunda.Screens.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Phone verification and the forgotten password (VerificationActivity -> verification.php, update_app_password.php). */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    @Before
    public void startHost() {
        Host.start();
    }

    /**
     * The 3 s wait lets the screen send its code, because callers read that code back from the
     * server as soon as this returns.
     */
    private static Activity verifyScreen() {
        Intent intent = new Intent().putExtra("type", "verification");
        Activity screen = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
        Host.idle(3);
        return screen;
    }

    private static void verify(Activity screen, String code) {
        // The same field later takes the new password, which is why tests type into it twice.
        Screens.type(screen, R.id.typeItHere, code);
        Screens.click(screen, R.id.verifyBtn);
        Host.idle(3);
    }

    @Test
    public void phoneIsVerifiedWithTheCodeSentToIt() {
        // signedIn("no") leaves the phone unverified, so there is something to verify.
        Screens.signedIn("no");
        Activity screen = verifyScreen();

        verify(screen, BackendServer.codeSentTo(PHONE));

        assertEquals("yes", BackendServer.user(PHONE).get("is_verified"));
        // The failure toast must not have appeared at any point, not even before the success
        // toast.
        assertFalse(ShadowToast.showedToast("Verification failed. Please retry"));
        assertTrue(ShadowToast.showedToast("Verification successful"));
        assertEquals("WelcomeActivity", Screens.nextScreen(screen));
    }

    @Test
    public void wrongCodeIsRefused() {
        Screens.signedIn("no");
        Activity screen = verifyScreen();

        // A code the server never sent, so the answer is a refusal.
        verify(screen, "abcde");

        assertTrue(ShadowToast.showedToast("Incorrect verification code"));
        assertEquals("no", BackendServer.user(PHONE).get("is_verified"));
        assertFalse(screen.isFinishing());
        // No next screen is started, so the user stays here to retry.
        assertNull(Screens.next(screen));
    }

    /** From the login screen (no one signed in): a short phone is refused; the code sent to the phone lets this device
     *  set the account's new password. */
    @Test
    public void forgottenPasswordIsResetWithTheCodeSentToThePhone() {
        Screens.firstLaunch();
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.click(login, R.id.forgotBtn);
        // The screen is built from the intent the login screen started, so it gets that intent's
        // extras.
        Activity screen = Robolectric.buildActivity(VerificationActivity.class, Screens.next(login)).setup().get();
        assertFalse(screen.isFinishing());

        // Seven digits are refused as incomplete before any code is asked for.
        Screens.type(screen, R.id.newPhone_input, "0801234");
        Screens.click(screen, R.id.sendOtpBtn);
        assertTrue(ShadowToast.showedToast("Phone number incomplete"));
        Screens.type(screen, R.id.newPhone_input, PHONE);
        Screens.click(screen, R.id.sendOtpBtn);
        Host.idle(3);
        String code = BackendServer.codeSentTo(PHONE);
        assertNotNull(code);
        verify(screen, code);
        // The new-password button shows once the correct code is accepted.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newPasswordBtn).getVisibility());
        // The new password goes into the same field that took the code.
        Screens.type(screen, R.id.typeItHere, "fresh-secret9");
        try (Wire wire = new Wire()) {
            Screens.click(screen, R.id.newPasswordBtn);
            Host.idle(3);
            assertTrue(wire.showed("/update_app_password.php?"));
            assertFalse("the password stays out of the address", wire.showed("fresh-secret9"));
        }

        assertTrue(ShadowToast.showedToast("Password changed successfully"));
        // After the change the screen closes itself, and the server holds the new password.
        assertTrue(screen.isFinishing());
        assertEquals("fresh-secret9", BackendServer.user(PHONE).get("password"));
    }

    /** After the code was sent, "Change number" starts the recovery again on a fresh screen, which stays open. */
    @Test
    public void changeNumberStartsTheRecoveryAgain() {
        Screens.firstLaunch();
        BackendServer.addUser(PHONE, PASSWORD, "Ada", "Obi");
        // Built in forgot mode directly, with no one signed in.
        Activity screen = Robolectric.buildActivity(VerificationActivity.class, new Intent().putExtra("type", "forgot")).setup().get();
        Screens.type(screen, R.id.newPhone_input, PHONE);
        Screens.click(screen, R.id.sendOtpBtn);
        Host.idle(3);

        Screens.click(screen, R.id.changePhoneNumber);
        // The fresh screen is built from the intent the first one started, so it gets the same
        // mode.
        Activity again = Robolectric.buildActivity(VerificationActivity.class, Screens.next(screen)).setup().get();

        assertFalse(again.isFinishing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.sendOtpBtn).getVisibility());
    }

    /** "Change password" on the profile screen opens the same recovery for a signed-in, verified user: it stays open. */
    @Test
    public void changePasswordFromTheProfileStaysOpen() {
        // signedIn("yes") gives a verified user, so recovery is reached from the profile screen,
        // not from verification.
        Screens.signedIn("yes");
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        shadowOf(account).clickMenuItem(R.id.menu_change_password);
        Intent next = Screens.next(account);
        // The profile menu opens recovery in forgot mode, the same mode the other recovery tests
        // build.
        assertEquals("forgot", next.getStringExtra("type"));

        Activity screen = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();

        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sendOtpBtn).getVisibility());
    }
}
