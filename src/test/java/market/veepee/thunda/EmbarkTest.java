/*
 * Drives booking through EmbarkActivity's bottom navigation and WebActivity's payment page against
 * BackendServer, asserting on screens, toasts, started intents and backend records. Most tests
 * sign a passenger in and then either run Host.launch or build a screen directly. A tab change
 * finishes the current EmbarkActivity and opens a fresh one, so the helpers find the current
 * navigation fragment, follow that restart and scan started intents. Host.idle advances the main
 * looper by whole seconds so timed work and backend answers land before the asserts.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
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

    /**
     * The NavHostFragment in nav_host_fragment2 keeps the shown step as its child fragment
     * manager's primary navigation fragment. The Activity passed must be the newest booking
     * screen, since a tab change leaves the old one finished.
     */
    static Fragment step(Activity embark) {
        Fragment host = ((FragmentActivity) embark).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment2);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Selecting a bottom-navigation item makes the booking screen finish itself and start a new
     * EmbarkActivity. The assert checks the finish, and Passenger.next returns the new screen,
     * which callers must use from then on.
     */
    static Activity tab(Activity embark, int item) {
        ((BottomNavigationView) embark.findViewById(R.id.nav_view3)).setSelectedItemId(item);
        assertTrue(embark.isFinishing());
        return Passenger.next(embark, EmbarkActivity.class);
    }

    /**
     * Drains the screen's queue of started intents and returns true on the first one whose
     * component is the given class; intents without a component are skipped. Every intent read,
     * including the match, is consumed, so a later call sees only intents started after this one.
     */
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
        // The pickup step's map camera, the locally stored latitude and the backend user record
        // must all hold the same latitude, so the position reached all three.
        assertEquals(6.4541, location.map.camera.target.latitude, 1e-6);
        assertEquals(6.4541, ServerRepository.getCurrentLatitude(embark), 1e-6);
        assertEquals("6.4541", BackendServer.user(Passenger.PHONE).get("latitude"));
        TextView pickup = embark.findViewById(R.id.loc_address);
        assertEquals("12 Marina", pickup.getText().toString());
        // The field is focused, edited, then left by moving focus to the description field before
        // the tab change; the stored journey at the end must carry "14 Marina Road".
        pickup.requestFocus();
        pickup.setText("14 Marina Road");
        embark.findViewById(R.id.loc_address_desc).requestFocus();

        // From here the first booking screen is finished, and destinationScreen is the one to use.
        Activity destinationScreen = tab(embark, R.id.navigation_destination);
        DestinationFragment destination = (DestinationFragment) step(destinationScreen);
        Address mall = new Address(Locale.US);
        mall.setLatitude(6.6018);
        mall.setLongitude(3.3515);
        // The new screen's geocoder shadow is given this one address as its result, with the
        // mall's coordinates.
        shadowOf(destination.geocoder).setFromLocation(List.of(mall));
        ((TextView) destinationScreen.findViewById(R.id.dest_address)).setText("Ikeja City Mall");
        destinationScreen.findViewById(R.id.dest_save).performClick();
        // One second of looper time lets the save complete before the toast and the first map
        // marker are checked.
        Host.idle(1);
        assertEquals("Destination set", ShadowToast.getTextOfLatestToast());
        assertEquals(6.6018, destination.map.markers.get(0).position.latitude, 1e-6);

        Activity finish = tab(destinationScreen, R.id.navigation_finish);
        // The destination label ends with a trailing space.
        assertEquals("To: Ikeja City Mall ", ((TextView) finish.findViewById(R.id.finish_to)).getText().toString());
        assertEquals("Fare: ₦2200", ((TextView) finish.findViewById(R.id.finish_fare)).getText().toString());

        // A nearer destination, whose name has an "&": the fare follows the distance, the name arrives whole.
        destinationScreen = tab(finish, R.id.navigation_destination);
        // The same Address object gets new coordinates and goes to the geocoder of the screen just
        // opened, because the fragment from the first visit belongs to a finished screen.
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
        // Peeking reads the pay intent without consuming it, so Passenger.next below still finds
        // it; the distance travels as a long and the passenger count as the typed string.
        Intent pay = shadowOf(finish).peekNextStartedActivity();
        assertEquals(4L, pay.getLongExtra("distance", 0));
        assertEquals("2", pay.getStringExtra("passenger_count"));

        WebActivity web = Passenger.next(finish, WebActivity.class);
        WebView view = web.findViewById(R.id.checkoutView);
        // Robolectric's WebView runs no page, so the client's onPageFinished is called by hand
        // with the URL last loaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        // The page shows the name HTML-escaped ("&amp;"), while the backend stores it below with a
        // plain "&".
        assertTrue(Passenger.page(view).contains("Ride to Eko Hotel &amp; Suites: ₦900"));
        assertTrue(Passenger.page(view).contains("Waiting for your payment"));

        // The transaction is marked paid on the backend under WebActivity's static transactionRef;
        // following the page's refresh link then shows "Successful" and opens the journeys list.
        BackendServer.markPaid(String.valueOf(WebActivity.transactionRef));
        Passenger.follow(view, Passenger.REFRESH);
        assertEquals("Successful", ShadowToast.getTextOfLatestToast());
        JourneysActivity journeys = Passenger.next(web, JourneysActivity.class);
        assertEquals("1 trip(s) total", ((TextView) journeys.findViewById(R.id.howManyJourneys)).getText().toString());
        // The passenger's first journey id is the ride just booked; its record holds the count
        // typed on the finish step, the name with the plain "&", the fare and the edited pickup.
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
        // With no destination saved, Pay only shows a toast; started drains the finish screen's
        // intents and must find no WebActivity among them.
        finish.findViewById(R.id.finish_pay).performClick();
        assertEquals("Set your destination first", ShadowToast.getTextOfLatestToast());
        assertFalse(started(finish, WebActivity.class));
    }

    /** What FinishFragment's Pay opens: the ride payment page for a fare of 2200. */
    static Intent payIntent() {
        // Amount and passenger count go as strings, distance as a long and seconds as an int; the
        // tests that use this build WebActivity without going through booking.
        return new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("amount", "2200").putExtra("distance", 17L).putExtra("seconds", 900).putExtra("passenger_count", "1").putExtra("with_product", "no");
    }

    /**
     * Looked up again on every call; the tests use it to take away the active network and to
     * restore it.
     */
    static ConnectivityManager network() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void anUnpaidRideWaitsAndCancellingBooksNothing() throws Exception {
        Passenger.signIn();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, payIntent()).setup().get();
        WebView view = web.findViewById(R.id.checkoutView);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        // Six seconds pass with the transaction unpaid; the page must still show the waiting text,
        // and the screen must stay open.
        Host.idle(6);
        assertTrue(Passenger.page(view).contains("Waiting for your payment"));
        assertFalse(web.isFinishing());

        // Following the cancel link ends the payment: a toast appears, the screen finishes, no
        // journeys screen starts and no journey is stored.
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

        // With the "new" extra the booking screen stays open and shows the floating button, whose
        // click starts JourneysActivity.
        Activity booking = Robolectric.buildActivity(EmbarkActivity.class, new Intent().putExtra("new", "true")).setup().get();
        assertEquals(View.VISIBLE, booking.findViewById(R.id.fabCardView).getVisibility());
        booking.findViewById(R.id.fab).performClick();
        Passenger.next(booking, JourneysActivity.class);

        // Without the extra, a ride under way makes the booking screen start the journeys list by
        // itself.
        Activity plain = Robolectric.buildActivity(EmbarkActivity.class).setup().get();
        Passenger.next(plain, JourneysActivity.class);
    }

    @Test
    public void withLocationOffBookingAsksForItOrCloses() throws Exception {
        Passenger.signIn();
        // Location is reported off before the launch, so the booking screen shows its location
        // dialog; Cancel must then finish that screen.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        List<Activity> screens = Host.launch();
        assertTrue(Passenger.dialogText().contains("Location access"));
        Passenger.press("Cancel");
        assertTrue(screens.get(screens.size() - 1).isFinishing());
    }

    /** The payment page takes no plain-HTTP parts, keeps its page when an image fails, and back leaves it. */
    @Test
    public void thePaymentPageStaysOnAFailedImageAndBackLeavesIt() throws Exception {
        Passenger.signIn();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, payIntent()).setup().get();
        WebView view = web.findViewById(R.id.checkoutView);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        String payPage = shadowOf(view).getLastLoadedUrl();
        // Mixed content is never allowed, so the secure payment page cannot load plain-HTTP parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());

        WebResourceRequest image = UpdateTest.get("https://pay-backend.example/logo.png", false);
        // An error on an image request must not replace the page: the last loaded URL stays the
        // payment page.
        shadowOf(view).getWebViewClient().onReceivedError(view, image, null);
        assertEquals(payPage, shadowOf(view).getLastLoadedUrl());

        // The WebView's history: the checkout page, then the payment page it loaded
        shadowOf(view).pushEntryToHistory(web.checkoutUrl);
        shadowOf(view).pushEntryToHistory(payPage);
        // Even with history to go back to, back never calls goBack; the process is killed instead,
        // which ShadowProcess records for the current pid.
        web.onBackPressed();
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aFileThePaymentPageAsksForReachesIt() throws Exception {
        Passenger.signIn();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, payIntent()).setup().get();
        WebView view = web.findViewById(R.id.checkoutView);
        // A one-slot array lets the lambda hand out the URIs that the chooser callback receives.
        Uri[][] received = new Uri[1][];
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> received[0] = uris, null);

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Opening the chooser starts an activity for a result; it is answered with RESULT_OK and
        // the picked URI as data, and the callback must get exactly that one URI.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    @Test
    public void anOfflinePaymentPageStopsRetryingOnceClosed() throws Exception {
        Passenger.signIn();
        // Saved so the network can be given back after the screen is gone.
        NetworkInfo online = network().getActiveNetworkInfo();
        shadowOf(network()).setActiveNetworkInfo(null);
        ActivityController<WebActivity> pay = Robolectric.buildActivity(WebActivity.class, payIntent()).setup();
        WebView view = pay.get().findViewById(R.id.checkoutView);
        // The screen is created offline and fully destroyed before the network comes back.
        pay.pause().stop().destroy();

        shadowOf(network()).setActiveNetworkInfo(online);
        // After four seconds online, the destroyed screen's WebView must still have loaded
        // nothing, so no retry ran after it closed.
        Host.idle(4);
        assertNull(shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void offlineBookingSaysSo() throws Exception {
        Passenger.signIn();
        // With no active network, building the booking screen alone must bring up the offline
        // dialog.
        shadowOf(network()).setActiveNetworkInfo(null);
        Robolectric.buildActivity(EmbarkActivity.class).setup();
        assertTrue(Passenger.dialogText().contains("No internet connection"));
    }

    /** A tab tap restarts the screen; the new one still leads to the ride under way once the old one stops. */
    @Test
    public void afterATabTapARideUnderWayStillLeadsToTheJourneys() throws Exception {
        Passenger.signIn();
        Passenger.acceptedRide();
        JourneysTest.open();
        ActivityController<EmbarkActivity> first = Robolectric.buildActivity(EmbarkActivity.class).setup();
        // The first screen starts the journeys list at once; it is only paused when the tab tap
        // brings up the second screen, and it is stopped and destroyed after that.
        assertTrue(started(first.get(), JourneysActivity.class));
        first.pause();
        Activity second = tab(first.get(), R.id.navigation_destination);
        first.stop().destroy();
        // Drains what the new screen has started so far and ignores the result, so the check after
        // the wait only counts intents started during those six seconds.
        started(second, JourneysActivity.class);

        Host.idle(6);
        assertTrue(started(second, JourneysActivity.class));
    }

    @Test
    public void aClosedBookingScreenStopsSyncingTheLocation() throws Exception {
        Passenger.signIn();
        ActivityController<EmbarkActivity> booking = Robolectric.buildActivity(EmbarkActivity.class, new Intent().putExtra("new", "true")).setup();
        booking.pause().stop().destroy();
        // After the screen is destroyed the backend latitude is set to "0"; six seconds later it
        // must still be "0", so nothing sent the position again.
        BackendServer.setUser(Passenger.PHONE, "latitude", "0");

        Host.idle(6);
        assertEquals("0", BackendServer.user(Passenger.PHONE).get("latitude"));
    }

    /** While booking, the screen sends the device's position every 10 s; each such request's threads end once it is
     *  answered. */
    @Test
    public void positionUpdatesLeaveNoRequestThreadsRunning() throws Exception {
        Passenger.signIn();
        Robolectric.buildActivity(EmbarkActivity.class, new Intent().putExtra("new", "true")).setup();
        // Seven seconds let the first position update and its request threads start; the thread
        // count taken then is the baseline.
        Host.idle(7);
        long threads = Host.requestThreads();

        // Ten more seconds cover one more 10-second update; settle then holds the clock still and
        // waits up to 2 s for answers in flight until the count falls back.
        Host.idle(10);
        Host.settle(threads);

        assertTrue(Host.requestThreads() <= threads);
    }

    @Test
    public void thePickupStepListensForFixesOnceUntilLeft() throws Exception {
        Passenger.signIn();
        List<Activity> screens = Host.launch();
        // The launch reaches the pickup step with exactly one GPS listener; Host.leave pauses,
        // stops and destroys the screen, and that must remove it.
        assertEquals(1, Host.gpsListeners());
        Host.leave(screens.get(screens.size() - 1));
        assertEquals(0, Host.gpsListeners());
    }

    @Test
    public void allowingLocationOnThePickupStepShowsItOnTheMap() throws Exception {
        Passenger.signIn();
        // Fine location is denied before the launch, so the pickup step has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A normal permission, granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        List<Activity> screens = Host.launch();
        Activity embark = screens.get(screens.size() - 1);
        // OK dismisses the dialog shown at launch; Host.allow then grants the permissions the
        // screen requested last and delivers the result to it.
        Passenger.press("OK");
        Host.allow(embark);
        assertTrue(((LocationFragment) step(embark)).map.myLocationEnabled);
    }
}
