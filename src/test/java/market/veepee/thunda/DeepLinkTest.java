/*
 * Each test launches the app once through Host; follow then builds WelcomeActivity with an
 * ACTION_VIEW intent for a link and returns the intent it started. The tests check which activity
 * that intent names and which extras it carries.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Links into the app (thunda://open?...) enter through WelcomeActivity, which opens the screen they name. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void installed() throws Exception {
        Host.start();
        Host.launch();
    }

    private static Intent follow(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, view).setup().get();
        // Only the first activity the welcome screen started is returned.
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void linksOpenThePassengerTheProductOrTheJourneyTheyName() {
        Intent passenger = follow("thunda://open?passenger_id=57");
        assertEquals(HomeActivity.class.getName(), passenger.getComponent().getClassName());
        // A passenger_id link goes to HomeActivity with to=passengers and the id as a string; a
        // product_id link does the same with to=products.
        assertEquals("passengers", passenger.getStringExtra("to"));
        assertEquals("57", passenger.getStringExtra("id"));

        Intent product = follow("thunda://open?product_id=12");
        assertEquals(HomeActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("products", product.getStringExtra("to"));
        assertEquals("12", product.getStringExtra("id"));

        // A journey_id link skips Home and carries the id under the same key it arrived with.
        Intent journey = follow("thunda://open?journey_id=88");
        assertEquals(JourneyActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals("88", journey.getStringExtra("journey_id"));
    }

    @Test
    public void aLinkNamingNothingOpensTheAppAsUsual() {
        Intent next = follow("thunda://open?ref=share");

        // A link with none of the three keys falls through to SplashActivity.
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }
}
