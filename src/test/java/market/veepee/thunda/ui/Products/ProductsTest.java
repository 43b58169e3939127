/*
 * Drives the home screen's products tab under Robolectric against the backend, which startHost
 * seeds with one product priced 2000 with fare 700 before every test. acceptFromTab walks the tab,
 * its list row, the product sheet and its Accept button in that order, then returns the dialog
 * that answers. The tests read balances, product records and journeys back from BackendServer and
 * check dialogs, toasts, started activities and fragment state. payShortfallByCard chains the
 * insufficient-funds dialog into the card sheet, and unpaid clears the b_2 flag after each test.
 */
package market.veepee.thunda.ui.Products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import app.journey.CardPaymentSheet;
import app.journey.ProductSheetFragment;
import app.journey.ServerRepository;
import backend.BackendServer;
import d.a.a.b_2;
import e.h.a.b.r;
import market.veepee.thunda.Drivers;
import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.Host;
import market.veepee.thunda.ImageViewerActivity;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.R;

/** The driver's products tab: deliveries not yet taken; accepting one costs the driver its price. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * Replaced in every startHost, so no activity is shared between tests.
     */
    HomeActivity home;
    /**
     * Id returned by addProduct; the sheets are looked up under the fragment tag "Product: " plus
     * this id.
     */
    String product;

    @Before
    public void startHost() throws Exception {
        Host.start();
        home = Drivers.home();
        // The price 2000 is what the driver must hold to accept, so a balance of 5000 drops to
        // 3000 and a balance of 500 falls 1500 short.
        product = BackendServer.addProduct("Bag of rice", "Mile 12 Market", "Lekki Phase 1", 2000, 700);
    }

    /** Opens the products tab, checks the row and opens its sheet, then taps Accept; returns the answer's dialog. */
    AlertDialog acceptFromTab() {
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Tab index 1 is the products tab; the idle lets its list fill before the adapter count
        // and first row are read.
        tabs.getTabAt(1).select();
        Host.idle(6);
        RecyclerView list = home.findViewById(R.id.recyclerViewProducts);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bag of rice", ((TextView) list.getChildAt(0).findViewById(R.id.productName)).getText().toString());
        // The tab's badge counts the listed products, here the single seeded one.
        assertEquals(1, tabs.getTabAt(1).getBadge().getNumber());

        list.getChildAt(0).performClick();
        Host.idle(2);
        // The card sheet in payShortfallByCard is found under this same tag.
        ProductSheetFragment sheet = (ProductSheetFragment) home.getSupportFragmentManager().findFragmentByTag("Product: " + product);
        assertEquals("Lekki Phase 1", ((TextView) sheet.getView().findViewById(R.id.destination)).getText().toString());
        sheet.getView().findViewById(R.id.accept_button).performClick();
        Host.idle(2);
        // The title of the latest dialog tells whether the accept went through or funds were
        // short.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void driverAcceptsDeliveryPayingItsPrice() throws Exception {
        BackendServer.setBalance(Drivers.PHONE, 5000);

        AlertDialog accepted = acceptFromTab();

        assertEquals("Delivery accepted", shadowOf(accepted).getTitle().toString());
        // The 5000 balance minus the 2000 price leaves 3000.
        assertEquals(3000, BackendServer.balance(Drivers.PHONE));
        // Accepting fills the product's journey field, which stays empty while funds are short.
        String journey = BackendServer.product(product).get("journey");
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The loop above drains activities started earlier, so the next read returns the one this
        // button starts.
        accepted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(JourneyActivity.class.getName(), next.getComponent().getClassName());
        // The new JourneyActivity receives the product's journey id as the journey_id extra.
        assertEquals(journey, next.getStringExtra("journey_id"));
    }

    @After
    public void unpaid() {
        // shortBalanceLeadsToCardPaymentOfTheShortfall sets this flag to true, so it is reset
        // here; otherwise later tests would start paid.
        b_2.setPaid(false);
    }

    /** Accept with too little balance, then pay the shortfall by card from the sheet that offers it. */
    void payShortfallByCard() {
        AlertDialog shortOf = acceptFromTab();
        assertEquals("Insufficient funds", shadowOf(shortOf).getTitle().toString());
        assertTrue(BackendServer.product(product).get("journey").isEmpty());
        // The positive button of the insufficient-funds dialog leads on to the payment-method
        // dialog.
        shortOf.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(1);
        AlertDialog method = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment method", shadowOf(method).getTitle().toString());
        // The negative button picks the card, which opens the card sheet.
        method.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(1);

        CardPaymentSheet card = (CardPaymentSheet) home.getSupportFragmentManager().findFragmentByTag("Product: " + product);
        // The amount is the shortfall: price 2000 minus balance 500 gives 1500.
        assertEquals("Amount: 1500", ((TextView) card.getView().findViewById(R.id.card_amount)).getText().toString());
        card.getView().findViewById(R.id.pay_button).performClick();
        Host.idle(2);
        // The card sheet closes after Pay whether or not the payment completed.
        assertFalse(card.isAdded());
    }

    /** Unpaid (the card stand-in's default), the balance stays; paid, it rises by the charge and Accept goes through. */
    @Test
    public void shortBalanceLeadsToCardPaymentOfTheShortfall() throws Exception {
        BackendServer.setBalance(Drivers.PHONE, 500);

        payShortfallByCard();
        assertEquals("This card payment was not completed", ShadowToast.getTextOfLatestToast());
        // The first, unpaid run leaves the balance at 500.
        assertEquals(500, BackendServer.balance(Drivers.PHONE));

        b_2.setPaid(true);
        payShortfallByCard();
        assertEquals("Funds added", ShadowToast.getTextOfLatestToast());
        // The paid run adds the 1500 shortfall, so 500 plus 1500 gives 2000.
        assertEquals(2000, BackendServer.balance(Drivers.PHONE));
        // The app shows that same balance with the naira sign and a thousands separator.
        assertEquals("₦2,000", ServerRepository.getAccountBalance(home));
        AlertDialog accepted = acceptFromTab();
        assertEquals("Delivery accepted", shadowOf(accepted).getTitle().toString());
        // The earlier accept failed and left the product free, so this accept costs 2000 and the
        // balance falls to 0.
        assertEquals(0, BackendServer.balance(Drivers.PHONE));
    }

    ProductSheetFragment openSheet() {
        // The sheet takes its product from this static field, so it must be set before show.
        ProductSheetFragment.productId = product;
        ProductSheetFragment sheet = new ProductSheetFragment();
        sheet.show(home.getSupportFragmentManager(), "Product: " + product);
        Host.idle(2);
        return sheet;
    }

    /** With location allowed, the open sheet follows the device through one client and none once closed; the
     *  product's picture goes to the gallery for the viewer when tapped, not each time the sheet opens. */
    @Test
    public void sheetFollowsTheDeviceWhileOpenAndKeepsThePictureOnlyWhenTapped() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE));
        ShadowContentResolver gallery = shadowOf(home.getContentResolver());
        // Baseline counts are taken first, so the checks below measure only what the sheet adds or
        // removes.
        int following = location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size(), saved = gallery.getInsertStatements().size();

        ProductSheetFragment sheet = openSheet();
        assertEquals("Lekki Phase 1", ((TextView) sheet.getView().findViewById(R.id.destination)).getText().toString());
        assertEquals(following + 1, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Opening the sheet by itself inserts nothing into the content resolver.
        assertEquals(saved, gallery.getInsertStatements().size());
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // The loop above drains earlier activities, so the viewer started by this tap is the next
        // one read.
        sheet.getView().findViewById(R.id.image).performClick();
        assertEquals(saved + 1, gallery.getInsertStatements().size());
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        sheet.dismiss();
        Host.idle(1);
        // Once dismissed, the sheet's GPS listener is gone and the count returns to the baseline.
        assertEquals(following, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    /** Offline, the sheet retries its product until it is closed. */
    @Test
    public void closedSheetStopsRetrying() {
        // The server is stopped but its data stays; the finally block restarts it for later tests.
        BackendServer.stop();
        try {
            ProductSheetFragment sheet = openSheet();
            assertEquals("Unable to connect. Retrying...", ShadowToast.getTextOfLatestToast());
            sheet.dismiss();
            // The toast list is cleared after dismiss, so any toast counted below could only come
            // from a retry that fired after closing.
            ShadowToast.reset();
            Host.idle(7);
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void leavingHomeReleasesTheTabsVideo() {
        // Only a ProductsFragment is checked; if none is found, the loop ends and the
        // AssertionError below is thrown.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ProductsFragment)) continue;
            View tab = ((ProductsFragment) f).rootView;
            tab.findViewById(R.id.bTVPlay).performClick();
            Host.idle(1);
            // The player is captured before leaving, so the assertion checks that same instance.
            r player = ((SimpleExoPlayerView) tab.findViewById(R.id.bTVView)).getPlayer();

            Host.leave(home);

            assertTrue(player.b.released);
            return;
        }
        throw new AssertionError("no products tab");
    }
}
