/*
 * Shows and edits the signed-in user's profile, filling form fields from the local SQLite
 * "profile" table and then refreshing that table from the backend. onCreate calls populateProfile
 * with fromFetch false, which shows the stored values, wires the state and country spinners and
 * the save button, and then calls fetchUser. fetchUser writes the server's copy into the table and
 * calls populateProfile again with fromFetch true, which instead calls loadStatesAndCountries to
 * fill the spinners with full lists. The profile picture is a single lord.jpg in a hidden .vital
 * folder under the public Pictures directory, and the photo chooser, onActivityResult,
 * downloadAvatar and the save handler all read or write that one path. The static selectedState
 * and selectedCountry fields carry spinner choices into the update request, and the user, driver
 * and location fetches resend themselves after a delay whenever Volley reports an error.
 */
package market.veepee.thunda;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.Volley;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import common.util.net.connectivity.NetworkUtils;

import app.journey.ServerRepository;
import app.journey.DatabaseHelper;
import app.journey.AppPreferences;
import app.journey.CountrySpinnerListener;
import app.journey.StateSpinnerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.text.StringEscapeUtils;
import androidx.core.content.ContextCompat;

public class AccountActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Written by every state spinner listener and read by the save handler when it builds the
     * update URL; it stays empty until a state spinner reports a selection.
     */
    public static String selectedState = "";
    /**
     * Stored state and country from the local profile row, recorded on the first populateProfile
     * pass; loadStatesAndCountries puts profileState at the top of the state list only while
     * selectedCountry equals profileCountry.
     */
    public static String profileState;
    public static String profileCountry;
    /**
     * Country sent both to the states-and-countries endpoint and to the update endpoint;
     * populateProfile seeds it from the stored row, the country spinner listeners overwrite it,
     * and loadStatesAndCountries falls back to "Nigeria" when it is null or empty.
     */
    public static String selectedCountry = "";
    /**
     * One-shot toggle used by the first-pass country listener to skip the selection that setting
     * its adapter fires; onCreate resets it to false.
     */
    public boolean countryListenerReady;
    /**
     * Checked by onClick; an empty value there brings up the empty-image dialog.
     */
    public String selectedImagePath = "";

    /**
     * Static helper that takes the activity it acts on and shows a three-item dialog. The camera
     * item launches a capture with request code 1 that writes straight to lord.jpg, and the
     * gallery item launches a picker with request code 2. When a needed permission is denied, the
     * tap only shows a toast and asks for the permission, so the user has to open the dialog again
     * after granting it.
     */
    public static void showPhotoChooser(final AccountActivity accountActivity) {
        // The click handler compares the tapped label against these same literal strings, so
        // renaming an entry here means changing the matching equals test below as well.
        final CharSequence[] options = {"Take a photo now", "Choose from gallery", "Cancel"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(accountActivity);
        builder.setTitle("Set a profile picture");
        builder.setItems(options, (dialogInterface, item) -> {
            if (options[item].equals("Take a photo now")) {
                // When camera access is denied, no capture starts on this tap; storage access is
                // checked and requested only inside this branch, so a user who already allowed the
                // camera is never asked for storage here.
                if (ContextCompat.checkSelfPermission(accountActivity.getApplicationContext(),
                        android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(accountActivity.getApplicationContext(), "Please click \"Allow\" access to camera", Toast.LENGTH_LONG).show();
                    String[] requestPerms = {Manifest.permission.CAMERA};
                    // requestPermissions exists only from API 23; on older versions permissions
                    // are granted at install time, so there is nothing to ask for.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        accountActivity.requestPermissions(requestPerms, 1);
                    }
                    if (ContextCompat.checkSelfPermission(accountActivity.getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(accountActivity.getApplicationContext(), "Please click \"Allow\" access to storage", Toast.LENGTH_LONG).show();
                        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            accountActivity.requestPermissions(perms, 1);
                        }
                    }
                } else {
                    // Passing EXTRA_OUTPUT makes the camera app write the full picture into
                    // lord.jpg instead of returning a thumbnail, and the code-1 branch of
                    // onActivityResult reads it back from that folder.
                    Intent takePicture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    takePicture.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    File imagesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/VeePee Market/.vital/lord.jpg");
                    StrictMode.VmPolicy.Builder Builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(Builder.build());
                    Uri uri = Uri.fromFile(imagesFolder);

                    takePicture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    accountActivity.startActivityForResult(takePicture, 1);

                }
            } else if (options[item].equals("Choose from gallery")) {
                // The gallery path needs storage access because the chosen image is later copied
                // into the Pictures folder; without it the tap only asks for the permission.
                if (ContextCompat.checkSelfPermission(accountActivity.getApplicationContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(accountActivity.getApplicationContext(), "Please click \"Allow\" access to storage and try again", Toast.LENGTH_LONG).show();
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        accountActivity.requestPermissions(perms, 1);
                    }
                } else {
                    // For request code 2, onActivityResult uses only the data Uri returned by the
                    // picker; the EXTRA_OUTPUT, outputFormat and return-data extras are not read
                    // back anywhere in this class.
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/VeePee Market/.vital/lord.jpg");
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
                    intent.putExtra("return-data", true);
                    StrictMode.VmPolicy.Builder Builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(Builder.build());
                    // createChooser lets the user choose which picker app handles the request, and
                    // request code 2 routes the result to the gallery branch of onActivityResult.
                    accountActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2);
                }
            } else if (options[item].equals("Cancel")) {
                dialogInterface.dismiss();
            }
        });
        builder.show();

    }

    @Override
    public void onActivityResult(int preReqCode, int resCode, Intent intent) {
        super.onActivityResult(preReqCode, resCode, intent);
        if (resCode == RESULT_OK) {

            if (preReqCode == 1) {
                // The .vital folder must already exist: listFiles returns null for a missing
                // folder, and requireNonNull then throws outside the try below.
                File imageFolder = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/");
                // Starts as the folder itself, so if no lord.jpg is found decodeFile gets a
                // directory and returns null; the getWidth call then throws, the outer catch
                // swallows it, and the avatar stays as it was.
                File imageFile = imageFolder;
                for (File file : Objects.requireNonNull(imageFolder.listFiles())) {
                    if (file.getName().equals("lord.jpg")) {
                        imageFile = file;
                        break;
                    }
                }


                try {
                    //COMPRESS IMAGE
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    Bitmap originalImage = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);
                    // The ratio is width over height as a float, so the integer division of the
                    // two sides does not truncate it to 0 or 1.
                    float aspectRatio = originalImage.getWidth() / (float) originalImage.getHeight();
                    int width = 400;
                    int height = 400;
                    // Fits the picture inside a 400-pixel box while keeping its shape: 1200x800
                    // gives a ratio of 1.5 and becomes 400x266, 800x1200 gives 0.667 and becomes
                    // 266x400, and a square falls into the else branch and becomes 400x400.
                    if (aspectRatio > 1) {
                        width = 400;
                        height = (int) (width / aspectRatio);
                    } else {
                        height = 400;
                        width = (int) (height * aspectRatio);
                    }
                    // The final true turns on bilinear filtering, which smooths the result when
                    // the picture is scaled down.
                    Bitmap resizedImage = Bitmap.createScaledBitmap(originalImage, width, height, true);
                    ImageButton OutputImage = (ImageButton) findViewById(R.id.avatarImage);
                    OutputImage.setImageBitmap(resizedImage);
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            + File.separator + "VeePee Market" + File.separator + ".vital";
                    OutputStream outputStream = null;
                    File file = imageFile;
                    // The full-size original is deleted and the same path is recreated below, so
                    // afterwards lord.jpg holds only the resized copy.
                    file.delete();
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/", "lord.jpg");
                    try {
                        outputStream = new FileOutputStream(file);
                        // Saved as JPEG at quality 90, whatever format the camera produced; the
                        // save handler later decodes this file and re-encodes it at quality 80 for
                        // upload.
                        resizedImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        outputStream.flush();
                        outputStream.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Gallery result: the picked image is copied to lord.jpg without resizing, unlike the
            // camera path.
            if (preReqCode == 2) {
                if (intent != null) {
                    Uri selectedImage = intent.getData();

                    if (selectedImage != null) {
                        try {
                            // The DATA column holds a filesystem path for items that come from the
                            // media store, so the image can be copied as a plain file.
                            String[] projection = {MediaStore.Images.Media.DATA};
                            String imagePath = null;
                            ContentResolver cr = getContentResolver();
                            Cursor cursor = cr.query(selectedImage, projection, null, null, null);
                            // A null cursor skips the copy entirely, but the avatar below is still
                            // set from the Uri, so the screen can show an image that was never
                            // saved to lord.jpg.
                            if (cursor != null) {
                                // Only the first row is read; a single picked item yields one row.
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(projection[0]);
                                imagePath = cursor.getString(columnIndex);
                                cursor.close();
                                if (imagePath == null) { // no file behind it (a cloud or document provider): copy its content
                                    // The cache copy is always named picked.jpg, so each new pick
                                    // overwrites the previous one; it is read back in 8 KB chunks
                                    // until read returns -1.
                                    File picked = new File(getCacheDir(), "picked.jpg");
                                    try (InputStream in = cr.openInputStream(selectedImage); OutputStream out = new FileOutputStream(picked)) {
                                        byte[] buf = new byte[8192];
                                        for (int len; (len = in.read(buf)) > 0; ) out.write(buf, 0, len);
                                    }
                                    imagePath = picked.getPath();
                                }
                                File src = new File(imagePath);
                                File dst = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/", "lord.jpg");

                                // copyFile deletes any existing lord.jpg first, so the picked
                                // image fully replaces the previous avatar.
                                copyFile(src, dst);
                            }
                            ImageButton OutputImage = (ImageButton) findViewById(R.id.avatarImage);
                            // Shown from the content Uri rather than from the copied file, so the
                            // preview works even when the copy step was skipped.
                            OutputImage.setImageURI(selectedImage);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                }

            }
        }
    }


    @Override
    public void onBackPressed() {

        Intent source = getIntent();
        String cameFrom = source.getStringExtra("activity");

        String signupName = SignUpActivity.class.getSimpleName();
        String loginName = LoginActivity.class.getSimpleName();
        String embarkName = EmbarkActivity.class.getSimpleName();
        String homeName = HomeActivity.class.getSimpleName();

        if (cameFrom != null) {
            // After sign-up or login the user goes home when a driver record exists, otherwise to
            // journeys if any are incomplete, otherwise to EmbarkActivity flagged as new.
            if (cameFrom.equalsIgnoreCase(signupName) || cameFrom.equalsIgnoreCase(loginName)) {
                Intent intent = null;
                if (ServerRepository.hasDriverRecord(this)) {
                    intent = new Intent(AccountActivity.this, HomeActivity.class);
                } else {
                    if (ServerRepository.hasIncompleteJourneys(this)) {
                        intent = new Intent(AccountActivity.this, JourneysActivity.class);
                    } else {
                        intent = new Intent(AccountActivity.this, EmbarkActivity.class);
                        intent.putExtra("new", "true");
                    }
                }
                startActivity(intent);
                return;
            } else if (cameFrom.equalsIgnoreCase(embarkName)) {
                Intent intent = new Intent(AccountActivity.this, EmbarkActivity.class);
                intent.putExtra("new", "true");
                startActivity(intent);
                return;
            } else if (cameFrom.equalsIgnoreCase(homeName)) {
                Intent intent = new Intent(AccountActivity.this, HomeActivity.class);
                startActivity(intent);
                return;
            }

        }
        ExitHelper.exit();

    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_change_password:
                intent = new Intent(AccountActivity.this, VerificationActivity.class);
                intent.putExtra("type", "forgot");
                startActivity(intent);
                return true;
            case R.id.menu_logout_super:
                String loadUserUrl = "https://www.backend.example/terminal/thunda/logout.php?user_id=" + ServerRepository.getUserId(getApplicationContext());
                RequestQueue logUserQueue = Volley.newRequestQueue(this);
                JSONObject logUserObj = new JSONObject();
                // Method 0 is Volley's GET; the empty JSONObject is only a placeholder for the
                // request body.
                JsonObjectRequest userRequest = new JsonObjectRequest(0, loadUserUrl, logUserObj,
                        userResponse -> {
                            try {
                                // The response object is turned back into text, its Java-style
                                // backslash escapes are resolved with unescapeJava, and the result
                                // is parsed again; the same pattern is used by every request in
                                // this class.
                                JSONObject remoteResponse = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(userResponse)));
                                String error = remoteResponse.getString("error");
                                // The backend reports success as the string "0" in "error". Only
                                // then are local data cleared, but the server's message is shown
                                // either way.
                                if (error.equals("0")) {
                                    logout();
                                }
                                String message = remoteResponse.getString("message");
                                Snackbar.make(findViewById(R.id.accountNestMother), message, Snackbar.LENGTH_LONG).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, error -> {
                    // A network failure here only shows a message; unlike the fetch requests, the
                    // logout request is not retried.
                    Snackbar.make(findViewById(R.id.accountNestMother), "Something went wrong, please retry.", Snackbar.LENGTH_LONG).show();
                });
                logUserQueue.add(userRequest);
                return true;
            case R.id.menu_switch_user:
                intent = new Intent(AccountActivity.this, LoginActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_logout:
                logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches the country list and the states of selectedCountry, then rebuilds both spinners in
     * place. The country list always starts with selectedCountry, so the spinner's default first
     * item is the current choice, and the state list starts with the saved state only when the
     * saved country is selected. A failed request reschedules the same call after 3 seconds, again
     * and again until one succeeds.
     */
    public final void loadStatesAndCountries(final Spinner stateSpinner, final List<String> stateList, final Spinner countrySpinner, final List<String> countryList) {
        if (selectedCountry == null || selectedCountry.equals("")) {
            selectedCountry = "Nigeria";
        }
        // Uri.encode makes country names with spaces or other reserved characters safe to use as a
        // query parameter.
        String loadStatesAndCountriesUrl = "https://backend.example/terminal/thunda/fetch_states_and_countries.php?country=" + Uri.encode(selectedCountry);
        RequestQueue loadStatesAndCountriesQueue = Volley.newRequestQueue(this);
        JSONObject loadStatesAndCountriesObj = new JSONObject();
        JsonObjectRequest loadStatesAndCountriesRequest = new JsonObjectRequest(0, loadStatesAndCountriesUrl, loadStatesAndCountriesObj,
                loadStatesAndCountriesResponse -> {
                    try {
                        JSONObject world = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(loadStatesAndCountriesResponse)));
                        JSONArray countries = world.getJSONArray("countries");
                        Log.d("States Countries", String.valueOf(countries));
                        // The lists are cleared in place rather than replaced because the same
                        // List objects were created in onCreate and are shared with
                        // populateProfile and the spinner listeners.
                        countryList.clear();
                        // Example: with selectedCountry "Ghana", the list reads Ghana followed by
                        // every name from the server, so Ghana can appear twice if the server list
                        // includes it.
                        countryList.add(selectedCountry);
                        for (int i = 0; i < countries.length(); i++) {
                            countryList.add(countries.getString(i));
                        }
                        ArrayAdapter<String> countryDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryList);
                        countryDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        countrySpinner.setAdapter(countryDataAdapter);
                        // Replaces the first-pass anonymous listener from populateProfile, so from
                        // now on country changes are handled by CountrySpinnerListener.
                        countrySpinner.setOnItemSelectedListener(new CountrySpinnerListener(this, stateSpinner, stateList, countrySpinner, countryList));


                        JSONArray states = world.getJSONArray("states");
                        stateList.clear();
                        // Keeps the saved state at the top, and therefore preselected, only while
                        // the spinner shows the saved country; for any other country the server's
                        // first state leads.
                        if (selectedCountry.equals(profileCountry)) stateList.add(profileState);
                        for (int i = 0; i < states.length(); i++) {
                            stateList.add(states.getString(i));
                        }
                        ArrayAdapter<String> stateDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stateList);
                        stateDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        stateSpinner.setAdapter(stateDataAdapter);
                        stateSpinner.setOnItemSelectedListener(new StateSpinnerListener(this));


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {
            // The retry is posted to the main looper, and the fresh call creates a new request
            // queue each time.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                loadStatesAndCountries(stateSpinner, stateList, countrySpinner, countryList);
            }, 3000);

        });
        loadStatesAndCountriesQueue.add(loadStatesAndCountriesRequest);

    }

    /**
     * Replaces dst with a byte copy of src, deleting dst first. android.os.FileUtils.copy exists
     * only from API 29 (Q), so older versions copy by hand through a 1 KB buffer.
     */
    public void copyFile(File src, File dst) throws IOException {
        if (dst.exists()) {
            dst.delete();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            InputStream in = new FileInputStream(src);

            OutputStream out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, so the loop stops once no more bytes come back.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return;
        }
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        FileUtils.copy(in, out);
    }

    /**
     * Fetches the user record and, on "error" "0", writes it over the local profile table,
     * downloads the avatar if lord.jpg is missing, and starts the second populateProfile pass. Any
     * other "error" value is silently ignored, while a network error resends the same request
     * after 5 seconds, with no limit.
     */
    public final void fetchUser(final String userId, final Spinner stateSpinner, final List<String> stateList, final Spinner countrySpinner, final List<String> countryList) {
        // The user id is appended to the URL as is, without Uri.encode.
        String fetchUserUrl = "https://backend.example/terminal/thunda/get_user.php?user_id=" + userId;
        RequestQueue fetchUserQueue = Volley.newRequestQueue(this);
        JSONObject fetchUserObj = new JSONObject();
        JsonObjectRequest fetchUserRequest = new JsonObjectRequest(0, fetchUserUrl, fetchUserObj,
                fetchUserResponse -> {
                    try {
                        JSONObject world = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(fetchUserResponse)));
                        String error = world.getString("error");
                        if (error.equals("0")) {
                            JSONObject remoteUser = world.getJSONObject("result");
                            String person = remoteUser.getString("first_name") + " " + remoteUser.getString("last_name");
                            String phone = remoteUser.getString("phone_number");
                            String email = remoteUser.getString("email");
                            String isDriver = remoteUser.getString("is_a_driver");
                            String photoUrl = remoteUser.getString("image");
                            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/lord.jpg";
                            String address = remoteUser.getString("address");
                            String lga = remoteUser.getString("lga");
                            String region = remoteUser.getString("region");
                            String state = remoteUser.getString("state");
                            String country = remoteUser.getString("country");
                            String desc = remoteUser.getString("address_description");
                            String blocked = remoteUser.getString("is_blocked");
                            // The account balance is read from the top level of the response, not
                            // from the "result" object that holds the other fields.
                            String accountBalance = world.getString("acc_bal");
                            String verified = remoteUser.getString("is_verified");

                            SQLiteDatabase db = ServerRepository.getDatabase(this);
                            ContentValues values = new ContentValues();
                            values.put("User_id", userId);
                            values.put("Username", person);
                            values.put("Phone", phone);
                            values.put("Email", email);
                            values.put("Driver", isDriver);
                            // Sent_cookie_notif is always written as 1 when the profile is
                            // refreshed.
                            values.put("Sent_cookie_notif", 1);
                            values.put("Profile_pic", photoUrl);
                            values.put("Address", address);
                            values.put("Lga", lga);
                            values.put("Region", region);
                            values.put("State", state);
                            values.put("Country", country);
                            values.put("Description", desc);
                            values.put("Blocked", blocked);
                            values.put("Account_balance", accountBalance);
                            values.put("Verified", verified);
                            // update with a null where clause rewrites every row of the profile
                            // table, which this screen treats as holding only the signed-in user.
                            db.update("profile", values, null, null);
                            File imageFile = new File(path);
                            // The picture is downloaded only when no local copy exists, so a new
                            // server photo is not fetched while an old lord.jpg is present.
                            if (!imageFile.exists()) downloadAvatar(photoUrl);
                            // Passing true makes populateProfile fill the spinners through
                            // loadStatesAndCountries and keeps it from calling fetchUser again,
                            // which would otherwise loop.
                            populateProfile(userId, stateSpinner, stateList, countrySpinner, countryList, true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }, error -> {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                fetchUser(userId, stateSpinner, stateList, countrySpinner, countryList);
            }, 5000);
        });

        fetchUserQueue.add(fetchUserRequest);
    }

    /**
     * Fills the form from the local profile row. The first pass (fromFetch false) shows only the
     * stored state and country, installs listeners and the save handler, and ends by calling
     * fetchUser; the second pass (fromFetch true) loads full location lists instead. Both passes
     * load driver details, reveal the problem view, hide the progress bar and attach the avatar
     * click handlers.
     */
    public final void populateProfile(final String userId, final Spinner stateSpinner, final List<String> stateList, final Spinner countrySpinner, final List<String> countryList, Boolean fromFetch) {
        findViewById(R.id.progressBarAccount).setVisibility(View.VISIBLE);
        DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext(), null);
        SQLiteDatabase db = dbh.getWritableDatabase();
        String sql = "Select * from profile WHERE User_id = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{userId});

        // The sign-up redirect depends only on the whole table being empty; otherwise the first
        // row of the userId query is read.
        long count = DatabaseUtils.queryNumEntries(db, "profile");
        if (count < 1) {
            Toast.makeText(this, "Please login or sign up first", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(AccountActivity.this, SignUpActivity.class);
            // The return skips the rest of the method, including the fetchUser call at its end.
            finish();
            startActivity(intent);
            return;
        } else {
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex("Username"));
            String phone = cursor.getString(cursor.getColumnIndex("Phone"));
            String email = cursor.getString(cursor.getColumnIndex("Email"));
            String address = cursor.getString(cursor.getColumnIndex("Address"));
            String lga = cursor.getString(cursor.getColumnIndex("Lga"));
            String region = cursor.getString(cursor.getColumnIndex("Region"));
            String state = cursor.getString(cursor.getColumnIndex("State"));
            String country = cursor.getString(cursor.getColumnIndex("Country"));
            String desc = cursor.getString(cursor.getColumnIndex("Description"));

            // An empty LGA or state reveals the noCity prompt so the user knows the address is
            // incomplete.
            if (lga.equals("") || state.equals("")) {
                findViewById(R.id.noCity).setVisibility(View.VISIBLE);
            }


            // The cursor is closed only after every column it needs has been read into locals.
            cursor.close();
            EditText nameInput = findViewById(R.id.acc_name_input);
            EditText phoneInput = findViewById(R.id.phone_number_input);
            EditText emailInput = findViewById(R.id.email_address_input);
            EditText addressInput = findViewById(R.id.address_input);
            EditText lgaInput = findViewById(R.id.lga_input);
            EditText regionInput = findViewById(R.id.region_input);
            EditText descInput = findViewById(R.id.desc_input);


            nameInput.setText(name);
            phoneInput.setText(phone);
            emailInput.setText(email);
            addressInput.setText(address);
            lgaInput.setText(lga);
            regionInput.setText(region);
            descInput.setText(desc);
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/lord.jpg";
            File imageFile = new File(path);
            // When lord.jpg is missing the avatar keeps whatever image the layout gives it.
            if (imageFile.exists()) {

                ImageView imageView = findViewById(R.id.avatarImage);
                Uri imageUri = Uri.parse(path);
                imageView.setImageURI(imageUri);
            }
            // On the first pass the spinners hold only the stored values, each at position 0,
            // until loadStatesAndCountries replaces them with the full lists.
            if (!fromFetch) {
                profileState = state;
                profileCountry = country;
                // stateList is empty when it arrives from onCreate, so the stored state lands at
                // index 0 and indexOf returns 0.
                stateList.add(state);
                stateSpinner.setSelection(stateList.indexOf(state));
                ArrayAdapter<String> stateDataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stateList);
                stateDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                stateSpinner.setAdapter(stateDataAdapter);
                stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Fires for the initial selection the spinner reports once its adapter is
                        // set, so selectedState starts as the stored state even if the user never
                        // touches the spinner.
                        selectedState = adapterView.getItemAtPosition(i).toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        Toast.makeText(getApplicationContext(), "Please select your state", Toast.LENGTH_LONG).show();
                    }
                });

                countryList.add(country);
                countrySpinner.setSelection(stateList.indexOf(country));
                // Set before the adapter so that a later loadStatesAndCountries call fetches
                // states for the stored country.
                selectedCountry = country;
                ArrayAdapter<String> countryDataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, countryList);
                countryDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                countrySpinner.setAdapter(countryDataAdapter);
                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Example of the toggle: the adapter's own callback finds false and only
                        // sets it to true; the user's next pick finds true, reloads the lists and
                        // sets it back to false. The reload then installs CountrySpinnerListener
                        // in place of this listener.
                        selectedCountry = adapterView.getItemAtPosition(i).toString();

                        // The first selection comes from setting the adapter; only a later one reloads the lists
                        if (countryListenerReady) {
                            loadStatesAndCountries(stateSpinner, stateList, countrySpinner, countryList);
                            countryListenerReady = false;
                        } else {
                            countryListenerReady = true;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        Toast.makeText(getApplicationContext(), "Please select your country", Toast.LENGTH_LONG).show();

                    }
                });

                View saveChangesBtn = findViewById(R.id.btnUpdate);
                // Save handler: hides the save card, shows the second progress bar, and sends the
                // form as a POST. Text fields travel in the URL query, while the picture travels
                // in the JSON body as base64. On success it updates the local row and restarts the
                // screen; every path through the response or error handlers shows the save card
                // again.
                saveChangesBtn.setOnClickListener(view -> {
                    Snackbar.make(findViewById(R.id.accountNestMother), "Updating profile. Please wait...",  Snackbar.LENGTH_LONG).show();
                    findViewById(R.id.saveChangesCard).setVisibility(View.GONE);
                    findViewById(R.id.progressBarAccount2).setVisibility(View.VISIBLE);
                    EditText nameEdit = findViewById(R.id.acc_name_input);
                    EditText phoneEdit = findViewById(R.id.phone_number_input);
                    EditText emailEdit = findViewById(R.id.email_address_input);
                    EditText addressEdit = findViewById(R.id.address_input);
                    EditText lgaEdit = findViewById(R.id.lga_input);
                    EditText regionEdit = findViewById(R.id.region_input);
                    EditText descEdit = findViewById(R.id.desc_input);

                    String newName = nameEdit.getText().toString();
                    String newPhone = phoneEdit.getText().toString();
                    String newEmail = emailEdit.getText().toString();
                    String newAddress = addressEdit.getText().toString();
                    String newLga = lgaEdit.getText().toString();
                    String newRegion = regionEdit.getText().toString();
                    String newDesc = descEdit.getText().toString();

                    RequestQueue userUpdate = Volley.newRequestQueue(this);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    String pathInner = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital/lord.jpg";
                    File imageFileInner = new File(pathInner);
                    String hasImage = "false";
                    String photo = "";

                    // lord.jpg is decoded and re-encoded at JPEG quality 80 before Base64
                    // encoding. The DEFAULT flag inserts line breaks in the encoded text.
                    if (imageFileInner.exists()) {
                        hasImage = "true";
                        Bitmap bm = BitmapFactory.decodeFile(pathInner);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bm.compress(Bitmap.CompressFormat.JPEG, 80, baos); //bm is the bitmap object
                        byte[] byteArrayImage = baos.toByteArray();
                        photo = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                    }
                    // When no picture exists, "image" is an empty string and the hasImage=false
                    // query parameter tells the server there is nothing to store.
                    params.put("image", photo);

                    JSONObject userUpdateObj = new JSONObject(params);


                    // State and country come from the static selections the spinner listeners
                    // keep, not from reading the spinners here; the other text fields are each
                    // passed through Uri.encode.
                    String updateUserUrl = "https://backend.example/terminal/thunda/update_app_user.php?user_id=" + userId + "&name=" + Uri.encode(newName) + "&phone=" + Uri.encode(newPhone) + "&email=" + Uri.encode(newEmail) + "&address=" + Uri.encode(newAddress) + "&lga=" + Uri.encode(newLga) + "&state=" + Uri.encode(selectedState) + "&country=" + Uri.encode(selectedCountry) + "&region=" + Uri.encode(newRegion) + "&desc=" + Uri.encode(newDesc) + "&image=" + hasImage;
                    // Method 1 is Volley's POST.
                    JsonObjectRequest userUpdateRequest = new JsonObjectRequest(1, updateUserUrl, userUpdateObj,
                            updateUserResponse -> {
                                // Declared outside the try so that the success check after the
                                // snackbar can still see the parsed value.
                                String error = "";
                                String message = "";
                                try {
                                    JSONObject logUserResult = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(updateUserResponse)));
                                    Log.d("AccUpOut", logUserResult.toString());
                                    error = logUserResult.getString("error");
                                    if (error.equals("0")) {
                                        JSONObject remoteUser = logUserResult.getJSONObject("result");
                                        String person = remoteUser.getString("first_name") + " " + remoteUser.getString("last_name");
                                        String phonel = remoteUser.getString("phone_number");
                                        String emaill = remoteUser.getString("email");
                                        String isDriver = remoteUser.getString("is_a_driver");
                                        String pathl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                                        String addressl = remoteUser.getString("address");
                                        String lgal = remoteUser.getString("lga");
                                        String regionl = remoteUser.getString("region");
                                        String statel = remoteUser.getString("state");
                                        String countryl = remoteUser.getString("country");
                                        String descl = remoteUser.getString("address_description");
                                        String blocked = remoteUser.getString("is_blocked");
                                        // Unlike fetchUser, this handler reads the balance from
                                        // inside the "result" object.
                                        String accountBalance = remoteUser.getString("acc_bal");
                                        String verified = remoteUser.getString("is_verified");

                                        SQLiteDatabase profileDb = ServerRepository.getDatabase(this);
                                        ContentValues values = new ContentValues();
                                        values.put("User_id", userId);
                                        values.put("Username", person);
                                        values.put("Phone", phonel);
                                        values.put("Email", emaill);
                                        values.put("Driver", isDriver);
                                        values.put("Sent_cookie_notif", 1);
                                        values.put("Address", addressl);
                                        values.put("Lga", lgal);
                                        values.put("Region", regionl);
                                        values.put("State", statel);
                                        values.put("Country", countryl);
                                        values.put("Description", descl);
                                        values.put("Blocked", blocked);
                                        values.put("Account_balance", accountBalance);
                                        values.put("Verified", verified);
                                        // Profile_pic is not in this update, so the stored picture
                                        // URL stays as fetchUser last wrote it.
                                        profileDb.update("profile", values, null, null);
                                        message = "User record updated successfully";
                                        // Driver details are sent only when either the repository
                                        // or the preferences mark the user as a driver.
                                        if (ServerRepository.isDriver(this) || new AppPreferences(this).isDriver()) {
                                            EditText modelInput = findViewById(R.id.manufacturer_input);
                                            EditText plateInput = findViewById(R.id.plate_input);
                                            EditText licenseInput = findViewById(R.id.license_input);
                                            String model = modelInput.getText().toString();
                                            String plate = plateInput.getText().toString();
                                            String license = licenseInput.getText().toString();
                                            ServerRepository.updateDriverDetails(this, userId, model, plate, license);
                                        }
                                    } else {
                                        message = logUserResult.getString("message");
                                    }

                                    Snackbar.make(findViewById(R.id.accountNestMother), message,  Snackbar.LENGTH_LONG).show();
                                    // Notifications are refreshed after every parsed response,
                                    // whether or not the update succeeded.
                                    ServerRepository.fetchNotifications(getApplicationContext(), userId);
                                    if (error.equals("0")) {
                                        Handler handlerInner = new Handler(Looper.getMainLooper());
                                        // After a 2-second delay that leaves the snackbar visible,
                                        // the screen is rebuilt from the updated table through
                                        // restartActivity.
                                        handlerInner.postDelayed(this::restartActivity, 2000);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                                // Runs even when parsing fails, so the save button never stays
                                // hidden after a reply arrives.
                                findViewById(R.id.saveChangesCard).setVisibility(View.VISIBLE);
                                findViewById(R.id.progressBarAccount2).setVisibility(View.GONE);
                            }, error -> {
                        findViewById(R.id.saveChangesCard).setVisibility(View.VISIBLE);
                        findViewById(R.id.progressBarAccount2).setVisibility(View.GONE);

                        Snackbar.make(findViewById(R.id.accountNestMother), "Error in connection. Try again!",  Snackbar.LENGTH_LONG).show();
                    });
                    userUpdate.add(userUpdateRequest);
                });
            } else {
                // Second pass: the server copy is already stored, so only the full location lists
                // are still needed.
                loadStatesAndCountries(stateSpinner, stateList, countrySpinner, countryList);

            }
            // Runs on both passes. With a local driver record, loadDriverFromDb shows it and then
            // refreshes it from the server; without one, a driver account fetches straight from
            // the server.
            if (ServerRepository.hasDriverRecord(this)) {
                loadDriverFromDb(userId, false);
            } else {
                if (ServerRepository.isDriver(this)) {
                    fetchDriver(userId);
                }
            }

            // onCreate hides this view, and it becomes visible only once populateProfile gets past
            // the empty-table check.
            findViewById(R.id.problem).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBarAccount).setVisibility(View.GONE);

            ImageView imgV = (ImageView) findViewById(R.id.avatarImage);
            imgV.setOnClickListener(view -> {
                Intent intent = new Intent(getApplicationContext(), ImageViewerActivity.class);

                // Always points at the lord.jpg path captured above, even if the file does not
                // exist when the avatar is tapped.
                intent.setDataAndType(Uri.fromFile(imageFile), "image/*");
                startActivity(intent);
            });


            View imageButton = findViewById(R.id.editProfilePicButton);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the camera-or-gallery dialog whose results come back through
                    // onActivityResult.
                    showPhotoChooser(AccountActivity.this);
                }
            });

        }
        // Only the first pass starts the server fetch; the second pass, started by fetchUser
        // itself, must not, or the two would call each other endlessly.
        if (!fromFetch) {
            fetchUser(userId, stateSpinner, stateList, countrySpinner, countryList);
        }
    }

    /**
     * Copies the first row of the local driver table into the three driver fields. The table must
     * hold a row, since getString on an empty cursor throws, which is why callers check
     * hasDriverRecord or have just inserted one. With fromFetch false it also refreshes from the
     * server, and fetchDriver calls back with true to stop there.
     */
    public final void loadDriverFromDb(final String userId, Boolean fromFetch) {
        final SQLiteDatabase db = ServerRepository.getDatabase(this);
        String sql = "Select * From driver";
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        String manu = cursor.getString(cursor.getColumnIndex("Manufacturer"));
        String plate = cursor.getString(cursor.getColumnIndex("Plate_number"));
        String license = cursor.getString(cursor.getColumnIndex("License_number"));
        EditText modelInput = findViewById(R.id.manufacturer_input);
        EditText plateInput = findViewById(R.id.plate_input);
        EditText licenseInput = findViewById(R.id.license_input);
        modelInput.setText(manu);
        plateInput.setText(plate);
        licenseInput.setText(license);
        if (!fromFetch) {
            fetchDriver(userId);


        }
    }

    /**
     * Queues a DownloadManager download of the server picture into lord.jpg, creating the .vital
     * folder first if needed. enqueue returns at once, so the file appears only later;
     * populateProfile, which fetchUser calls right afterwards, will not see it until a later load.
     */
    public void downloadAvatar(final String url) {
        File direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/VeePee Market/.vital");
        if (!direct.exists()) {
            direct.mkdirs();
        }

        DownloadManager mgr = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        // Allowed over mobile data or Wi-Fi but not while roaming; the destination is given
        // relative to the public Pictures directory so it matches the path the rest of the class
        // reads.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverRoaming(false).setTitle("Syncing VeePee Market account...")
                .setDescription("Please wait")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "VeePee Market/.vital/lord.jpg");

        mgr.enqueue(request);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Fetches the driver record and stores it locally, inserting when no record exists yet and
     * otherwise updating every row. It then reloads the fields with fromFetch true so that no
     * second fetch is triggered. A non-"0" error shows the server's message, and a network error
     * retries after 5 seconds, with no limit.
     */
    public final void fetchDriver(final String userId) {
        String fetchDriverUrl = "https://backend.example/terminal/thunda/get_driver.php?user_id=" + userId;
        RequestQueue driverQueue = Volley.newRequestQueue(this);
        JSONObject driverObj = new JSONObject();
        JsonObjectRequest driverRequest = new JsonObjectRequest(0, fetchDriverUrl, driverObj
                , response -> {
            try {
                JSONObject world = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                String error = world.getString("error");

                if (error.equals("0")) {
                    JSONObject dri = world.getJSONObject("result");
                    String id = dri.getString("id");
                    String manu = dri.getString("manufacturer");
                    String plate = dri.getString("plate_number");
                    String license = dri.getString("license_number");
                    String blocked = dri.getString("blocked");
                    final SQLiteDatabase db = ServerRepository.getDatabase(this);
                    ContentValues values = new ContentValues();
                    values.put("ID", id);
                    values.put("Manufacturer", manu);
                    values.put("Plate_number", plate);
                    values.put("License_number", license);
                    values.put("Blocked", blocked);
                    // hasDriverRecord decides between insert and update, so the driver table does
                    // not gain a second row on each refresh.
                    if (!ServerRepository.hasDriverRecord(this)) {
                        db.insert("driver", null, values);
                    } else {
                        db.update("driver", values, null, null);
                    }
                    loadDriverFromDb(userId, true);
                } else {
                    String message = world.getString("message");
                    Snackbar.make(findViewById(R.id.accountNestMother), message,  Snackbar.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }

        }, error -> {
            Handler handlerInner = new Handler(Looper.getMainLooper());
            handlerInner.postDelayed(() -> {
                fetchDriver(userId);
            }, 5000);
        });
        driverQueue.add(driverRequest);
    }


    @Override
    public void onClick(View v) {
        if (selectedImagePath.equals("") || selectedImagePath.equals(null)) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_Thunda);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(ctw);
            builder1.setTitle("Image Can't Empty ");
            builder1.setMessage("Image Can't empty please select any one image");
            builder1.setPositiveButton(
                    "ok",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });


            AlertDialog alert11 = builder1.create();
            alert11.show();

        }
    }

    @Override
    public void onCreate(  Bundle savedInstanceState) {
        countryListenerReady = false;
        Intent source = getIntent();
        String driver = source.getStringExtra("driver");
        if (driver != null && driver.equals("true")) {
            ServerRepository.setDriverMode(1, this);
            AppPreferences bh = new AppPreferences(this);
            bh.setDriver(true);
        }
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        setContentView(R.layout.activity_account);
        if (!ServerRepository.hasProfile(getApplicationContext())) {
            Toast.makeText(this, "Please login or sign up first", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(AccountActivity.this, SignUpActivity.class);
            finish();
            startActivity(intent);
        } else if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show();
            finish();
        }
        Spinner stateSpinner = (Spinner) findViewById(R.id.state_input);
        // These lists are created once here and shared by reference with every spinner adapter and
        // listener for the life of this activity.
        List<String> stateList = new ArrayList<String>();
        Spinner countrySpinner = (Spinner) findViewById(R.id.country_input);
        List<String> countryList = new ArrayList<String>();
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        Toolbar toolbar = findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        toolbar.setSubtitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setTitle("Profile");
        findViewById(R.id.problem).setVisibility(View.GONE);
        // Entry point of the two-pass load described at populateProfile.
        populateProfile(ServerRepository.getUserId(this), stateSpinner, stateList, countrySpinner, countryList, false);
        AppPreferences bh = new AppPreferences(this);
        // The driver form shows when any of the three driver signals is set, including the
        // preference written from the "driver" extra above.
        if (ServerRepository.isDriver(this) || ServerRepository.hasDriverRecord(this) || bh.isDriver()) {
            findViewById(R.id.driverForm).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.driverForm).setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items from this menu are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.account, menu);
        return true;
    }

    /**
     * Local logout: removes every row from the profile and defaults tables, marks the next launch
     * as a first launch, closes the database and opens the welcome screen, finishing this one. It
     * makes no server call, and the driver table is left as it is.
     */
    public final void logout() {
        DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext(), null);
        SQLiteDatabase db = dbh.getWritableDatabase();
        String sql = "Delete from profile";
        db.execSQL(sql);
        sql = "Delete from defaults";
        db.execSQL(sql);
        AppPreferences bh = new AppPreferences(this);
        bh.setFirstTimeLaunch(true);
        db.close();
        Intent intent = new Intent(AccountActivity.this, WelcomeActivity.class);
        finish();
        startActivity(intent);
    }

    public final void restartActivity(){
        // Finishes this instance and starts a fresh one, so onCreate runs again and reloads the
        // form from the updated table.
        Intent intent = new Intent(AccountActivity.this, AccountActivity.class);
        finish();
        startActivity(intent);
    }

}
