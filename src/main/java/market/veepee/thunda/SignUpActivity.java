/*
 * Runs the sign-up screen. onCreate may prompt for storage and location access, wires the
 * password-visibility toggle and the links to login, and attaches a handler to the sign-up button.
 * That handler checks connectivity and the required fields, then sends a Volley POST. A reply with
 * error code 0 or 504 wipes the local user tables and stores the returned user in profile. It also
 * fetches card and driver data through ServerRepository and downloads the profile picture to a
 * fixed file in public Pictures. Code 0 continues to verification, while code 504 first asks
 * whether to sign up as a driver.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.Volley;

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

public class SignUpActivity extends AppCompatActivity {

    /**
     * Shows a long snackbar on signUpView. Only code "12" adds a yellow Login action, which
     * finishes this screen and opens LoginActivity. Any other code, such as the local "999" used
     * for connection failures, gives a plain message.
     */
    public final void showSnackbar (String message, String code) {
        Snackbar snackbar;
        if (code.equals("12")) {
            snackbar = Snackbar.make(findViewById(R.id.signUpView), message, Snackbar.LENGTH_LONG);
            snackbar.setAction("Login", v -> {
                Intent newIntent = new Intent(this, LoginActivity.class);
                finish();
                startActivity(newIntent);
            });
            snackbar.setActionTextColor(Color.YELLOW);
        } else {
            snackbar = Snackbar.make(findViewById(R.id.signUpView), message, Snackbar.LENGTH_LONG);
        }
        snackbar.show();
    }

    /**
     * Skips any URL containing "default_avatar". Otherwise it creates the hidden folder if needed
     * and queues a DownloadManager request to VeePee Market/.vital/lord.jpg under public Pictures.
     * The request is allowed over Wi-Fi or mobile data but not while roaming. enqueue returns
     * right away and the file appears later. Uri parsing or an unsupported scheme can throw, which
     * is why the caller wraps this call in a try block.
     */
    public void downloadProfilePicture (String imageUrl) {
        if (!imageUrl.contains("default_avatar")) {
            File vitalFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital");
            if (!vitalFolder.exists()) {
                vitalFolder.mkdirs();
            }
            DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(imageUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle("Syncing Thunda account...")
                    .setDescription("Please wait")
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "VeePee Market/.vital/lord.jpg");
            downloadmanager.enqueue(request);
            // Reads the public Pictures directory again and discards the result.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_signup);
        // The location prompt sits inside this branch, so it appears only when storage access is
        // also denied, and both dialogs can be on screen together.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Storage access")
                    .setMessage("This app stores and retrieves your profile image from your device once in a while in order to function properly. Please allow access to storage.")
                    .setPositiveButton("Allow", (dialog, which) -> {
                        Toast.makeText(this, "Please click \"Allow\" access to storage", Toast.LENGTH_LONG).show();
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // requestPermissions exists only from API 23; on older versions,
                        // permissions are granted at install and nothing is requested.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(permissions, 1);
                        }
                    })
                    .setNegativeButton("Deny", (dialog, which) -> dialog.dismiss())
                    .setIcon(getDrawable(R.drawable.ic_warning_black_24dp))
                    .create();
            alertDialog.show();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                // Requests fine location with request code 3568 only if the user taps "Turn On".
                new AlertDialog.Builder(this)
                        .setTitle("Permission Request")
                        .setMessage("We use your location to easily provide you with passengers and drivers")
                        .setPositiveButton("Turn On", (dialog, which) -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}
                                , 3568))
                        .show();
            }
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorVPM));
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorVPM));
        Toolbar toolbar = findViewById(R.id.sign_up_toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        EditText firstName = findViewById(R.id.name_input);
        EditText phoneNumber = findViewById(R.id.phone_input);
        EditText email = findViewById(R.id.email_input);
        EditText password = findViewById(R.id.pass);
        final ImageView eye = findViewById(R.id.iconEye);
        // Saves the password field's original input type so the eye icon can restore it. Revealing
        // the text borrows the name field's input type.
        final int Default = password.getInputType();
        // A one-element array holds the toggle state because a lambda can only capture effectively
        // final locals, yet this flag must change on every tap.
        final boolean[] open = {false};
        final Button signUpButton = findViewById(R.id.sign_up_button);
        eye.setOnClickListener(v -> {
            if (!open[0]) {
                password.setInputType(firstName.getInputType());
                open[0] = true;
            } else {
                password.setInputType(Default);
                open[0] = false;
            }
        });
        final Button LoginButton = findViewById(R.id.toLogin);
        LoginButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            finish();
            startActivity(intent);
        });
        signUpButton.setOnClickListener(v -> {
            // Name, phone and password must be non-empty, but email may be blank. If any check
            // fails, the else branch reports either the missing connection or the empty fields.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext()) && !firstName.getText().toString().equals("") && !phoneNumber.getText().toString().equals("") && !password.getText().toString().equals("")) {
                SpinKitView progressBar = findViewById(R.id.progressBarSignUp);
                // The spinner replaces the button until a reply or error arrives, which blocks
                // repeat submissions. Each failure path below restores the button.
                progressBar.setVisibility(View.VISIBLE);
                signUpButton.setVisibility(View.GONE);
                String firstName1 = firstName.getText().toString();
                String phoneNumber1 = phoneNumber.getText().toString();
                String email1 = email.getText().toString();
                String password1 = password.getText().toString();
                String userId = ServerRepository.getUserId(getApplicationContext());
                // Name, phone and email are percent-encoded with Uri.encode into the query string,
                // while the password goes only in the JSON body.
                String userSignUpURL = "https://app-site.example/terminal/thunda/sign_up_user.php?user_id=" + userId + "&name=" + Uri.encode(firstName1) +
                        "&phone_number=" + Uri.encode(phoneNumber1) + "&email=" + Uri.encode(email1);
                RequestQueue queue = Volley.newRequestQueue(this.getApplicationContext());
                JSONObject jsonObject = new JSONObject(Collections.singletonMap("password", password1));
                // Method 1 is Volley's POST, so the JSON object built above is sent as the request
                // body.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, userSignUpURL, jsonObject, response -> {
                    try {
                        // The reply is turned into text and passed through unescapeJava, so
                        // backslash escapes such as \" or \n become real characters before it is
                        // parsed again.
                        JSONObject server_response = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                        JSONObject json_response1;
                        String code = server_response.getString("error");
                        // Codes "0" and "504" share the profile setup below and differ only at its
                        // end. Any other code just restores the button, and the server's message
                        // is then shown.
                        switch (code) {
                            case "0":
                            case "504":
                                ServerRepository.fetchCardInfo(getApplicationContext(), userId);
                                // Each getString throws JSONException if its key is missing, which
                                // lands in the catch block below and restores the button.
                                json_response1 = server_response.getJSONObject("user");
                                String username = json_response1.getString("first_name") + " " + json_response1.getString("last_name");
                                String phone = json_response1.getString("phone_number");
                                String email_ = json_response1.getString("email");
                                String isDriver = json_response1.getString("is_a_driver");
                                String image = json_response1.getString("image");
                                String managerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/lord.jpg";
                                String address = json_response1.getString("address");
                                String lga = json_response1.getString("lga");
                                String region = json_response1.getString("region");
                                String state = json_response1.getString("state");
                                String country = json_response1.getString("country");
                                String description = json_response1.getString("address_description");
                                String isBlocked = json_response1.getString("is_blocked");
                                String accbal = json_response1.getString("acc_bal");
                                String userVerification = json_response1.getString("is_verified");
                                Intent intent;
                                // A verification value of "no" or "0" routes to
                                // VerificationActivity, and anything else to WelcomeActivity. This
                                // intent is used only when a 504 reply's driver dialog is answered
                                // No.
                                if (userVerification.equals("no") || userVerification.equals("0")) {
                                    intent = new Intent(this, VerificationActivity.class);
                                    intent.putExtra("type", "verification");
                                } else {
                                    intent = new Intent(this, WelcomeActivity.class);
                                }
                                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SignUpActivity.this, null);
                                SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
                                // Every user table is emptied before the insert, so afterwards
                                // profile holds just the row for this user.
                                sqLiteDatabase.execSQL("Delete from profile");
                                sqLiteDatabase.execSQL("Delete from history");
                                sqLiteDatabase.execSQL("Delete from journey");
                                sqLiteDatabase.execSQL("Delete from notifications");
                                sqLiteDatabase.execSQL("Delete from driver");
                                ContentValues values = new ContentValues();
                                values.put("User_id", userId);
                                values.put("Username", username);
                                values.put("Phone", phone);
                                values.put("Email", email_);
                                values.put("Driver", isDriver);
                                values.put("Sent_cookie_notif", 1);
                                values.put("Profile_pic", image);
                                values.put("Address", address);
                                values.put("Lga", lga);
                                values.put("Region", region);
                                values.put("State", state);
                                values.put("Country", country);
                                values.put("Description", description);
                                values.put("Blocked", isBlocked);
                                values.put("Account_balance",accbal);
                                values.put("Verified", userVerification);
                                sqLiteDatabase.insert("profile", null, values);
                                File profilePic = new File(managerPath);
                                // The driver flag counts as set for either "1" or "yes", and only
                                // then are driver details fetched.
                                if (isDriver.equals("1") || isDriver.equals("yes")) {
                                    ServerRepository.fetchDriver(this, userId);
                                }
                                // Removes the old picture at the fixed path so the download below
                                // can write the new one there.
                                if (profilePic.exists()) {
                                    profilePic.delete();
                                }
                                // Any exception from queuing the download is only logged, so
                                // sign-up goes on without a picture.
                                try {
                                    downloadProfilePicture(image);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A new account (code 0) always goes to verification with type
                                // "verification", whatever is_verified says.
                                if (code.equals("0")) {
                                    Toast.makeText(getApplicationContext(), "Account created successfully", Toast.LENGTH_LONG).show();
                                    Intent verificationIntent = new Intent(this, VerificationActivity.class);
                                    verificationIntent.putExtra("type", "verification");
                                    finish();
                                    startActivity(verificationIntent);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Login successful", Toast.LENGTH_LONG).show();
                                    // The dialog cannot be cancelled, so the user has to pick Yes
                                    // or No to leave this screen.
                                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                                            .setTitle("Sign up as a driver?")
                                            .setMessage("If you register as a driver, you will be able to make money as a Thunda driver for dropping passengers and products.")
                                            .setPositiveButton("Yes", (dialog, which) -> {
                                                DatabaseHelper currentDatabaseHelper = DatabaseHelper.getInstance(SignUpActivity.this, null);
                                                final SQLiteDatabase currentSqLiteDatabase = currentDatabaseHelper.getWritableDatabase();
                                                // Yes marks every profile row as a driver and sets
                                                // the AppPreferences flag, then opens
                                                // AccountActivity with driver "true" and this
                                                // class's simple name as the calling activity.
                                                currentSqLiteDatabase.execSQL("UPDATE profile SET Driver = 'yes'");
                                                String driver = "true";
                                                AppPreferences preferences = new AppPreferences(this);
                                                preferences.setDriver(true);
                                                Intent intent1 = new Intent(SignUpActivity.this, AccountActivity.class);
                                                intent1.putExtra("driver", driver);
                                                intent1.putExtra("activity", SignUpActivity.class.getSimpleName());
                                                finish();
                                                currentSqLiteDatabase.close();
                                                startActivity(intent1);
                                            })
                                            .setNegativeButton("No", (dialog, which) -> {
                                                dialog.dismiss();
                                                // No fetches notifications for the user and
                                                // continues to the verification or welcome screen
                                                // chosen above.
                                                ServerRepository.fetchNotifications(this.getApplicationContext(), userId);
                                                finish();
                                                startActivity(intent);
                                            })
                                            .setCancelable(false)
                                            .setIcon(getDrawable(R.drawable.ic_local_shipping_black_24dp))
                                            .create();
                                    alertDialog.show();
                                }
                                break;
                            default:
                                progressBar.setVisibility(View.GONE);
                                signUpButton.setVisibility(View.VISIBLE);
                                break;
                        }
                        // Runs after the switch for every code, including after finish() on
                        // success. A missing "message" key throws into the catch block.
                        showSnackbar(server_response.getString("message"), code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        signUpButton.setVisibility(View.VISIBLE);
                        // "999" is not "12", so this shows a plain snackbar without the Login
                        // action.
                        showSnackbar("Error in connection. Try again!", "999");
                    }
                }, error -> {
                    // The Volley error listener covers failures such as a missing connection or an
                    // HTTP error, and restores the button the same way.
                    progressBar.setVisibility(View.GONE);
                    signUpButton.setVisibility(View.VISIBLE);
                    showSnackbar("Error in connection. Try again!", "999");
                });
                queue.add(jsonObjectRequest);
            } else {
                Snackbar snackbar;
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    snackbar = Snackbar.make(findViewById(R.id.signUpView), "No internet connection", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Turn on", view -> {
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        // Opens the system data-usage settings through an explicit component, as a
                        // new task with FLAG_ACTIVITY_CLEAR_TOP.
                        i.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Toast.makeText(this, "Please switch on your \"Mobile Data\"", Toast.LENGTH_LONG).show();
                        startActivity(i);
                    });
                    snackbar.setActionTextColor(Color.YELLOW);
                } else {
                    snackbar = Snackbar.make(findViewById(R.id.signUpView), "Please fill up all input areas", Snackbar.LENGTH_LONG);
                }
                snackbar.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflates sign_up_menu, and returning true shows it.
        getMenuInflater().inflate(R.menu.sign_up_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // sign_login swaps this screen for login. sign_assistance uses the same CALL_PHONE check
        // as the settings help dialog: it only requests the permission when it is missing,
        // otherwise it dials directly.
        if (id == R.id.sign_login) {
            Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);
            finish();
            startActivity(intent);
        } else if (id == R.id.sign_assistance) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SignUpActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
            } else {
                Intent callIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + "+15555550100"));
                startActivity(callIntent);
            }
        }
        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
