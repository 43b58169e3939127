/*
 * Each test goes through addFunds: it adds a product, opens the product sheet for it on the
 * driver's home screen, accepts, and follows the add-funds dialog to WebActivity2, whose page is
 * then reloaded with an amount of 5000. The tests drive that web view with Passenger.follow or its
 * client's error callback. They then check the toast, whether the screen is finishing, and the
 * driver's balance on BackendServer.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import app.journey.ProductSheetFragment;
import backend.BackendServer;

/** Adding funds: a driver short of a product's price pays on the add-funds page (WebActivity2). */
@RunWith(RobolectricTestRunner.class)
public class AddFundsTest {

    @Before
    public void startHost() {
        Host.start();
    }

    /** The add-funds page as the product sheet opens it when the balance is below the price, for 5000. */
    static WebView addFunds() throws Exception {
        String product = BackendServer.addProduct("Rice bag", "Yaba market", "Ikeja", 3000, 700);
        HomeActivity home = Drivers.home();
        // Static, so it has to be set before the sheet is shown.
        ProductSheetFragment.productId = product;
        new ProductSheetFragment().show(home.getSupportFragmentManager(), "Product: " + product);
        Host.idle(2);
        Passenger.press("Accept");
        // The driver starts at a balance of 0, below the product's price, so Accept leads to the
        // Add funds dialog.
        assertTrue(Passenger.dialogText().contains("Add funds"));
        Passenger.press("Add funds");
        Passenger.press("Others");
        WebView view = Passenger.next(home, WebActivity2.class).findViewById(R.id.webView);
        // The page must not allow mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        assertTrue(Passenger.page(view).contains("Amount"));
        // The last loaded address gets amount=5000 added to its query, and that is the sum the
        // balance shows after payment.
        Passenger.navigate(view, Uri.parse(shadowOf(view).getLastLoadedUrl()).buildUpon().appendQueryParameter("amount", "5000").toString());
        return view;
    }

    @Test
    public void paidFundsReachTheBalance() throws Exception {
        WebView view = addFunds();
        // A refresh before the payment is marked leaves the page waiting and the balance at 0.
        Passenger.follow(view, Passenger.REFRESH);
        assertTrue(Passenger.page(view).contains("Waiting for your payment"));
        assertEquals(0, BackendServer.balance(Drivers.PHONE));

        // Marks as paid the payment reference most recently created for this device.
        BackendServer.markPaid(BackendServer.lastPaymentRef(Drivers.DEVICE));
        Passenger.follow(view, Passenger.REFRESH);
        assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
        assertTrue(((Activity) view.getContext()).isFinishing());
        assertEquals(5000, BackendServer.balance(Drivers.PHONE));
    }

    @Test
    public void cancelledFundsLeaveTheBalance() throws Exception {
        WebView view = addFunds();
        Passenger.follow(view, Passenger.CANCEL);

        assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast());
        assertTrue(((Activity) view.getContext()).isFinishing());
        assertEquals(0, BackendServer.balance(Drivers.PHONE));
        // A cancel neither credits the balance nor marks the payment as paid.
        assertFalse(BackendServer.isPaid(BackendServer.lastPaymentRef(Drivers.DEVICE)));
    }

    /** A part of the page that fails to load (a picture) leaves the page and its screen open. */
    @Test
    public void aPictureThatFailsLeavesThePageOpen() throws Exception {
        WebView view = addFunds();
        WebResourceRequest picture = UpdateTest.get("https://pay-backend.example/logo.png", false);
        shadowOf(view).getWebViewClient().onReceivedError(view, picture, null);

        assertFalse(((Activity) view.getContext()).isFinishing());
    }
}
