/*
 * Runs the phone-code screen for two flows, chosen by the intent's "type" extra: "verification"
 * confirms the stored phone number, and "forgot" recovers an account by sending a code to a typed
 * number and then setting a new password. onCreate hides the optional views and calls setupStage,
 * which shows the right widgets, sends the stage-1 request through sendCode and wires buttons that
 * call sendVerificationRequest with a stage-2 URL. The static flags verifired and started are
 * shared with the button handlers and the lifecycle methods. Network failures are retried every
 * 5000 ms by re-posting the same call on the main looper.
 */
package market.veepee.thunda;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.Volley;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import app.journey.DatabaseHelper;
import app.journey.ServerRepository;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Each network method builds its own Volley queue, and its response callbacks change this
 * activity's views directly.
 */
public class VerificationActivity extends AppCompatActivity {

    // set when the server accepts the verification code
    public static boolean verifired = false;
    // true while an instance of this screen is started
    public static boolean started = false;

    /**
     * Closes the screen on return if the stored profile is already verified, unless it is the
     * recovery flow.
     */
    @Override
    public void onResume() {
        // Starts true, so when no profile exists the screen also finishes on resume, except in the
        // "forgot" flow.
        boolean fromFinishVerificationProcessBtn = true;
        if(ServerRepository.hasProfile(this)){
            // Reads the first profile row only; the stored "Verified" value counts as unverified
            // when it is "no" or "0", and any other value counts as verified.
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(this, null);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("Select * from profile",null);
            cursor.moveToFirst();
            String ver = cursor.getString(cursor.getColumnIndex("Verified"));
            fromFinishVerificationProcessBtn = !(ver.equals("no") || ver.equals("0"));
        }
        // Putting the constant first means a missing "type" extra compares as false instead of
        // throwing.
        if (fromFinishVerificationProcessBtn && !"forgot".equals(getIntent().getStringExtra("type"))) {
            finish();
        }
        super.onResume();
    }

    /**
     * Picks the flow from the "type" extra and hands off to setupStage; any other value closes the
     * screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second instance created while one is started finishes itself, but finish() does not
        // return, so the rest of onCreate still runs.
        if(started)
            finish();

        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        setContentView(R.layout.activity_verification);
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary3));
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite2));
        Toolbar verificationToolbar = (Toolbar) findViewById(R.id.verification_toolbar);
        setSupportActionBar(verificationToolbar);
        String type =  getIntent().getStringExtra("type");

        // All optional sections start hidden; setupStage and the response handlers reveal them
        // stage by stage.
        findViewById(R.id.type_new_number).setVisibility(View.GONE);
        findViewById(R.id.type_new_password).setVisibility(View.GONE);
        findViewById(R.id.newPhoneRelativeLayout).setVisibility(View.GONE);
        findViewById(R.id.newPasswordBtn).setVisibility(View.GONE);

        String user_id = ServerRepository.getUserId(getApplicationContext());
        // Unlike onResume, this needs the "type" extra to be present, because calling equals on a
        // null value throws.
        if (type.equals("forgot")) {
            verificationToolbar.setTitle("Recover your account");
            findViewById(R.id.newPhoneRelativeLayout).setVisibility(View.VISIBLE);
            setupStage(user_id, "forgot");

        } else if (type.equals("verification")) {
            // Clears the static flag left over from an earlier run, so the verify button starts by
            // asking the server.
            verifired = false;
            verificationToolbar.setTitle("Verify your phone number");
            // Pre-fills the number field from the stored profile, but setupStage("verify") hides
            // that layout again right away.
            if(ServerRepository.hasProfile(getApplicationContext())) {
                findViewById(R.id.newPhoneRelativeLayout).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.newPhone_input)).setText(ServerRepository.getPhone(getApplicationContext()));
            }
            setupStage(user_id, "verify");
        }
        else
            finish();
    }

    /**
     * Sets up one flow. "forgot" waits for the user to enter a number before sending a code.
     * "verify" sends the code at once to the stored phone. Any other action does nothing.
     */
    public final void setupStage(String user_id, String action){
        EditText editTextNPhoneNum = (EditText) findViewById(R.id.newPhone_input);
        EditText editTextPhoneCode = (EditText) findViewById(R.id.typeItHere);

        if(action.equals("forgot")){
            findViewById(R.id.type_new_number).setVisibility(View.VISIBLE);
            findViewById(R.id.sendOtpBtn).setVisibility(View.VISIBLE);

            findViewById(R.id.codeRelativeLayout).setVisibility(View.GONE);
            findViewById(R.id.code_will_be_sent_to_phone).setVisibility(View.GONE);
            findViewById(R.id.verifyBtn).setVisibility(View.GONE);
            findViewById(R.id.changePhoneNumber).setVisibility(View.GONE);

            findViewById(R.id.sendOtpBtn).setOnClickListener(opton -> {

                // Numbers shorter than 11 characters are rejected; for example "0801234567" (10
                // characters) shows the message and sends nothing.
                if(editTextNPhoneNum.getText().length() < 11){
                    showMessage("Phone number incomplete");
                    return;
                }

                // Stage 1 asks the server to text a code; the number is appended as typed, without
                // URL encoding.
                String url1 = "https://backend.example/terminal/examples/verification.php?user_id="+user_id+"&type="+action+"&stage=1&phone_number="+editTextNPhoneNum.getText();
                sendCode(user_id, action, url1);
                // The view switches from the number entry to the code entry right after queuing
                // the request, without waiting for the reply.
                findViewById(R.id.code_will_be_sent_to_phone).setVisibility(View.VISIBLE);
                findViewById(R.id.type_new_number).setVisibility(View.GONE);
                editTextNPhoneNum.setVisibility(View.GONE);
                findViewById(R.id.codeRelativeLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.newPhoneRelativeLayout).setVisibility(View.GONE);
                findViewById(R.id.verifyBtn).setVisibility(View.VISIBLE);

                findViewById(R.id.sendOtpBtn).setVisibility(View.GONE);
                TextView changeNumberTextView = (TextView) findViewById(R.id.changePhoneNumber);
                changeNumberTextView.setVisibility(View.VISIBLE);
                // Restarts the recovery flow in a fresh instance so the number can be typed again.
                changeNumberTextView.setOnClickListener(changeOpt -> {
                    Intent startAgain = new Intent(VerificationActivity.this, VerificationActivity.class);
                    startAgain.putExtra("type", "forgot");
                    started = false; // the fresh screen is created before this one stops
                    finish(); startActivity(startAgain);
                });

                // Stage 2 sends the typed code; an empty field only shows a prompt.
                findViewById(R.id.verifyBtn).setOnClickListener(view -> {
                    if(editTextPhoneCode.getText().length() < 1)
                        showMessage("Please type the verification code");
                    else {
                        String code = editTextPhoneCode.getText().toString();
                        // Reads the number field again, so this uses the value typed before the
                        // field was hidden.
                        String url2 = "https://backend.example/terminal/examples/verification.php?user_id="+user_id+"&type="+action+"&stage=2&phone_number="+editTextNPhoneNum.getText()+"&code="+code;
                        sendVerificationRequest(user_id, action, url2);
                    }
                });
            });
        } else if (action.equals("verify")) {
            // In this flow the number is not editable here; changing it goes through
            // AccountActivity.
            findViewById(R.id.newPhoneRelativeLayout).setVisibility(View.GONE);


            // Uses the stored profile phone for both stages, captured once when the stage is set
            // up.
            String phone_n = ServerRepository.getPhone(getApplicationContext());
            String url1 = "https://backend.example/terminal/examples/verification.php?user_id="+user_id+"&type="+action+"&stage=1&phone_number="+phone_n;
            sendCode(user_id, action, url1);

            Button sendOtpBtn = (Button) findViewById(R.id.sendOtpBtn);
            sendOtpBtn.setText("Resend code");
            sendOtpBtn.setBackgroundColor(Color.TRANSPARENT);
            sendOtpBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            // This click sends no request: it hides the button, shows the message, and shows the
            // button again 30000 ms later.
            sendOtpBtn.setOnClickListener(sendOptClickListener ->{
                sendOtpBtn.setVisibility(View.GONE);
                showMessage("Retry again in 30 seconds");
                new Handler(Looper.getMainLooper()).postDelayed(() -> sendOtpBtn.setVisibility(View.VISIBLE), 30000);
            });

            // Hands off to AccountActivity, with the "fromVerif" flag, to edit the number.
            findViewById(R.id.changePhoneNumber).setOnClickListener(changeNumView -> {
                Intent changeNum = new Intent(VerificationActivity.this, AccountActivity.class);
                changeNum.putExtra("fromVerif", "true");
                finish(); startActivity(changeNum);
            });

            // Handles two kinds of tap. While verifired is false, it sends the code to the server.
            // Once the server's success handler sets verifired to true and calls performClick, the
            // same handler takes the success branch.
            findViewById(R.id.verifyBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText EditText = (EditText) findViewById(R.id.typeItHere);
                    // Reads the code on every tap, including the automatic tap, so the stage-2 URL
                    // is rebuilt even when it is not sent.
                    String code = EditText.getText().toString();
                    String url2 = "https://backend.example/terminal/thunda/verification.php?user_id="+user_id+"&type="+action+"&stage="+2+"&phone_number="+phone_n+"&code="+code;
                    if (!verifired) { sendVerificationRequest(user_id, action, url2); return; } // the server's answer taps again
                    boolean verified = verifired;
                    // verified always equals verifired here, so only the success branch can run
                    // after the early return above.
                    if(verified) {
                        showMessage("Verification successful");

                        // Opens "thunda.db" directly and deletes the type 'v' notification rows
                        // before moving on to WelcomeActivity.
                        SQLiteDatabase db2 = openOrCreateDatabase("thunda.db", Context.MODE_PRIVATE, null);
                        db2.execSQL("Delete from notifications where Notification_type = 'v'");
                        db2.close();

                        Intent goToWel = new Intent(VerificationActivity.this , WelcomeActivity.class);
                        finish(); startActivity(goToWel);
                    } else
                        showMessage("Verification failed. Please retry");
                }
            });

        }
    }

    /**
     * Sends the stage-2 code check. For "forgot", a success reveals the new-password step. For any
     * other action, a success sets verifired and taps the verify button again. The return value is
     * read before any reply arrives, so it reports verifired as it was when the method was called.
     */
    public final boolean sendVerificationRequest(String user_id, String action, String url) {

        RequestQueue queue;
        if(action.equals("forgot")) {
            showMessage("Please wait...");
            queue = Volley.newRequestQueue(this);
            JSONObject jsObjRequest= new JSONObject();
            // Method 0 is Volley's GET; the empty JSON body is not used for a GET.
            queue.add(new JsonObjectRequest(0, url, jsObjRequest,
                    response -> {

                        try {
                            JSONObject newRespons = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                            int err = newRespons.getInt("error");
                            String meg = newRespons.getString("message");
                            // An "error" of 0 means the code was accepted; any other value just
                            // shows the server's message and leaves the screen as it is.
                            if(err == 0) {

                                findViewById(R.id.code_will_be_sent_to_phone).setVisibility(View.GONE);
                                findViewById(R.id.type_new_password).setVisibility(View.VISIBLE);
                                findViewById(R.id.changePhoneNumber).setVisibility(View.GONE);

                                // The code field is reused as the password field, so it is cleared
                                // and given a new hint.
                                EditText em = (EditText) findViewById(R.id.typeItHere);
                                em.setText("");
                                em.setHint("Pls combine letters & numbers");

                                findViewById(R.id.newPasswordBtn).setVisibility(View.VISIBLE);
                                findViewById(R.id.verifyBtn).setVisibility(View.GONE);

                                // The same POST as submitNewPassword, built inline; on error it
                                // retries through submitNewPassword.
                                findViewById(R.id.newPasswordBtn).setOnClickListener(view ->{
                                    showMessage("Setting new password... Please wait");
                                    EditText newPassInpu = (EditText) findViewById(R.id.typeItHere);
                                    String passwordInp = newPassInpu.getText().toString();
                                    String user_id2 = ServerRepository.getUserId(getApplicationContext());

                                    RequestQueue queue2 = Volley.newRequestQueue(VerificationActivity.this);
                                    // Method 1 is Volley's POST, with the body {"password": <typed
                                    // text>}; the user id comes from the repository, not from the
                                    // phone step.
                                    JSONObject jsObjRequest2= new JSONObject(Collections.singletonMap("password", passwordInp));
                                    String contactListUrl2 = "https://backend.example/terminal/examples/update_app_password.php?user_id="+user_id2;

                                    queue2.add(new JsonObjectRequest(1, contactListUrl2, jsObjRequest2,
                                            response2 -> {

                                                try {
                                                    JSONObject newRespons2 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response2)));

                                                    int err2 = newRespons2.getInt("error");
                                                    String meg2 = newRespons2.getString("message");
                                                    if(err2 == 0) {
                                                        showMessage("Password changed successfully");
                                                        // Finishing here ends the recovery flow after the
                                                        // server reports success.
                                                        finish();
                                                    } else
                                                        showMessage(meg2);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }


                                            }, errorr2 -> {

                                        // The retry reads the password field again after 5000 ms
                                        // and sends the same POST, repeating on every failure.
                                        Handler handlerTimer = new Handler(Looper.getMainLooper());
                                        handlerTimer.postDelayed(this::submitNewPassword, 5000);

                                    }));
                                });

                            } else
                                showMessage(meg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }, error -> {

                // A failed code check is re-sent with the same URL after 5000 ms, and this repeats
                // for as long as errors continue.
                Handler handlerTimer = new Handler(Looper.getMainLooper());
                handlerTimer.postDelayed(() -> sendVerificationRequest(user_id, action, url), 5000);

            }));
        } else {
            queue = Volley.newRequestQueue(this);
            JSONObject jsObjRequest= new JSONObject();
            queue.add(new JsonObjectRequest(0, url, jsObjRequest,
                    response -> {

                        try {
                            JSONObject newRespons = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                            int err = newRespons.getInt("error");
                            String meg = newRespons.getString("message");
                            if (err == 0) {
                                // The flag must be set before performClick, or the click would
                                // send the request again instead of finishing.
                                verifired = true;
                                findViewById(R.id.verifyBtn).performClick();
                            } else
                                showMessage(meg);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }, error -> {

                // Unlike the recovery branch, this retry also shows a long toast each time it
                // fires.
                Handler handlerTimer = new Handler(Looper.getMainLooper());
                handlerTimer.postDelayed(() -> {
                    sendVerificationRequest(user_id, action, url);
                    Toast.makeText(VerificationActivity.this,"An error occurred, retrying...", Toast.LENGTH_LONG).show();
                }, 5000);

            }));
        }
        return verifired;
    }

    /**
     * Shows the same text twice, as a Snackbar on the root layout and as a short Toast.
     */
    public final void showMessage(String message) {
        Snackbar.make(findViewById(R.id.verificationMother), message,
                0).show();
        Toast.makeText(this,message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the stage-1 request that asks the server to text a code, and calls
     * ServerRepository.onCodeSent when the reply has "error" 0. Every path returns true right
     * away, whatever the server answers.
     */
    public final boolean sendCode(String user_id, String action, String url) {

        showMessage("Sending message...");

        RequestQueue queue = Volley.newRequestQueue(this);
        JSONObject jsObjRequest= new JSONObject();

        // The two branches differ only in error handling: "verify" shows the server's message on a
        // nonzero error, while "forgot" ignores it.
        if (action.equals("verify")){
            queue.add(new JsonObjectRequest(0, url, jsObjRequest,
                response -> {

                    try {
                        JSONObject newRespons = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                        int err = newRespons.getInt("error");
                        if(err == 0) {
                            ServerRepository.onCodeSent(this, user_id);
                        } else
                            showMessage(newRespons.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, error -> {

            // Network failures retry the whole sendCode call after 5000 ms, so "Sending
            // message..." appears again on each attempt.
            Handler handlerTimer = new Handler(Looper.getMainLooper());
            handlerTimer.postDelayed(() -> sendCode(user_id,action, url), 5000);

        }));
        } else if (action.equals("forgot")) {
            queue.add(new JsonObjectRequest(0, url , jsObjRequest,
                    response -> {

                try {
                    JSONObject newRespons = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                    int err = newRespons.getInt("error");
                    // A reply with a nonzero error is dropped without any message in the recovery
                    // flow.
                    if(err == 0)
                        ServerRepository.onCodeSent(this, user_id);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                    }, error -> {

                        Handler handlerTimer = new Handler(Looper.getMainLooper());
                        handlerTimer.postDelayed(() -> sendCode(user_id,action, url), 5000);

            }));
        } else
            return true;

        return true;
    }

    /**
     * Marks an instance as started, so onCreate of another instance finishes while this one is
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    /**
     * Clears the flag; the change-number handler clears it itself before starting the new
     * instance, because that instance is created before this one stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    /**
     * Posts the password from the shared input field to the update endpoint for the stored user
     * id. It finishes the screen on success, shows the server message on a nonzero error, and
     * calls itself again after a network error.
     */
    public final void  submitNewPassword () {
        showMessage("Setting new password... Please wait");
        EditText newPassInpu = (EditText) findViewById(R.id.typeItHere);
        String passwordInp = newPassInpu.getText().toString();
        String user_id = ServerRepository.getUserId(getApplicationContext());

        RequestQueue queue = Volley.newRequestQueue(VerificationActivity.this);
        // Builds the same one-field JSON body as the inline handler, {"password": <text>}, sent as
        // a POST.
        JSONObject jsObjRequest= new JSONObject(Collections.singletonMap("password", passwordInp));
        String contactListUrl = "https://backend.example/terminal/examples/update_app_password.php?user_id="+ user_id;

        queue.add(new JsonObjectRequest(1, contactListUrl, jsObjRequest,
                response -> {

                    try {
                        JSONObject newRespons2 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                        int err2 = newRespons2.getInt("error");
                        String meg2 = newRespons2.getString("message");
                        if(err2 == 0) {
                            showMessage("Password changed successfully");
                            finish();
                        } else
                            showMessage(meg2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }, errorr2 -> {

            Handler handlerTimer = new Handler(Looper.getMainLooper());
            // Each failure schedules another full attempt 5000 ms later, which reads the field
            // again and shows the waiting message again.
            handlerTimer.postDelayed(this::submitNewPassword, 5000);

        }));
    }
}
