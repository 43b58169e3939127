/*
 * Cashes out a passenger's payment code. Each click reads the code and password, posts them to the
 * server with the user id, and when the reply's error is "0" writes the returned acc_bal into
 * profile, shows it, clears both fields and refreshes notifications. The server's message is
 * toasted either way; a connection failure gets a fixed toast, and a reply that can't be parsed or
 * lacks error or message is only logged.
 */
package market.veepee.thunda;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Collections;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.journey.DatabaseHelper;
import app.journey.ServerRepository;

/**
 * Cash out from the drawer: shows the account balance and sends a passenger's payment code, with the
 * account password in the request's body, to cashout.php, as the journey screens do. On success the
 * new acc_bal is stored in profile and shown.
 */
public class CashOutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_out);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        Toolbar toolbar = findViewById(R.id.toolbar_cash_out);
        setSupportActionBar(toolbar);

        TextView balance = findViewById(R.id.cashOutBalance);
        // Starts from the cached local balance until a successful cash out replaces it.
        balance.setText(ServerRepository.getAccountBalance(this));
        EditText codeInput = findViewById(R.id.cashOutCode);
        EditText passwordInput = findViewById(R.id.cashOutPassword);

        findViewById(R.id.cashOutButton).setOnClickListener(v -> {
            String code = codeInput.getText().toString();
            String password = passwordInput.getText().toString();
            Toast.makeText(this, "Processing, please wait...", Toast.LENGTH_SHORT).show();
            String userId = ServerRepository.getUserId(this);
            // Uri.encode keeps a code containing &, = or spaces from breaking the query; the user
            // id is appended as it is.
            String url = "https://rides.example/terminal/thunda/cashout.php?user_id=" + userId + "&paycode=" + Uri.encode(code);
            RequestQueue queue = Volley.newRequestQueue(this);
            // Method 1 is POST in Volley's numbering, so the password goes in the JSON body while
            // the code stays in the URL.
            queue.add(new JsonObjectRequest(1, url, new JSONObject(Collections.singletonMap("password", password)),
                    response -> {
                        try {
                            JSONObject result = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                            if (result.getString("error").equals("0")) {
                                String accBal = result.getString("acc_bal");
                                SQLiteDatabase db = DatabaseHelper.getInstance(this, null).getWritableDatabase();
                                ContentValues cv = new ContentValues();
                                cv.put("Account_balance", accBal);
                                // A null where clause updates every row of profile with the new
                                // balance.
                                db.update("profile", cv, null, null);
                                db.close();
                                balance.setText(accBal);
                                codeInput.setText("");
                                passwordInput.setText("");
                                // Runs only after a successful cash out, never after a failed one.
                                ServerRepository.fetchNotifications(this, userId);
                            }
                            Toast.makeText(this, result.getString("message"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(this, "Error in connection. Please try again!", Toast.LENGTH_SHORT).show()));
        });
    }
}
