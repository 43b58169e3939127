/*
 * Keeps a local SQLite copy of the user's profile, driver, journey and notification data in step
 * with a remote HTTP API, and answers app queries from that copy. Each network method builds its
 * own Volley queue, sends one GET request with its parameters in the query string, and reads the
 * JSON reply, usually unescaping it and writing its fields into the matching table. Four of them
 * (journeys, driver update, driver fetch, notifications) call themselves again on the main looper
 * 5000 ms after a request error. Readers such as getBankName or getLatestVersion take the first
 * row of profile or defaults, so those tables must already hold a row. fetchNotifications also
 * turns newly seen notification rows into system notifications, gated by flags in the settings
 * table, and updates the static silentNotifs field as it goes.
 */
package app.journey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import common.util.net.connectivity.NetworkUtils;
import org.apache.commons.text.StringEscapeUtils;

import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.JourneysActivity;
import market.veepee.thunda.NotificationsActivity;
import market.veepee.thunda.R;
import market.veepee.thunda.VerificationActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers pass a Context on each call. The database is fetched from
 * DatabaseHelper.getInstance inside each method rather than held in a field.
 */
public class ServerRepository {

    /**
     * Starts true and is cleared by retrieveJourneys once a reply row has gone through insert. The
     * code here only clears it, and an empty reply leaves it as it was.
     */
    public static boolean journeyCacheDirty = true;

    // Set from settings.Silent_notifs each time a system notification is built.
    public static boolean silentNotifs;

    /**
     * Replaces the whole journey table with the server's list for the current user. When
     * NetworkUtils reports no network the method does nothing and schedules nothing. On a request
     * error it calls itself after 5000 ms, re-checking the network each time, with no limit on
     * attempts.
     */
    public static void retrieveJourneys(final Context context) {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // getUserId falls back to defaults.App_ID when profile has no rows, so the request can go
        // out with that id instead of a signed-in user's id.
        String userId = ServerRepository.getUserId(context);

        if (NetworkUtils.isNetworkAvailable(context)) {

            String url = "https://www.api-host.example/terminal/thunda/get_journeys.php?user_id=" + userId;

            try {


                final RequestQueue queue = Volley.newRequestQueue(context);

                JSONArray object = new JSONArray();
                // Method 0 is Volley's GET. The user id travels in the query string.
                Request<JSONArray> jsonObjectRequest = new JsonArrayRequest(0, url, object, response -> {
                    try {
                        // The reply is turned back into text, Java-style escape sequences in it
                        // are resolved, and the result is parsed again. This means escaped
                        // characters sent by the server reach the table decoded.
                        JSONArray array = new JSONArray(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                        // The table is emptied before the loop, so after a full pass it holds
                        // exactly the rows of this reply. If an entry lacks a key, getString
                        // throws, the loop stops, and the table keeps only the entries inserted
                        // before that one.
                        db.execSQL("Delete from journey");

                        int totalIncomplete = 0;

                        // Each entry's keys map one-to-one onto journey columns. Every value
                        // except cancelled and completed is stored as a string.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject entry = array.getJSONObject(i);

                            String journeyId = entry.getString("journey_id");

                            String youAreDriver = entry.getString("you_are_driver");
                            String driverId = entry.getString("driver_id");
                            String driverName = entry.getString("driver_name");
                            String payload = entry.getString("image");

                            String rts = entry.getString("real_time_started");
                            String rte = entry.getString("real_time_elapsed");
                            String rtr = entry.getString("real_time_remaining");
                            String rta = entry.getString("real_time_arrived");

                            String ts = entry.getString("time_started");
                            String te = entry.getString("time_elapsed");
                            String tr = entry.getString("time_remaining");
                            String ta = entry.getString("time_arrived");

                            String ds = entry.getString("date_scheduled");
                            String de = entry.getString("date_embarked");
                            String da = entry.getString("date_arrived");

                            // These two are read as ints because they feed the incomplete count
                            // below. org.json's getInt also accepts numeric strings such as "0".
                            int cancelled = entry.getInt("cancelled");
                            int completed = entry.getInt("completed");

                            String amount = entry.getString("amount");

                            String fromLong = entry.getString("from_lng");
                            String fromLat = entry.getString("from_lat");

                            String toLong = entry.getString("to_lng");
                            String toLat = entry.getString("to_lat");

                            String distance = entry.getString("distance");

                            String delivereeType = entry.getString("deliveree_type");
                            String delivereeId = entry.getString("deliveree_id");

                            String address = entry.getString("address");
                            String addressDesc = entry.getString("address_desc");
                            String dest = entry.getString("dest");
                            String destDesc = entry.getString("dest_desc");

                            String driverPhone = entry.getString("driver_phone");
                            String driverEmail = entry.getString("driver_email");

                            String driveePhone = entry.getString("drivee_phone");
                            String driveeEmail = entry.getString("drivee_email");

                            String driveeName = entry.getString("drivee_name");

                            String paymentCode = entry.getString("payment_code");

                            String image2 = entry.getString("image2");

                            String summary1 = entry.getString("summary1");
                            String summary2 = entry.getString("summary2");

                            ContentValues values = new ContentValues();
                            values.put("ID", journeyId);
                            values.put("You_are_driver", youAreDriver);
                            values.put("Driver_id", driverId);
                            values.put("Driver_name", driverName);
                            values.put("Image", payload);
                            values.put("Real_time_started", rts);
                            values.put("Real_time_elapsed", rte);
                            values.put("Real_time_remaining", rtr);
                            values.put("Real_time_arrived", rta);
                            values.put("Time_started", ts);
                            values.put("Time_elapsed", te);
                            values.put("Time_remaining", tr);
                            values.put("Time_arrived", ta);
                            values.put("Date_scheduled", ds);
                            values.put("Date_embarked", de);
                            values.put("Date_arrived", da);
                            values.put("Cancelled", cancelled);
                            values.put("Completed", completed);
                            values.put("Amount", amount);
                            values.put("From_lng", fromLong);
                            values.put("From_lat", fromLat);
                            values.put("To_lng", toLong);
                            values.put("To_lat", toLat);
                            values.put("Distance", distance);
                            values.put("Deliveree_id", delivereeId);
                            values.put("Deliveree_type", delivereeType);
                            values.put("Address", address);
                            values.put("AddressDesc", addressDesc);
                            values.put("Dest", dest);
                            values.put("DestDesc", destDesc);
                            values.put("Driver_phone", driverPhone);
                            values.put("Driver_email", driverEmail);
                            values.put("Drivee_phone", driveePhone);
                            values.put("Drivee_email", driveeEmail);
                            values.put("Drivee_name", driveeName);
                            values.put("Payment_code", paymentCode);
                            values.put("Image2", image2);
                            values.put("Summary1", summary1);
                            values.put("Summary2", summary2);

                            try {
                                // SQLiteDatabase.insert reports a constraint failure by returning
                                // -1 rather than throwing. The catch therefore covers other
                                // runtime errors, and the flag is cleared after any insert call
                                // that returns.
                                db.insert("journey", null, values);
                                journeyCacheDirty = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Counts journeys that are neither cancelled nor completed. For
                            // example, entries with (cancelled, completed) of (0,0), (1,0) and
                            // (0,1) give a total of 1.
                            if (cancelled == 0 && completed == 0) {
                                totalIncomplete++;
                            }

                        }

                        // The count is published only while HomeActivity reports itself in the
                        // foreground. Otherwise journeyCount keeps whatever value it had before.
                        if (HomeActivity.isForeground) {
                            HomeActivity.journeyCount = totalIncomplete;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Each call builds its own queue. After the single reply, this queue is
                    // stopped and its disk cache cleared, which ends its dispatcher threads and
                    // leaves no cached reply behind.
                    queue.cancelAll("TAG");
                    queue.stop();
                    ((DiskBasedCache) queue.getCache()).clear();
                }, error -> {
                    Log.d("Retrieve Journeys2", "Failed");

                    queue.cancelAll("TAG");
                    queue.stop();
                    ((DiskBasedCache) queue.getCache()).clear();

                    // The retry runs on the main looper after 5 s. retrieveJourneys builds a new
                    // queue, since this one has just been stopped.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        retrieveJourneys(context);
                    }, 5000);

                });

                // This tag is what cancelAll("TAG") matches in both callbacks.
                jsonObjectRequest.setTag("TAG");

                queue.add(jsonObjectRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reads Account_balance from the first profile row. With no rows, moveToFirst returns false
     * and getString throws, so a profile row must exist first.
     */
    public static String getAccountBalance(Context context) {
        Cursor accountCursor = DatabaseHelper.getInstance(context, null).getWritableDatabase().rawQuery("Select * from profile", null);
        accountCursor.moveToFirst();
        String balance = accountCursor.getString(accountCursor.getColumnIndex("Account_balance"));
        accountCursor.close();
        return balance;
    }


    /**
     * Fetches card and bank details for the given user. Only an error value of "0" writes
     * anything; any other value is just logged.
     */
    public static void fetchCardInfo(Context context, String userId) {
        String url = "https://api-host.example/terminal/thunda/get_card_info.php?user_id=" + userId;

        RequestQueue queue = Volley.newRequestQueue(context);

        JSONObject object = new JSONObject();

        try {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(0, url, object, response -> {
                try {
                    JSONObject object1 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                    String error = object1.getString("error");

                    if (error.equals("0")) {
                        Log.d("Card info acquisition", "success");

                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
                        SQLiteDatabase db = databaseHelper.getWritableDatabase();

                        String name = object1.getString("card_name");
                        String number = object1.getString("card_no");
                        String exp = object1.getString("card_exp");

                        String ano = object1.getString("acc_no");
                        String aname = object1.getString("acc_name");
                        String bank = object1.getString("bank");

                        // Card_no is masked with a lookahead that replaces each character still
                        // followed by four or more characters. For example, "1234567890123456"
                        // becomes "************3456", and a value of four characters or fewer is
                        // stored unchanged.
                        ContentValues cv = new ContentValues();
                        cv.put("Card_name", name);
                        // The card is kept on the device only as its last four digits, and never with its CVV.
                        cv.put("Card_no", number.replaceAll(".(?=.{4})", "*"));
                        cv.put("Card_exp", exp);
                        cv.put("Card_cvv", "");
                        cv.put("Account_name", aname);
                        cv.put("Account_number", ano);
                        cv.put("Bank", bank);
                        // With a null where clause, every profile row is updated. This matches the
                        // readers in this class, which all take the first profile row.
                        db.update("profile", cv, null, null);

                    } else {
                        Log.d("Card info acquisition", "error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, new QueueStopErrorHandler(queue));
            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the position to profile first, then reports it to the server. The local columns are
     * updated whether or not the request later succeeds.
     */
    public static void updateLocation(final Context context, String userId, double longitude, double latitude) {

        DatabaseHelper helper = DatabaseHelper.getInstance(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The doubles are concatenated in Java's default text form, e.g. -0.25 stays -0.25 and
        // 0.0001 becomes 1.0E-4. SQLite reads both as numbers, and getCurrentLatitude parses them
        // back with Double.parseDouble.
        db.execSQL("Update profile set Current_location_Long = " + longitude + ", Current_location_Lat = " + latitude);
        db.close();

        String url = "https://www.api-host.example/terminal/thunda/update_location.php?user_id=" + userId + "&longitude=" + longitude + "&latitude=" + latitude;

        try {

            RequestQueue queue = Volley.newRequestQueue(context);

            JSONObject object = new JSONObject();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(0, url, object, response -> {
                // The queue served only this one request, so it is stopped as soon as the reply
                // arrives.
                queue.stop();
                try {
                    JSONObject object1 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                    Log.d("Updated location", object1.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, new QueueStopErrorHandler(queue));


            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends vehicle details. When the server answers with error "0", it refreshes the local driver
     * table through fetchDriver. A request error repeats the whole call after 5000 ms on a new
     * queue, with no attempt limit.
     */
    public static void updateDriverDetails(final Context context, final String userId, final String manufacturer, final String plate, final String lnumber) {

        // The three free-text fields go through Uri.encode. A space or & in a value, e.g. a plate
        // "AB 12&3", is therefore sent as data and does not split the query string.
        String url = "https://api-host.example/terminal/thunda/update_driver.php?user_id=" + userId + "&manufacturer=" + Uri.encode(manufacturer) + "&plate_number=" + Uri.encode(plate) + "&license_number=" + Uri.encode(lnumber);

        RequestQueue queue = Volley.newRequestQueue(context);

        JSONObject object = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(0, url, object, response -> {

            try {
                JSONObject object1 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                String error = object1.getString("error");

                if (error.equals("0")) {
                    fetchDriver(context, userId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The failed queue is stopped only when the delayed retry fires, just before the
            // recursive call builds a new one.
            queue.stop();
            updateDriverDetails(context, userId, manufacturer, plate, lnumber);
        }, 5000));

        queue.add(jsonObjectRequest);
    }

    /**
     * Handles a reply from a request made elsewhere. On error "0" it writes the three bank fields
     * to every profile row and closes the given db. It then calls fetchCardInfo, which fetches
     * card and bank details again and overwrites the same three columns with the server's copy. A
     * reply missing any read key throws and nothing is written.
     */
    public static void saveAccountInfo(SQLiteDatabase db, final Context context, final String userId, JSONObject response) {
        try {
            JSONObject object1 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
            String error = object1.getString("error");

            if (error.equals("0")) {
                String ano = object1.getString("acc_no");
                String aname = object1.getString("acc_name");
                String bank = object1.getString("bank");

                ContentValues cv = new ContentValues();
                cv.put("Account_name", aname);
                cv.put("Account_number", ano);
                cv.put("Bank", bank);
                db.update("profile", cv, null, null);

                db.close();

                Log.d("Card info update", "success");

                fetchCardInfo(context, userId);
            } else {
                Log.d("Card info update", "error");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used as an error callback. It stops the given queue, halting its dispatchers, and shows the
     * user a short toast.
     */
    public static void showNoInternet(RequestQueue queue, Context context, VolleyError error) {
        queue.stop();
        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
    }

    /**
     * Records driver mode in two places: as the integer in profile.Driver, which isDriver reads,
     * and as a boolean in AppPreferences, where any non-zero value means true (e.g. 2 gives true).
     */
    public static void setDriverMode(Integer integer, Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("Update profile set Driver = " + integer);
        db.close();

        new AppPreferences(context).setDriver(integer != 0);
    }

    /**
     * Same first-row read as getAccountBalance, here for the Bank column. It throws when profile
     * is empty.
     */
    public static String getBankName(Context context) {
        SQLiteDatabase db = getDatabase(context);

        Cursor cursor = db.rawQuery("Select * from profile", null);
        cursor.moveToFirst();
        String bank = cursor.getString(cursor.getColumnIndex("Bank"));
        cursor.close();
        return bank;
    }

    /**
     * Unlike the other getters, this one filters on User_id. A user id with no matching row leaves
     * the cursor empty and getString throws. A null userId is searched as the text "null" because
     * of String.valueOf.
     */
    public static String getAccountNumber(Context context, String userId) {
        SQLiteDatabase db = ServerRepository.getDatabase(context);

        Cursor cursor = db.rawQuery("Select * from profile where User_id = ?", new String[]{String.valueOf(userId)});
        cursor.moveToFirst();

        String accountNumber = cursor.getString(cursor.getColumnIndex("Account_number"));
        cursor.close();
        return accountNumber;
    }

    /**
     * Once fetchCardInfo has stored card details, this returns the masked number it wrote, not the
     * full one.
     */
    public static String getCardNumber(Context context) {
        Cursor cursor = DatabaseHelper.getInstance(context, null).getWritableDatabase().rawQuery("Select * from profile", null);
        cursor.moveToFirst();
        String cardNumber = cursor.getString(cursor.getColumnIndex("Card_no"));
        cursor.close();
        return cardNumber;
    }

    /**
     * Keeps a single driver row in step with the server: if a row exists, all driver rows are
     * updated; otherwise one is inserted. Only an error value of "0" changes the table. Request
     * errors retry after 5000 ms on a fresh queue, without limit.
     */
    public static void fetchDriver(Context context, String userId) {
        String url = "https://api-host.example/terminal/thunda/get_driver.php?user_id=" + userId;

        RequestQueue queue = Volley.newRequestQueue(context);

        JSONObject object = new JSONObject();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(0, url, object, response -> {
            try {
                JSONObject object1 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                String error = object1.getString("error");

                if (error.equals("0")) {
                    String driverId = object1.getString("id");
                    String manufacturer = object1.getString("manufacturer");
                    String plate = object1.getString("plate_number");
                    String lnumber = object1.getString("license_number");
                    String blocked = object1.getString("blocked");

                    SQLiteDatabase db = getDatabase(context);

                    ContentValues cv = new ContentValues();
                    cv.put("ID", driverId);
                    cv.put("Manufacturer", manufacturer);
                    cv.put("Plate_number", plate);
                    cv.put("License_number", lnumber);
                    cv.put("Blocked", blocked);

                    // hasDriverRecord only checks whether any row exists. An existing row is
                    // therefore overwritten with the new ID and fields, whatever ID it held.
                    if (hasDriverRecord(context)) {
                        db.update("driver", cv, null, null);
                    } else {
                        db.insert("driver", null, cv);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }, error -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
            queue.stop();
            fetchDriver(context, userId);
        }, 5000));


        queue.add(jsonObjectRequest);
    }

    /**
     * The server's message is shown in a toast whatever the error value, so failure text reaches
     * the user too. If the message key is missing, getString throws after the log line and no
     * toast is shown.
     */
    public static void showAccountUpdateMessage(Context context, JSONObject response) {
        try {
            JSONObject object1 = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
            String error = object1.getString("error");

            if (error.equals("0")) {
                Log.d("Account info update", "success");
            } else {
                Log.d("Account info update", "error");
            }

            Toast.makeText(context, object1.getString("message"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First-row read of Account_name, with the same non-empty profile precondition as getBankName.
     */
    public static String getAccountName(Context context) {
        SQLiteDatabase db = getDatabase(context);

        Cursor cursor = db.rawQuery("Select * from profile", null);
        cursor.moveToFirst();

        String accountName = cursor.getString(cursor.getColumnIndex("Account_name"));
        cursor.close();
        return accountName;
    }

    /**
     * Stores each notification the server lists that is not yet in the notifications table. For
     * new ones of a known type, it also posts a system notification. A notification already stored
     * under its ID is neither re-inserted nor re-posted, so the 5000 ms retry after an error does
     * not repeat earlier ones.
     */
    public static void fetchNotifications(final Context context, final String userId) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context, null);
        final SQLiteDatabase db = helper.getWritableDatabase();

        String url = "https://api-host.example/terminal/thunda/fetch_my_notifications.php?user_id=" + userId;

        RequestQueue queue = Volley.newRequestQueue(context);

        JSONArray object = new JSONArray();

        try {
            JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(0, url, object, response -> {
                try {
                    JSONArray array = new JSONArray(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                    Log.d("TOGTAG", String.valueOf(array));

                    // A missing key in any entry throws a JSONException that ends the loop.
                    // Entries before it stay inserted and possibly posted.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object1 = array.getJSONObject(i);

                        String id = object1.getString("id");
                        String title = object1.getString("title");
                        String text = object1.getString("text");
                        String imageLink = object1.getString("image");
                        String dateSent = object1.getString("date_sent");

                        final String type;
                        type = object1.getString("type");

                        final String extra = object1.getString("extra");

                        // Seen is saved only when the row is first inserted. For rows already
                        // present, this loop does not update it.
                        int seen = object1.getInt("seen");

                        Cursor c = db.rawQuery("Select * from notifications where ID = ?", new String[]{id});
                        int count = c.getCount();
                        c.close();

                        if (count == 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("ID", id);
                            cv.put("Date_sent", dateSent);
                            cv.put("Local_custom_notification_image_uri", imageLink);
                            cv.put("Local_notification_title", title);
                            cv.put("Local_notification_text", text);
                            cv.put("Notification_type", type);
                            cv.put("Extra", extra);
                            cv.put("Seen", seen);

                            try {
                                db.insert("notifications", null, cv);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            // The millisecond clock is cast to int, which keeps only its low 32
                            // bits. The value is the notify id, so the image re-post below
                            // replaces this notification rather than adding a second one.
                            final int notificationNumber = (int) System.currentTimeMillis();

                            // Only these seven type codes lead to a system notification. Any other
                            // type is stored with no visible alert.
                            if (type.equals("ps")
                                    || type.equals("pr")
                                    || type.equals("l")
                                    || type.equals("u")
                                    || type.equals("s")
                                    || type.equals("j")
                                    || type.equals("v")
                            ) {
                                // Below API 26 nothing is shown for any type, because the
                                // notification is built only inside this branch.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                    final String uriImage = imageLink;

                                    String name = id;
                                    // One channel per notification, keyed by its ID. Creating a
                                    // channel whose ID already exists does not make a second one;
                                    // Android only refreshes its name and description.
                                    NotificationChannel mChannel = new NotificationChannel(name, "Thunda", NotificationManager.IMPORTANCE_DEFAULT);
                                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    notificationManager.createNotificationChannel(mChannel);

                                    // The builder uses the unescaped ID. This equals the created
                                    // channel's ID whenever the ID holds no backslash escapes.
                                    String CHANNEL_ID = StringEscapeUtils.unescapeJava(name);
                                    final String CHANNEL_NAME = StringEscapeUtils.unescapeJava(title);
                                    String CHANNEL_DESCRIPTION = StringEscapeUtils.unescapeJava(text);

                                    Intent intent;

                                    // "ps" and "pr" open HomeActivity with a "to" target and pass
                                    // the extra field as "id". Given the type filter above, "u" is
                                    // the only code that reaches the default branch.
                                    switch (type) {
                                        case "ps":
                                            intent = new Intent(context, HomeActivity.class);
                                            intent.putExtra("to", "passengers");
                                            intent.putExtra("id", extra);
                                            break;
                                        case "pr":
                                            intent = new Intent(context, HomeActivity.class);
                                            intent.putExtra("to", "products");
                                            intent.putExtra("id", extra);
                                            break;
                                        case "l":
                                        case "s":
                                            intent = new Intent(context, NotificationsActivity.class);
                                            break;
                                        case "j":
                                            intent = new Intent(context, JourneysActivity.class);
                                            break;
                                        case "v":
                                            intent = new Intent(context, VerificationActivity.class);
                                            break;
                                        default:
                                            intent = new Intent(context, HomeActivity.class);
                                            break;
                                    }

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                    // The task stack holds only this one intent, so pressing back
                                    // from the opened activity leaves the task rather than
                                    // returning to an app screen.
                                    stackBuilder.addNextIntent(intent);
                                    // Each notification's own request code, so that it keeps its own extras.
                                    final PendingIntent mPendingIntent = stackBuilder.getPendingIntent(
                                            id.hashCode(),
                                            PendingIntent.FLAG_ONE_SHOT);

                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                                    builder.setChannelId(CHANNEL_ID);
                                    builder.setContentIntent(mPendingIntent);
                                    builder.setContentTitle(CHANNEL_NAME);
                                    builder.setSmallIcon(R.drawable.ic_flash_on_black_24dp);
                                    builder.setContentText(CHANNEL_DESCRIPTION);
                                    // 16 is the auto-cancel flag
                                    builder.setAutoCancel(true);

                                    final NotificationCompat.Builder builder1 = builder;

                                    // If any settings row has Silent_notifs = 1, this notification
                                    // is silent. The static field keeps the value from the last
                                    // notification handled.
                                    Cursor c1 = db.rawQuery("Select * from settings where Silent_notifs = 1", null);
                                    int rows1 = c1.getCount();
                                    c1.close();

                                    if (rows1 > 0) {
                                        silentNotifs = true;
                                    } else {
                                        silentNotifs = false;
                                    }

                                    builder.setSilent(silentNotifs);
                                    // Order_notifs gates posting. With no settings row set to 1,
                                    // the notification is built but not posted here, and the image
                                    // callback below also skips its re-post.
                                    Cursor c2 = db.rawQuery("Select * from settings where Order_notifs = 1", null);

                                    final boolean orderNotifs = c2.getCount() > 0;
                                    // Built before the image loads, so the first post carries only
                                    // title, text and small icon.
                                    final Notification notification = builder.build();
                                    if (c2.getCount() > 0) {
                                        notificationManager.notify(notificationNumber, notification);
                                    }

                                    c2.close();

                                    // Loads the image at 200x200 and re-posts the notification with it as large icon
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        // Picasso requires into(Target) to be called on the main
                                        // thread, which is why the load is posted to the main
                                        // looper instead of running in this callback.
                                        Target target = new Target() {
                                            @Override
                                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                // The same builder and notify id are reused, so this
                                                // post replaces the text-only notification. If the
                                                // image fails to load, onBitmapFailed does nothing
                                                // and the text-only notification stays as it is.
                                                builder1.setContentIntent(mPendingIntent);
                                                builder1.setLargeIcon(bitmap);
                                                if (orderNotifs) notificationManager.notify(notificationNumber, builder1.build());
                                            }

                                            @Override
                                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                                            }

                                            @Override
                                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                            }
                                        };

                                        Picasso.get().load(uriImage).resize(200, 200).into(target);

                                    });

                                }
                            }
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }, error -> {
                // On error the queue is stopped and the whole fetch repeats after 5000 ms, with no
                // attempt limit.
                queue.stop();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    fetchNotifications(context, userId);
                }, 5000);
            });

            queue.add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Brings the signed-in user's stored card and bank details, driver record, journeys and
    // notifications up to date, as after a login.
    public static void syncUserData(Context context, String userId) {
        fetchCardInfo(context, userId);
        retrieveJourneys(context);
        // The driver table is refreshed only when profile already marks the user as a driver, i.e.
        // Driver = 1 or 'yes'. The four requests run independently, so their replies can land in
        // any order.
        if (isDriver(context)) {
            fetchDriver(context, userId);
        }
        fetchNotifications(context, userId);
    }

    // The code that verification.php has sent arrives as a notification of type "v".
    public static void onCodeSent(Context context, String userId) {
        fetchNotifications(context, userId);
    }

    /**
     * Shared accessor used by several readers. It returns whatever writable database the shared
     * helper instance hands out, rather than keeping one in a field.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context, null);
        return helper.getWritableDatabase();
    }

    /**
     * commit writes to disk before returning, so a read of "PendingAddress" right after this call
     * sees the new value.
     */
    public static void savePendingAddress(Context context, String address) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Pending", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("PendingAddress", address).commit();
    }

    /**
     * Picks the source by the total row count of profile, not by the filtered cursor. With zero
     * rows it returns defaults.App_ID; otherwise it returns the first non-empty User_id. For
     * example, one profile row whose User_id is '' gives a count of 1 but an empty cursor, so
     * getString throws.
     */
    public static String getUserId(Context context) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("Select * from profile where User_id != ''", null);

        long count = DatabaseUtils.queryNumEntries(db, "profile");

        String appId;

        if (count == 0) {

            Cursor cursor3 = db.rawQuery("Select * from defaults", null);
            cursor3.moveToFirst();
            appId = cursor3.getString(cursor3.getColumnIndex("App_ID"));
            cursor3.close();

        } else {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("User_id");
            appId = cursor.getString(columnIndex);
            cursor.close();
        }

        return appId;
    }

    /**
     * First-row read of Latest_version from defaults. isUpdateAvailable compares the same column
     * with the app's own version string.
     */
    public static String getLatestVersion(Context context) {
        Cursor cursor = DatabaseHelper.getInstance(context, null).getWritableDatabase().rawQuery("Select * from defaults", null);
        cursor.moveToFirst();
        String latestVersion = cursor.getString(cursor.getColumnIndex("Latest_version"));
        cursor.close();
        return latestVersion;
    }

    /**
     * The column is read as text and parsed. A NULL value makes parseDouble throw a
     * NullPointerException, and non-numeric text makes it throw a NumberFormatException.
     */
    public static double getCurrentLatitude(Context context) {
        Cursor productCursor = DatabaseHelper.getInstance(context, null).getWritableDatabase().rawQuery("Select * from profile", null);
        productCursor.moveToFirst();

        double currentLat = Double.parseDouble(productCursor.getString(productCursor.getColumnIndex("Current_location_Lat")));
        productCursor.close();

        return currentLat;
    }

    /**
     * Same parse as getCurrentLatitude, applied to Current_location_Long, the column
     * updateLocation writes the longitude to.
     */
    public static double getCurrentLongitude(Context context) {
        Cursor productCursor = DatabaseHelper.getInstance(context, null).getWritableDatabase().rawQuery("Select * from profile", null);
        productCursor.moveToFirst();

        double currentLat = Double.parseDouble(productCursor.getString(productCursor.getColumnIndex("Current_location_Long")));
        productCursor.close();

        return currentLat;
    }

    /**
     * First-row read of Username. hasProfile is the check that both this and User_id are
     * non-empty.
     */
    public static String getUsername(Context context) {
        Cursor cursor = DatabaseHelper.getInstance(context, null).getWritableDatabase().rawQuery("Select * from profile", null);
        cursor.moveToFirst();
        String username = cursor.getString(cursor.getColumnIndex("Username"));
        cursor.close();
        return username;
    }

    public static String getPhone(Context context) {
        Cursor cursor = DatabaseHelper.getInstance(context, null).getWritableDatabase().rawQuery("Select * from profile", null);
        cursor.moveToFirst();
        String phone = cursor.getString(cursor.getColumnIndex("Phone"));
        cursor.close();
        return phone;
    }

    /**
     * True when the driver table has at least one row, whatever its contents. fetchDriver uses it
     * to choose between update and insert.
     */
    public static boolean hasDriverRecord(Context context) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean driver = false;

        Cursor c = db.rawQuery("Select * From driver", null);

        int rows = c.getCount();
        c.close();

        if (rows > 0) {
            driver = true;
        }

        return driver;
    }

    /**
     * Requires both User_id and Username to be non-empty. A row with NULL in either also fails,
     * since comparing NULL with '' is not true in SQL.
     */
    public static boolean hasProfile(Context context) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean hasProfile = false;

        Cursor c = db.rawQuery("Select * from profile where User_id != '' And Username != ''", null);

        int rows = c.getCount();
        c.close();

        if (rows > 0) {
            hasProfile = true;
        }

        return hasProfile;
    }

    /**
     * Looks only at Completed = 0, so a cancelled journey that never completed still counts here.
     * This differs from the total retrieveJourneys computes, which leaves cancelled journeys out.
     */
    public static boolean hasIncompleteJourneys(Context context) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean driver = false;

        Cursor c = db.rawQuery("Select * from journey where Completed = 0", null);

        int rows = c.getCount();
        c.close();

        if (rows > 0) {
            driver = true;
        }

        return driver;
    }

    /**
     * Any difference between the two version strings counts as an update, whichever is newer. For
     * example, "1.4" against an older "1.3", or against a NULL stored value, gives true.
     */
    public static boolean isUpdateAvailable(Context context) {
        Cursor cursor = DatabaseHelper.getInstance(context, null).getWritableDatabase().rawQuery("Select * from defaults", null);
        cursor.moveToFirst();

        String currentVersion = context.getString(R.string.app_version);

        String latestVersion = cursor.getString(cursor.getColumnIndex("Latest_version"));
        cursor.close();

        boolean available = !currentVersion.equals(latestVersion);

        return available;
    }

    /**
     * Accepts either the integer 1 written by setDriverMode or the text 'yes'. LIMIT 1 keeps the
     * row count at 0 or 1.
     */
    public static boolean isDriver(Context context) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean driver = false;

        Cursor c = db.rawQuery("Select * from profile where Driver = 1 or Driver = 'yes' LIMIT 1", null);

        int rows = c.getCount();
        c.close();

        if (rows > 0) {
            driver = true;
        }

        return driver;
    }

}
