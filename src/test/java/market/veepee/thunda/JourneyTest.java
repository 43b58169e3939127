/*
 * Robolectric tests for JourneyActivity and its two tabs, the driver and map tab (JourneyFragment)
 * and the SummaryFragment. They also cover terminating a ride for a refund. Most tests sign the
 * passenger in, create an accepted ride on BackendServer and open the screen the way the journeys
 * list does, then check texts, map markers and GPS listeners on the screen, and the ride's record
 * on the server. Refund tests drive the dialogs through Passenger helpers and read back the ride's
 * cancelled and refunded_to fields.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.home.tabs.summary.SummaryFragment;
import app.journey.fragment.JourneyFragment;
import backend.BackendServer;

/** Following a ride: the journey screen's two tabs, and terminating it for a refund. */
@RunWith(RobolectricTestRunner.class)
public class JourneyTest {

    @Before
    public void startHost() {
        Host.start();
    }

    /** The journey screen as the journeys list opens it for its first row. */
    static ActivityController<JourneyActivity> openFromList() {
        JourneysActivity list = JourneysTest.open();
        // Tapping the first row's selector makes the list start JourneyActivity; that recorded
        // intent is used to build the screen, so it gets the same extras the list sends.
        JourneysTest.row(list, 0).findViewById(R.id.selector).performClick();
        ActivityController<JourneyActivity> screen = Robolectric.buildActivity(JourneyActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Host.idle(3);
        return screen;
    }

    /** The location updates the device now sends to the app. */
    static int following() {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Counts the listeners registered for GPS updates; the test expects one while the screen
        // follows the ride and none once it is destroyed.
        return shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    static <T extends Fragment> T tab(JourneyActivity screen, Class<T> type) {
        // Returns the first fragment of the given type and fails the test with its name if there
        // is none.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String text(Fragment f, int id) {
        // Needs the fragment's view to exist; getView is null before it is created.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void followingARideShowsItsDriverMapSummaryAndCode() throws Exception {
        Passenger.signIn();
        String ride = Passenger.acceptedRide();

        ActivityController<JourneyActivity> opened = openFromList();
        JourneyActivity screen = opened.get();
        JourneyFragment journey = tab(screen, JourneyFragment.class);
        assertEquals("Driver's name: Bayo Ade", text(journey, R.id.name2));
        assertEquals("Phone number: " + Passenger.DRIVER, text(journey, R.id.phone));
        assertEquals("Destination: Ikeja City Mall", text(journey, R.id.dest));
        // Before any idling only the rider's own marker is on the map; after ten idle steps a
        // second marker has been added.
        assertEquals("Your Current Location", journey.map.markers.get(0).title);
        assertEquals("Distance: 4km", text(journey, R.id.distance));
        Host.idle(10);
        assertEquals(2, journey.map.markers.size());
        assertEquals(1, following()); // the refresh replaces its location client
        // Moving the device closer updates the distance, from 4km to 2km.
        Passenger.moveTo(6.4400, 3.4100);
        assertEquals("Distance: 2km", text(journey, R.id.distance));

        SummaryFragment summary = tab(screen, SummaryFragment.class);
        assertEquals("From 12 Marina to Ikeja City Mall", text(summary, R.id.summary1));
        assertEquals("Fare: \u20a62,500", text(summary, R.id.summary2));

        journey.getView().findViewById(R.id.complete).performClick();
        // Completing shows a dialog holding the payment_code stored for this ride on the server.
        assertTrue(Passenger.dialogText().contains(BackendServer.journey(ride).get("payment_code")));
        // Once destroyed, the screen has removed every GPS listener it registered.
        opened.pause().stop().destroy();
        assertEquals(0, following());
    }

    @Test
    public void terminatingAsksWhereToRefundThenCancelsTheRide() throws Exception {
        Passenger.signIn();
        String ride = Passenger.acceptedRide();
        JourneyActivity screen = openFromList().get();
        tab(screen, JourneyFragment.class).getView().findViewById(R.id.terminate).performClick();

        Passenger.press("Yes");
        assertTrue(Passenger.dialogText().contains("Please tell us where to send your refund of \u20a62,500"));
        // Answering "Yes" only asks for refund details; the ride is still not cancelled on the
        // server.
        assertEquals("0", BackendServer.journey(ride).get("cancelled"));
        Passenger.press("Provide account details");
        Passenger.field().setText("0123456789 (GTBank, Ada Obi)");
        Passenger.press("Submit");
        // After Submit, two idle steps let the server mark the ride cancelled and store the
        // account as refunded_to.
        Host.idle(2);
        assertEquals("1", BackendServer.journey(ride).get("cancelled"));
        assertEquals("0123456789 (GTBank, Ada Obi)", BackendServer.journey(ride).get("refunded_to"));
        assertTrue(Passenger.dialogText().contains("will be sent to 0123456789 (GTBank, Ada Obi)"));
        Intent again = new Intent(screen, JourneyActivity.class).putExtra("journey_id", ride);
        // Reopening the terminated ride finishes the screen in onCreate and shows a toast instead.
        assertTrue(Robolectric.buildActivity(JourneyActivity.class, again).create().get().isFinishing());
        assertEquals("This journey was terminated", ShadowToast.getTextOfLatestToast());
    }

    /** The rider gives his account for the refund and leaves the screen before the answer: the refund goes on. */
    @Test
    public void leavingBeforeTheAccountIsSavedStillRefunds() throws Exception {
        Passenger.signIn();
        String ride = Passenger.acceptedRide();
        ActivityController<JourneyActivity> opened = openFromList();
        tab(opened.get(), JourneyFragment.class).getView().findViewById(R.id.terminate).performClick();
        Passenger.press("Yes");
        Passenger.press("Provide account details");
        Passenger.field().setText("0123456789 (GTBank, Ada Obi)");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Submit
        // The screen is destroyed right after Submit and before any idle step, so the save is
        // still pending when the screen goes; the server must still record it.
        opened.pause().stop().destroy();
        Host.idle(2);

        assertEquals("1", BackendServer.journey(ride).get("cancelled"));
        assertEquals("0123456789 (GTBank, Ada Obi)", BackendServer.journey(ride).get("refunded_to"));
    }

    @Test
    public void aRideWithNoDriverYetDoesNotOpen() throws Exception {
        Passenger.signIn();
        // A ride request with no driver yet, given as pickup and destination addresses, fare and
        // coordinates.
        String waiting = BackendServer.addRideRequest(Passenger.PHONE, "12 Marina", "Lekki Phase 1", 1800, 3.3947, 6.4541, 3.4737, 6.4474);
        JourneysTest.open();

        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("journey_id", waiting);
        // An intent for a ride still waiting finishes the screen during create, with a toast
        // explaining why.
        assertTrue(Robolectric.buildActivity(JourneyActivity.class, intent).create().get().isFinishing());
        assertEquals("Waiting for a driver", ShadowToast.getTextOfLatestToast());
    }
}
