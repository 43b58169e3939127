/*
 * Callback that hands attempt.b and the stored sheet to CardPaymentSheet.checkAlive, then shows a
 * long toast and plays the wait sound, in that order.
 */
package app.journey;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import d.a.a.b_2;
import d.a.a.j_2;

import market.veepee.thunda.R;

public class PaymentCallback implements b_2.a {
    public final CardPaymentSheet paymentFragment;
    public final Context context;

    public PaymentCallback(CardPaymentSheet paymentFragment, Context context) {
        this.paymentFragment = paymentFragment;
        this.context = context;
    }

    public void a(j_2 attempt) {
        String ref = attempt.b;
        CardPaymentSheet.checkAlive(paymentFragment, ref);
        Toast.makeText(context, "Transaction in progress", Toast.LENGTH_LONG).show();
        // MediaPlayer.create returns null when the resource cannot be prepared, and start() on the
        // next line then throws a NullPointerException.
        MediaPlayer waitSound = MediaPlayer.create(context, R.raw.wait);
        waitSound.start();
    }
}
