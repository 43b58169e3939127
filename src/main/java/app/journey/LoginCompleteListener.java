/*
 * Receives the outcome of a Firebase AuthResult task started from PhoneLoginActivity and routes
 * the user onward. Each branch shows a short toast and picks the next screen, then the shared tail
 * starts that screen and finishes the phone login activity.
 */
package app.journey;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.LoginActivity;
import market.veepee.thunda.PhoneLoginActivity;

/**
 * Ends the phone login step. When the task is successful it opens HomeActivity, otherwise LoginActivity.
 */
public class LoginCompleteListener implements OnCompleteListener<AuthResult> {

    public final PhoneLoginActivity activity;

    public LoginCompleteListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<AuthResult> task) {

        Intent intent;

        if (task.isSuccessful()) {

            Toast.makeText(activity,"Logged in Successfully...",Toast.LENGTH_SHORT).show();

            intent = new Intent(activity, HomeActivity.class);

        } else {

            Toast.makeText(activity,"Login Failed...",Toast.LENGTH_SHORT).show();

            intent = new Intent(activity, LoginActivity.class);

        }

        // Finishing right after starting the next screen removes phone login from the back stack,
        // so pressing back from either destination does not return to it.
        activity.startActivity(intent);
        activity.finish();
    }
}
