/*
 * Puts a driver at home with one paid ride request on the server, then drives the passengers tab.
 * It covers the list and its badge, the sheet a row opens, and accepting the ride. It also covers
 * how polling, retries, the map, the video and the location listeners behave as the server or the
 * network goes away and as screens are left. Setup builds home through Drivers.home, adds the ride
 * and waits for the first fetch, so home and ride are shared state for every test. openRow, tab
 * and accept are the steps the tests combine. Tests that stop BackendServer start it again; one
 * does so in a finally block, so a failed assertion cannot leave it stopped.
 */
package market.veepee.thunda.ui.Passengers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import app.journey.PassengerMapSheet;
import backend.BackendServer;
import e.h.a.b.r;
import market.veepee.thunda.Drivers;
import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.Host;
import market.veepee.thunda.ImageViewerActivity;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.R;

/** The driver's passengers tab: the paid rides waiting for a driver, one of them opened and accepted. */
@RunWith(RobolectricTestRunner.class)
public class PassengersTest {
    HomeActivity home;
    /**
     * The ride id the server returned. The sheet's fragment tag and the journey lookups use it.
     */
    String ride;

    @Before
    public void driverAtHomeWithARideWaiting() throws Exception {
        Host.start();
        // A normal permission, granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        home = Drivers.home();
        ride = BackendServer.addRideRequest(Drivers.RIDER, "12 Allen Avenue", "Yaba Market", 1500, 3.35, 6.60, 3.38, 6.51);
        // 6 s for the tab's first fetch to bring the ride into the list.
        Host.idle(6);
    }

    /** Taps the ride's row and returns the sheet it opens, its details loaded. */
    PassengerMapSheet openRow() {
        RecyclerView list = home.findViewById(R.id.recyclerViewPassengers);
        // The click goes to the card layout inside the first row, not to the row view itself.
        list.getChildAt(0).findViewById(R.id.passengerCardLinearLayout).performClick();
        Host.idle(2);
        // The sheet is found by the tag "Passenger: " plus the ride id. A null here means no sheet
        // was opened for this ride.
        PassengerMapSheet sheet = (PassengerMapSheet) home.getSupportFragmentManager().findFragmentByTag("Passenger: " + ride);
        // Checking the destination proves that the sheet's details have loaded, not only that the
        // sheet exists.
        assertEquals("Yaba Market", ((TextView) sheet.getView().findViewById(R.id.destination)).getText().toString());
        return sheet;
    }

    PassengersFragment tab() {
        // Returns the first PassengersFragment among home's fragments, and fails the test if there
        // is none.
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof PassengersFragment) return (PassengersFragment) f;
        throw new AssertionError("no passengers tab");
    }

    AlertDialog accept(PassengerMapSheet sheet) {
        while (shadowOf(home).getNextStartedActivity() != null) ;
        sheet.getView().findViewById(R.id.accept_button).performClick();
        Host.idle(2);
        // The server's answer shows as an alert dialog, and the latest one is the answer to this
        // accept.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void driverSeesWaitingPassengerAndAcceptsTheRide() {
        RecyclerView list = home.findViewById(R.id.recyclerViewPassengers);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rita Rider", ((TextView) list.getChildAt(0).findViewById(R.id.passengerName)).getText().toString());
        // The first tab's badge counts the one waiting ride.
        assertEquals(1, ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).getBadge().getNumber());

        AlertDialog accepted = accept(openRow());

        assertEquals("Journey accepted", shadowOf(accepted).getTitle().toString());
        // The server now records this driver's id as the journey's driver.
        assertEquals(BackendServer.user(Drivers.PHONE).get("id"), BackendServer.journey(ride).get("driver"));
        accepted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(JourneyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ride, next.getStringExtra("journey_id"));
        // Accepting also stores the journey locally, with the driver flag set to yes.
        assertEquals(1, Host.db().rawQuery("SELECT * FROM journey WHERE ID = ? AND You_are_driver = 'yes'", new String[]{ride}).getCount());
    }

    /** A row scrolled into view may have shown another rider: the picture of that rider, retried while it fails, stays
     *  out of it. */
    @Test
    public void aRecycledRowShowsOnlyThePictureOfItsOwnRider() {
        // The first rider's picture points at a host that cannot be reached, so its load keeps
        // failing.
        BackendServer.setUser(Drivers.RIDER, "image", "https://unreachable.example/rita.png");
        for (int i = 0; i < 4; i++) BackendServer.addRideRequest(Drivers.RIDER, "12 Allen Avenue", "Yaba Market", 1500, 3.35, 6.60, 3.38, 6.51);
        BackendServer.addUser("08037778888", "ride-along-2", "Tunde", "Rider");
        // Only this last ride belongs to the second rider, so that rider's row sits at the end of
        // the list and must be scrolled to.
        BackendServer.addRideRequest("08037778888", "3 Awolowo Road", "Ikeja City Mall", 2000, 3.35, 6.60, 3.38, 6.51);
        Host.idle(6);

        View last = Host.scrollToLast(home.findViewById(R.id.recyclerViewPassengers));
        Host.idle(4);

        assertEquals("Tunde Rider", ((TextView) last.findViewById(R.id.passengerName)).getText().toString());
        // The loads recorded for that row's image view must not include the first rider's failing
        // picture.
        assertFalse(Host.loading(last.findViewById(R.id.passengerImage)).contains("unreachable"));
    }

    @Test
    public void rideTakenByAnotherDriverMeanwhileIsNotGiven() throws Exception {
        PassengerMapSheet sheet = openRow();
        BackendServer.addUser("08036667777", "other-driver-1", "Obi", "Other");
        BackendServer.addDriver("08036667777", "Honda", "ABJ-456-ZZ", "LIC-88");
        BackendServer.bindDevice("dev-other", "08036667777");
        // Another driver takes the ride through the server's accept endpoint before this driver
        // presses accept.
        new URL("https://backend.example/terminal/app/accept_journey.php?user_id=dev-other&id=" + ride).openStream().close();

        AlertDialog refused = accept(sheet);

        assertEquals("Not available", shadowOf(refused).getTitle().toString());
        // The refused sheet is removed, and the ride stays with the other driver.
        assertFalse(sheet.isAdded());
        assertEquals(BackendServer.user("08036667777").get("id"), BackendServer.journey(ride).get("driver"));
    }

    @Test
    public void theListFollowsTheRidesThroughAFailedFetchAndStaysPutBetweenChanges() throws Exception {
        BackendServer.addRideRequest(Drivers.RIDER, "3 Broad Street", "Ikoyi", 1200, 3.39, 6.45, 3.43, 6.45);
        Host.idle(6);
        RecyclerView list = home.findViewById(R.id.recyclerViewPassengers);
        RecyclerView.Adapter<?> shown = list.getAdapter();
        assertEquals(2, shown.getItemCount());
        // After 11 s with no change, the adapter is the same object, so the list was not replaced.
        Host.idle(11);
        assertSame(shown, list.getAdapter());

        // The server is down for 6 s, so at least one fetch fails. The ride added after the
        // restart must still reach the list.
        BackendServer.stop();
        Host.idle(6);
        BackendServer.start();
        BackendServer.addRideRequest(Drivers.RIDER, "9 Awolowo Road", "Surulere", 1300, 3.42, 6.44, 3.36, 6.50);
        Host.idle(11);
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void openedOfflineThePassengersArePolledOnceEvery5sWhenBackOnline() {
        // The home built in setup is left first, so only the home built below polls.
        Host.leave(home);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // The online network info is kept so it can be put back; null makes the device offline.
        shadowOf(network).setActiveNetworkInfo(null);
        BackendServer.stop();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The new home spends 16 s offline, with the server stopped too.
        Host.idle(16);
        shadowOf(network).setActiveNetworkInfo(online);
        BackendServer.start();
        Host.idle(6);

        int[] polls = {0};
        // Counts every request the tab's queue finishes from here on.
        tab().requestQueue.addRequestFinishedListener(request -> polls[0]++);
        Host.idle(20);
        // One chain polls four times in 20 s, five at most at the edges.
        assertTrue(polls[0] <= 5);
    }

    /** Home is built only with the location permission (the driver allowed it), so the map shows it at once. */
    @Test
    public void theMapListensOnceAndShowsTheLocation() {
        // Exactly one GPS listener is registered for the map.
        assertEquals(1, Host.gpsListeners());
        assertTrue(tab().googleMap.myLocationEnabled);
    }

    @Test
    public void leavingHomeReleasesTheVideoAndTheLocationUpdates() {
        PassengersFragment tab = tab();
        tab.rootView.findViewById(R.id.bTVPlay).performClick();
        Host.idle(1);
        // The player is taken before home is left, so its state can be read afterwards.
        r player = ((SimpleExoPlayerView) tab.rootView.findViewById(R.id.bTVView)).getPlayer();

        Host.leave(home);

        assertTrue(player.b.released);
        assertEquals(0, Host.gpsListeners());
    }

    /** With location allowed, the open sheet follows the device through one client and none once closed; the
     *  avatar goes to the gallery for the viewer when tapped, not each time the sheet opens. */
    @Test
    public void sheetFollowsTheDeviceWhileOpenAndKeepsTheAvatarOnlyWhenTapped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE));
        ShadowContentResolver gallery = shadowOf(home.getContentResolver());
        // Baselines: the GPS listeners and the gallery inserts that exist before the sheet opens.
        int following = location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size(), saved = gallery.getInsertStatements().size();

        PassengerMapSheet sheet = openRow();
        // Opening the sheet adds exactly one GPS listener and inserts nothing into the gallery.
        assertEquals(following + 1, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(saved, gallery.getInsertStatements().size());
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // Only a tap on the avatar adds a gallery insert, then opens the image viewer.
        sheet.getView().findViewById(R.id.image).performClick();
        assertEquals(saved + 1, gallery.getInsertStatements().size());
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        sheet.dismiss();
        Host.idle(1);
        // Once the sheet is dismissed, the listener count is back to the baseline.
        assertEquals(following, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /** Offline, the sheet retries its passenger until it is closed. */
    @Test
    public void closedSheetStopsRetrying() {
        // The server is stopped before the row is tapped, so the sheet's first fetch fails; the
        // finally block restarts it.
        BackendServer.stop();
        try {
            RecyclerView list = home.findViewById(R.id.recyclerViewPassengers);
            list.getChildAt(0).findViewById(R.id.passengerCardLinearLayout).performClick();
            Host.idle(2);
            assertEquals("No internet connection. Retrying...", ShadowToast.getTextOfLatestToast());
            ((PassengerMapSheet) home.getSupportFragmentManager().findFragmentByTag("Passenger: " + ride)).dismiss();
            // Resets the toast record, so the count below covers only toasts shown after the sheet
            // is closed.
            ShadowToast.reset();
            // 12 s is long enough for further retry toasts to appear if the closed sheet were
            // still retrying.
            Host.idle(12);
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            BackendServer.start();
        }
    }
}
