package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import app.journey.ServerRepository;
import backend.BackendServer;
import market.veepee.thunda.ui.Destination.DestinationFragment;
import market.veepee.thunda.ui.Location.LocationFragment;

/** Booking a journey: pickup, destination, finish, the ride payment page, then the journeys list. */
@RunWith(RobolectricTestRunner.class)
public class EmbarkTest {

    @Before
    public void startHost() {
        Host.start();
    }

    static Fragment step(Activity embark) {
        Fragment host = ((FragmentActivity) embark).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment2);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static Activity tab(Activity embark, int item) {
        ((BottomNavigationView) embark.findViewById(R.id.nav_view3)).setSelectedItemId(item);
        assertTrue(embark.isFinishing());
        return Passenger.next(embark, EmbarkActivity.class);
    }

    static boolean started(Activity from, Class<?> type) {
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return true;
        return false;
    }

    @Test
    public void bookingAJourneyPaysThenListsTheRide() throws Exception {
        Passenger.signIn();
        List<Activity> screens = Host.launch();
        Activity embark = screens.get(screens.size() - 1);
        LocationFragment location = (LocationFragment) step(embark);
        assertEquals(6.4541, location.map.camera.target.o, 1e-6);
        assertEquals(6.4541, ServerRepository.getCurrentLatitude(embark), 1e-6);
        assertEquals("6.4541", BackendServer.user(Passenger.PHONE).get("latitude"));
        TextView pickup = embark.findViewById(R.id.loc_address);
        assertEquals("12 Marina", pickup.getText().toString());
        pickup.requestFocus();
        pickup.setText("14 Marina Road");
        embark.findViewById(R.id.loc_address_desc).requestFocus();

        Activity destinationScreen = tab(embark, R.id.navigation_destination);
        DestinationFragment destination = (DestinationFragment) step(destinationScreen);
        Address mall = new Address(Locale.US);
        mall.setLatitude(6.6018);
        mall.setLongitude(3.3515);
        shadowOf(destination.geocoder).setFromLocation(List.of(mall));
        ((TextView) destinationScreen.findViewById(R.id.dest_address)).setText("Ikeja City Mall");
        destinationScreen.findViewById(R.id.dest_save).performClick();
        Host.idle(1);
        assertEquals("Destination set", ShadowToast.getTextOfLatestToast());
        assertEquals(6.6018, destination.map.markers.get(0).position.o, 1e-6);

        Activity finish = tab(destinationScreen, R.id.navigation_finish);
        assertEquals("To: Ikeja City Mall ", ((TextView) finish.findViewById(R.id.finish_to)).getText().toString());
        assertEquals("Fare: ₦2200", ((TextView) finish.findViewById(R.id.finish_fare)).getText().toString());

        // A nearer destination, whose name has an "&": the fare follows the distance, the name arrives whole.
        destinationScreen = tab(finish, R.id.navigation_destination);
        mall.setLatitude(6.4281);
        mall.setLongitude(3.4219);
        shadowOf(((DestinationFragment) step(destinationScreen)).geocoder).setFromLocation(List.of(mall));
        ((TextView) destinationScreen.findViewById(R.id.dest_address)).setText("Eko Hotel & Suites");
        destinationScreen.findViewById(R.id.dest_save).performClick();
        Host.idle(1);
        finish = tab(destinationScreen, R.id.navigation_finish);
        assertEquals("Fare: ₦900", ((TextView) finish.findViewById(R.id.finish_fare)).getText().toString());
        ((TextView) finish.findViewById(R.id.finish_passengers)).setText("2");
        finish.findViewById(R.id.finish_pay).performClick();
        Intent pay = shadowOf(finish).peekNextStartedActivity();
        assertEquals(4L, pay.getLongExtra("distance", 0));
        assertEquals("2", pay.getStringExtra("passenger_count"));

        WebActivity web = Passenger.next(finish, WebActivity.class);
        WebView view = web.findViewById(R.id.checkoutView);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        assertTrue(Passenger.page(view).contains("Ride to Eko Hotel &amp; Suites: ₦900"));
        assertTrue(Passenger.page(view).contains("Waiting for your payment"));

        BackendServer.markPaid(String.valueOf(WebActivity.transactionRef));
        Passenger.follow(view, Passenger.REFRESH);
        assertEquals("Successful", ShadowToast.getTextOfLatestToast());
        JourneysActivity journeys = Passenger.next(web, JourneysActivity.class);
        assertEquals("1 trip(s) total", ((TextView) journeys.findViewById(R.id.howManyJourneys)).getText().toString());
        String ride = BackendServer.journeyIds(Passenger.PHONE).get(0);
        assertEquals("2", BackendServer.journey(ride).get("passenger_count"));
        assertEquals("Eko Hotel & Suites", BackendServer.journey(ride).get("dest"));
        assertEquals("900", BackendServer.journey(ride).get("amount"));
        assertEquals("14 Marina Road", BackendServer.journey(ride).get("address"));
    }

    @Test
    public void aDestinationNotOnTheMapLeavesNothingToPay() throws Exception {
        Passenger.signIn();
        List<Activity> screens = Host.launch();
        Activity destinationScreen = tab(screens.get(screens.size() - 1), R.id.navigation_destination);
        ((TextView) destinationScreen.findViewById(R.id.dest_address)).setText("Nowhere street");
        destinationScreen.findViewById(R.id.dest_save).performClick();
        Host.idle(1);
        assertEquals("We could not find this destination on the map", ShadowToast.getTextOfLatestToast());

        Activity finish = tab(destinationScreen, R.id.navigation_finish);
        finish.findViewById(R.id.finish_pay).performClick();
        assertEquals("Set your destination first", ShadowToast.getTextOfLatestToast());
        assertFalse(started(finish, WebActivity.class));
    }

    @Test
    public void anUnpaidRideWaitsAndCancellingBooksNothing() throws Exception {
        Passenger.signIn();
        Intent pay = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("amount", "2200").putExtra("distance", 17L).putExtra("seconds", 900).putExtra("passenger_count", "1").putExtra("with_product", "no");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, pay).setup().get();
        WebView view = web.findViewById(R.id.checkoutView);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        Host.idle(6);
        assertTrue(Passenger.page(view).contains("Waiting for your payment"));
        assertFalse(web.isFinishing());

        Passenger.follow(view, Passenger.CANCEL);
        assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
        assertFalse(started(web, JourneysActivity.class));
        assertTrue(BackendServer.journeyIds(Passenger.PHONE).isEmpty());
    }

    @Test
    public void aRideUnderWayLeadsBackToTheJourneys() throws Exception {
        Passenger.signIn();
        Passenger.acceptedRide();
        JourneysTest.open();

        Activity booking = Robolectric.buildActivity(EmbarkActivity.class, new Intent().putExtra("new", "true")).setup().get();
        assertEquals(View.VISIBLE, booking.findViewById(R.id.fabCardView).getVisibility());
        booking.findViewById(R.id.fab).performClick();
        Passenger.next(booking, JourneysActivity.class);

        Activity plain = Robolectric.buildActivity(EmbarkActivity.class).setup().get();
        Passenger.next(plain, JourneysActivity.class);
    }

    @Test
    public void withLocationOffBookingAsksForItOrCloses() throws Exception {
        Passenger.signIn();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        List<Activity> screens = Host.launch();
        assertTrue(Passenger.dialogText().contains("Location access"));
        Passenger.press("Cancel");
        assertTrue(screens.get(screens.size() - 1).isFinishing());
    }

    @Test
    public void thePickupStepListensForFixesOnceUntilLeft() throws Exception {
        Passenger.signIn();
        List<Activity> screens = Host.launch();
        assertEquals(1, Host.gpsListeners());
        Host.leave(screens.get(screens.size() - 1));
        assertEquals(0, Host.gpsListeners());
    }

    @Test
    public void allowingLocationOnThePickupStepShowsItOnTheMap() throws Exception {
        Passenger.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A normal permission, granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        List<Activity> screens = Host.launch();
        Activity embark = screens.get(screens.size() - 1);
        Passenger.press("OK");
        Host.allow(embark);
        assertTrue(((LocationFragment) step(embark)).map.myLocationEnabled);
    }
}
