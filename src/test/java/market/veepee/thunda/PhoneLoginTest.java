/*
 * Covers phone-number login: the test opens it from the login screen's menu, fills in the number
 * and code, presses the button, then checks the toast, the next screen and that the phone screen
 * finishes. FirebaseAuth.setSignedIn decides the outcome, and signOut sets it back to false after
 * every test.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Phone login (PhoneLoginActivity -> the sign-in service -> LoginCompleteListener). */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    @After
    public void signOut() {
        FirebaseAuth.setSignedIn(false);
    }

    /**
     * Passenger.next opens the phone screen from the intent the menu item started; one idle then
     * lets the sign-in result arrive.
     */
    private static Activity logIn() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.phone_login);
        Activity screen = Passenger.next(login, PhoneLoginActivity.class);
        Screens.type(screen, R.id.phoneLoginNumber, Screens.PHONE);
        Screens.type(screen, R.id.phoneLoginCode, "12345");
        Screens.click(screen, R.id.phoneLoginButton);
        Host.idle(1);
        return screen;
    }

    @Test
    public void notSignedInGoesBackToLogin() {
        // With signed-in left false, the login fails and goes back to LoginActivity.
        Activity screen = logIn();

        assertEquals("Login Failed...", ShadowToast.getTextOfLatestToast());
        assertEquals("LoginActivity", Screens.nextScreen(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signedInOpensHome() {
        // Must be set before logIn because the sign-in result arrives during it.
        FirebaseAuth.setSignedIn(true);

        Activity screen = logIn();

        assertEquals("Logged in Successfully...", ShadowToast.getTextOfLatestToast());
        assertEquals("HomeActivity", Screens.nextScreen(screen));
        assertTrue(screen.isFinishing());
    }
}
