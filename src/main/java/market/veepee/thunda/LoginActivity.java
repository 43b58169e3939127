/*
 * Lets a user sign in with a phone number and password, then sets up the local data for that
 * account. onCreate wires the buttons, and the login button posts the credentials through Volley.
 * The response handler either restores the form with a snackbar or rebuilds the local SQLite
 * profile and moves on. On success, five tables are emptied, one profile row is inserted, and
 * downloadAvatar queues the avatar for the path whose old file was just removed. Non-drivers see a
 * dialog offering driver sign-up before leaving; drivers go straight on. showSnackbar reports the
 * server's messages and connection failures.
 */
package market.veepee.thunda;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.Volley;
import androidx.appcompat.app.AppCompatActivity;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import common.util.net.connectivity.NetworkUtils;

import app.journey.ServerRepository;
import app.journey.DatabaseHelper;
import app.journey.AppPreferences;

import java.io.File;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.text.StringEscapeUtils;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

public class LoginActivity extends AppCompatActivity {

    /**
     * Shows msg in a long snackbar anchored to the login area. errorNo must be non-null because
     * equals is called on it. Only code "6" adds a yellow "Sign up" action, which closes this
     * screen and opens SignUpActivity. The "999" used for connection failures, and every other
     * code, gets a plain snackbar.
     */
    public final void showSnackbar(String msg, String errorNo) {
        final Snackbar snackbar;
        if (errorNo.equals("6")) {
            snackbar = Snackbar.make(findViewById(R.id.loginArea), msg, Snackbar.LENGTH_LONG);
            snackbar.setAction("Sign up", view -> {
                Intent signUp = new Intent(getApplicationContext(), SignUpActivity.class);
                finish();
                startActivity(signUp);
            });
            snackbar.setActionTextColor(Color.YELLOW);
        } else {
            snackbar = Snackbar.make(findViewById(R.id.loginArea), msg, Snackbar.LENGTH_LONG);
        }
        snackbar.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_login);
        //request permissions first
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // The storage prompt appears only while WRITE_EXTERNAL_STORAGE is denied. It does not
            // block, so the rest of onCreate runs at once. Storage matters later because
            // downloadAvatar writes under the public Pictures directory.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Storage access")
                    .setMessage("This app stores and retrieves your profile image from your device once in a while in order to function properly. Please allow access to storage.")
                    .setPositiveButton("Allow", (dialog, which) -> {
                        Toast.makeText(this, "Please click \"Allow\" access to storage", Toast.LENGTH_LONG).show();
                        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // The Activity has requestPermissions only from API 23, hence the guard.
                        // The result comes back with request code 1, and choosing Deny just closes
                        // the dialog without asking.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            requestPermissions(PERMISSIONS, 1);
                    })
                    .setNegativeButton("Deny", (dialog, which) -> dialog.dismiss())
                    .setIcon(getDrawable(R.drawable.ic_warning_black_24dp))
                    .create();
            alertDialog.show();
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorVPM));
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorVPM));
        //set custom toolbar
        Toolbar toolbar = findViewById(R.id.login_toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails fast if the toolbar did not become the action bar; the up arrow is
        // turned off.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        //Input models
        EditText username_input = findViewById(R.id.username_input);
        EditText password_input = findViewById(R.id.pass);
        //buttons
        Button loginBtn = findViewById(R.id.loginBtn);
        //forgot password
        TextView forgotBtn = findViewById(R.id.forgotBtn);
        forgotBtn.setOnClickListener(v -> {
            // Reuses VerificationActivity for password recovery, selected by the type extra
            // "forgot". This screen stays on the back stack, unlike the sign-up paths, which call
            // finish first.
            Intent forgot_activity = new Intent(LoginActivity.this, VerificationActivity.class);
            forgot_activity.putExtra("type", "forgot");
            startActivity(forgot_activity);
        });
        //to sign up
        Button toSignUp = findViewById(R.id.toSignUp);
        toSignUp.setOnClickListener(v -> {
            Intent signUp = new Intent(LoginActivity.this, SignUpActivity.class);
            finish();
            startActivity(signUp);
        });
        //doLogin
        loginBtn.setOnClickListener(v -> {
            // A network must be available and both fields need at least 7 characters (length > 6).
            // For example, a 6-digit phone number fails and falls to the else branch, which names
            // the cause. While the request runs, the spinner replaces the button so it cannot be
            // pressed twice.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext()) && username_input.length() > 6 && password_input.length() > 6) {
                SpinKitView progressBar = findViewById(R.id.progressBarLogin);
                progressBar.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.GONE);
                String username = username_input.getText().toString();
                String password = password_input.getText().toString();
                // The phone number is percent-encoded with Uri.encode before it goes into the
                // query string, next to the locally stored user id.
                String userId = ServerRepository.getUserId(getApplicationContext());
                String url = "https://backend.example/terminal/thunda/loginUser.php?user_id=" + userId + "&phone_number=" + Uri.encode(username);
                RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
                // Method 1 is Volley's POST, so the password travels in the JSON body rather than
                // the URL. A fresh request queue is created for each tap.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, url, new JSONObject(Collections.singletonMap("password", password)), response -> {
                    try {
                        // The response is turned back into text, its Java escape sequences are
                        // unescaped, and the result is parsed again before "error" is read as a
                        // string.
                        JSONObject jsonObject = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                        String errorNo = jsonObject.getString("error");

                        // Error "0" means success; any other code restores the form. In both cases
                        // the server's "message" is then shown through showSnackbar below.
                        if (errorNo.equals("0")) {
                            // Every field is read before the database is touched, so a missing key
                            // throws JSONException into the catch below while the old local data
                            // is still intact. acc_bal comes from the top-level object, all the
                            // rest from "user".
                            JSONObject userObj = jsonObject.getJSONObject("user");
                            //general
                            String username1 = userObj.getString("first_name") + " " + userObj.getString("last_name");
                            String phone = userObj.getString("phone_number");
                            String email = userObj.getString("email");
                            String driver = userObj.getString("is_a_driver");
                            String profileImgUrl = userObj.getString("image");
                            // This is the same file downloadAvatar targets, so the old picture can
                            // be removed before the new one is queued.
                            String thumbnail_image_uri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/" + "lord.jpg";
                            String address = userObj.getString("address");
                            String lga = userObj.getString("lga");
                            String region = userObj.getString("region");
                            String state = userObj.getString("state");
                            String country = userObj.getString("country");
                            String address_description = userObj.getString("address_description");
                            String is_blocked = userObj.getString("is_blocked");
                            String accountBal = jsonObject.getString("acc_bal");
                            String isVerified = userObj.getString("is_verified");
                            Intent main_activity;
                            // Unverified accounts ("no" or "0") go to VerificationActivity in
                            // "verification" mode; any other value counts as verified. The chosen
                            // intent is started only later, after the driver check.
                            if (isVerified.equals("no") || isVerified.equals("0")) {
                                //go to verify account
                                main_activity = new Intent(LoginActivity.this, VerificationActivity.class);
                                main_activity.putExtra("type", "verification");
                            } else {
                                main_activity = new Intent(LoginActivity.this, WelcomeActivity.class);
                            }
                            //update database
                            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(LoginActivity.this, null);
                            SQLiteDatabase db = databaseHelper.getWritableDatabase();
                            //Fresh start
                            db.execSQL("Delete from profile");
                            db.execSQL("Delete from history");
                            db.execSQL("Delete from journey");
                            db.execSQL("Delete from notifications");
                            db.execSQL("Delete from driver");
                            ContentValues cv = new ContentValues();
                            // User_id stores the locally held id that was sent in the request, not
                            // a value from the response.
                            cv.put("User_id", userId);
                            cv.put("Username", username1);
                            cv.put("Phone", phone);
                            cv.put("Email", email);
                            cv.put("Driver", driver);
                            cv.put("Sent_cookie_notif", 1);
                            cv.put("Profile_pic", profileImgUrl);
                            cv.put("Address", address);
                            cv.put("Lga", lga);
                            cv.put("Region", region);
                            cv.put("State", state);
                            cv.put("Country", country);
                            cv.put("Description", address_description);
                            cv.put("Blocked", is_blocked);
                            cv.put("Account_balance", accountBal);
                            cv.put("Verified", isVerified);
                            db.insert("profile", null, cv);
                            //check if pic exists before
                            File pic = new File(thumbnail_image_uri);
                            // Deleting the old file first keeps the download from meeting an
                            // existing file at the same destination.
                            if (pic.exists()) {
                                pic.delete();
                            }
                            // A failure while queuing the avatar download is only logged; login
                            // still completes.
                            try {
                                //download pic
                                downloadAvatar(profileImgUrl);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                            //Redirect
                            Toast.makeText(getApplicationContext(), "Login successful", Toast.LENGTH_LONG).show();
                            ServerRepository.fetchCardInfo(getApplicationContext(), userId);
                            // Here too, "no" or "0" marks a non-driver. The dialog cannot be
                            // cancelled, so the user must pick Yes or No to leave this screen.
                            if (driver.equals("no") || driver.equals("0")) {
                                //already not-driver but asking if want to be
                                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this)
                                        .setTitle("Sign up as a driver?")
                                        .setMessage("If you register as a driver, you will be able to make money as a Thunda driver for dropping passengers and products.")
                                        .setPositiveButton("Yes", (dialog, which) -> {
                                            SQLiteDatabase db1 = DatabaseHelper.getInstance(LoginActivity.this, null).getWritableDatabase();
                                            String driver_ = "yes";
                                            // Yes marks the local profile as a driver and stores
                                            // the same flag in AppPreferences. It then opens
                                            // AccountActivity with extras saying the driver path
                                            // was chosen and which screen launched it. The
                                            // verification or welcome intent is not started on
                                            // this path.
                                            db1.execSQL("UPDATE profile SET Driver = '" + driver_ + "'");
                                            new AppPreferences(LoginActivity.this).setDriver(true);
                                            Intent accountActivity = new Intent(LoginActivity.this, AccountActivity.class);
                                            accountActivity.putExtra("driver", "true");
                                            accountActivity.putExtra("activity", LoginActivity.class.getSimpleName());
                                            finish();
                                            db1.close();
                                            startActivity(accountActivity);
                                        })
                                        .setNegativeButton("No", (dialog, which) -> {
                                            dialog.dismiss();
                                            // No skips the driver flow: notifications are fetched
                                            // and the verification or welcome screen chosen above
                                            // opens.
                                            ServerRepository.fetchNotifications(getApplicationContext(), userId);
                                            finish();
                                            startActivity(main_activity);
                                        })
                                        .setCancelable(false)
                                        .setIcon(getDrawable(R.drawable.ic_local_shipping_black_24dp))
                                        .create();
                                alertDialog.show();
                            } else {
                                // Existing drivers also load their driver data before moving on.
                                ServerRepository.fetchDriver(LoginActivity.this, userId);
                                ServerRepository.fetchNotifications(getApplicationContext(), userId);
                                finish();
                                startActivity(main_activity);
                            }
                        } else {
                            SpinKitView progressBar1 = findViewById(R.id.progressBarLogin);
                            progressBar1.setVisibility(View.GONE);
                            loginBtn.setVisibility(View.VISIBLE);
                        }
                        // Runs for success and failure alike, so server code "6" is the one case
                        // that offers the Sign up action.
                        String msg = jsonObject.getString("message");
                        showSnackbar(msg, errorNo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A response that cannot be parsed is reported like a network failure,
                        // with code "999", and the form is restored.
                        progressBar.setVisibility(View.GONE);
                        loginBtn.setVisibility(View.VISIBLE);
                        showSnackbar("Error in connection. Please try again!", "999");
                    }
                }, error -> {
                    // This is Volley's error callback: timeouts, HTTP errors and missing responses
                    // all end here with the same message and the form restored.
                    SpinKitView progressBar1 = findViewById(R.id.progressBarLogin);
                    progressBar1.setVisibility(View.GONE);
                    loginBtn.setVisibility(View.VISIBLE);
                    String error_msg = "Error in connection. Please try again!";
                    showSnackbar(error_msg, "999");
                });
                requestQueue.add(jsonObjectRequest);
            } else {
                Snackbar snackbar;
                // Network is checked first, so with no connection the length problem is not
                // mentioned even if both fields are short. The "Turn on" action opens the system
                // data usage settings by explicit component and asks the user to enable mobile
                // data.
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    snackbar = Snackbar.make(findViewById(R.id.loginArea), "No internet connection", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Turn on", view -> {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Toast.makeText(LoginActivity.this, "Please switch on your \"Mobile Data\"", Toast.LENGTH_LONG).show();
                        startActivity(intent);
                    });
                    snackbar.setActionTextColor(Color.YELLOW);
                } else {
                    String msg = "Phone number or Password too short";
                    snackbar = Snackbar.make(findViewById(R.id.loginArea), msg, Snackbar.LENGTH_LONG);
                }

                snackbar.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than sign_up and phone_login falls to the call branch.
        int id = item.getItemId();
        getIntent();
        if (id == R.id.sign_up) {
            Intent signUp = new Intent(LoginActivity.this, SignUpActivity.class);
            finish();
            startActivity(signUp);
        } else if (id == R.id.phone_login) {
            startActivity(new Intent(LoginActivity.this, PhoneLoginActivity.class));
        } else {
            //call
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Without CALL_PHONE, the first tap only requests it (code 1); the call is placed
                // on a later tap once it is granted.
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            } else {
                Intent call = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:+15555550100"));
                startActivity(call);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void downloadAvatar(String profileImgUrl) {
        // Avatar URLs containing "default_avatar" are skipped, so no local file is created for
        // them.
        if (!profileImgUrl.contains("default_avatar")) {
            //download profile pic
            String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital";
            File fileVital = new File(directory);
            // mkdirs creates the hidden folder and any missing parents before DownloadManager
            // writes into it.
            if (!fileVital.exists()) {
                fileVital.mkdirs();
            }

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri Download_Uri = Uri.parse(profileImgUrl);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            // The download may use Wi-Fi or mobile data but not roaming. It lands at the same
            // relative path that onCreate builds as the thumbnail location.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle("Syncing Thunda account...");
            request.setDescription("Please wait");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "VeePee Market/.vital/lord.jpg");
            downloadManager.enqueue(request);
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
    }
}
