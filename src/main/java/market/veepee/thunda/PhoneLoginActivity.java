package market.veepee.thunda;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import app.journey.LoginCompleteListener;

/**
 * Phone login: the phone number and the code sent to it go to the sign-in service, whose answer
 * LoginCompleteListener turns into HomeActivity (signed in) or LoginActivity (not).
 */
public class PhoneLoginActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);

        EditText phoneInput = findViewById(R.id.phoneLoginNumber);
        EditText codeInput = findViewById(R.id.phoneLoginCode);
        findViewById(R.id.phoneLoginButton).setOnClickListener(v ->
                FirebaseAuth.getInstance()
                        .signInWithPhoneNumber(phoneInput.getText().toString(), codeInput.getText().toString())
                        .addOnCompleteListener(this, new LoginCompleteListener(this)));
    }
}
