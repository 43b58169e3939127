package app.journey;

import android.content.Intent;
import android.widget.Toast;

import e.h.a.c.o.d_2;
import e.h.a.c.o.i_2;
import e.h.b.p.e_2;

import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.LoginActivity;
import market.veepee.thunda.PhoneLoginActivity;

/**
 * Ends the phone login step. When d() is true it opens HomeActivity, otherwise LoginActivity.
 */
public class LoginCompleteListener implements d_2<e_2> {

    public final PhoneLoginActivity activity;

    public LoginCompleteListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(i_2<e_2> task) {

        Intent intent;

        if (task.d()) {

            Toast.makeText(activity,"Logged in Successfully...",Toast.LENGTH_SHORT).show();

            intent = new Intent(activity, HomeActivity.class);

        } else {

            Toast.makeText(activity,"Login Failed...",Toast.LENGTH_SHORT).show();

            intent = new Intent(activity, LoginActivity.class);

        }

        // Both branches finish PhoneLoginActivity, so Back never returns to it.
        activity.startActivity(intent);
        activity.finish();
    }
}
