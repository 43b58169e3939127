/*
 * Shows the user's notifications from the local notifications table and keeps that table in step
 * with the server by polling. onCreate fills the list from SQLite through displayNotifications,
 * then starts fetchNotifications. Each poll requests the server list and rewrites the table when
 * the row count differs from the last display. It then schedules itself again every 5 seconds
 * until the activity is destroyed. displayNotifications rebuilds the adapter and records
 * cachedCount and isLoaded, which the poll compares against. The menu offers a confirmed
 * server-side wipe that also empties the local table.
 */
package market.veepee.thunda;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.Volley;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import app.journey.ServerRepository;
import app.journey.core.Notification;
import app.journey.NotificationAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.text.StringEscapeUtils;
import androidx.core.content.ContextCompat;

public class NotificationsActivity extends AppCompatActivity {

    /**
     * isLoaded becomes true after the first displayNotifications. The poll rewrites the table only
     * while it is false or while cachedCount and serverCount differ.
     */
    public boolean isLoaded = false;
    /**
     * Obtained from ServerRepository in onCreate and fetched again before each rewrite;
     * displayNotifications needs it set before it queries.
     */
    public SQLiteDatabase db;
    /**
     * cachedCount is the row count of the last display; serverCount is the length of the last
     * server array.
     */
    public int cachedCount = 0, serverCount = 0;
    /**
     * Replaced by a new list on every displayNotifications call and handed to a new adapter.
     */
    public List<Notification> notificationList;
    public RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        //set custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_notifications);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        db = ServerRepository.getDatabase(NotificationsActivity.this);

        recyclerView = findViewById(R.id.recyclerViewNotifications);
        recyclerView.setClipToPadding(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        //display local notifications first
        displayNotifications(recyclerView);

        String userId = ServerRepository.getUserId(this);
        fetchNotifications(recyclerView, userId);
    }

    public final void fetchNotifications(RecyclerView recyclerView, String userId) {
        // The 5 s polling below ends once the screen is destroyed
        if (isDestroyed()) return;
        // The spinner is shown at each poll; after a failed request it stays visible until a later
        // poll succeeds.
        findViewById(R.id.progressBarNotifications).setVisibility(View.VISIBLE);

        String url = "https://backend.example/terminal/thunda/fetch_my_notifications.php?user_id=" + userId;
        RequestQueue requestQueue = Volley.newRequestQueue(NotificationsActivity.this);
        JSONArray jsonArray1 = new JSONArray();

        // Method 0 is Volley's GET, with the empty JSONArray passed as the body.
        Request jsonArrayRequest = new JsonArrayRequest(0, url, jsonArray1, jsonArray -> {
            // Each poll makes its own queue; stopping it ends its threads
            requestQueue.stop();
            try {
                // The array is printed to text, its Java escapes are unescaped, and it is parsed
                // again before use.
                JSONArray jsonArray2 = new JSONArray(StringEscapeUtils.unescapeJava(String.valueOf(jsonArray)));
                serverCount = jsonArray2.length();

                // isLoaded is already true after onCreate, so the rewrite in practice depends on
                // the counts. For example, cachedCount 3 and serverCount 4 wipes the table and
                // reinserts all four rows, while 3 and 3 leaves the table and list as they are.
                if ((cachedCount != serverCount) || !isLoaded) {

                    //not same so clean it up and re-read
                    db = ServerRepository.getDatabase(NotificationsActivity.this);
                    db.execSQL("Delete From notifications");
                    for (int i = 0; i < jsonArray2.length(); i++) {
                        JSONObject jsonObject = jsonArray2.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String local_notification_title = jsonObject.getString("title");
                        String local_notification_message = jsonObject.getString("text");
                        String local_custom_notification_image_uri = jsonObject.getString("image");
                        String notification_date_sent = jsonObject.getString("date_sent");
                        String notification_type = jsonObject.getString("type");
                        String seen = jsonObject.getString("seen");
                        String extra = jsonObject.getString("extra");

                        ContentValues cv = new ContentValues();
                        cv.put("ID", id);
                        cv.put("Date_sent", notification_date_sent);
                        cv.put("Local_custom_notification_image_uri", local_custom_notification_image_uri);
                        cv.put("Local_notification_title", local_notification_title);
                        cv.put("Local_notification_text", local_notification_message);
                        cv.put("Notification_type", notification_type);
                        cv.put("Seen", seen);
                        cv.put("Extra", extra);
                        // A failed insert is logged and skipped, so the remaining rows are still
                        // stored.
                        try {
                            db.insert("notifications", null, cv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    notificationList.clear();
                    displayNotifications(recyclerView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached whether or not the JSON parsed, so a bad response still hides the spinner
            // and keeps the poll going.
            findViewById(R.id.progressBarNotifications).setVisibility(View.GONE);
            // The next poll is posted to the main looper 5000 ms later; the isDestroyed check at
            // the top ends the chain.
            new Handler(Looper.getMainLooper()).postDelayed(() -> fetchNotifications(recyclerView, userId), 5000);
        }, error -> {
            // On failure the queue is stopped, requests tagged "TAG" are cancelled and its disk
            // cache is cleared. The poll then retries after the same 5 s delay.
            requestQueue.stop();
            requestQueue.cancelAll("TAG");
            ((DiskBasedCache) requestQueue.getCache()).clear();
            new Handler(Looper.getMainLooper()).postDelayed(() -> fetchNotifications(recyclerView, userId), 5000);
        });

        // The tag lets cancelAll("TAG") in the error path find this request.
        jsonArrayRequest.setTag("TAG");
        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Rebuilds the whole list from the table each time, ordered by AI descending, and attaches a
     * fresh adapter.
     */
    public final void displayNotifications(RecyclerView recyclerView) {
        notificationList = new ArrayList<>();
        findViewById(R.id.progressBarNotifications).setVisibility(View.VISIBLE);
        Cursor cursor = db.rawQuery("Select * from notifications ORDER BY AI DESC", null);
        int unread = 0;
        // An empty table shows the no-notifications text instead of the list.
        if (cursor.getCount() > 0) {
            findViewById(R.id.no_notificationsText).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_notificationsText).setVisibility(View.VISIBLE);
        }
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("ID"));
            String date_sent = cursor.getString(cursor.getColumnIndex("Date_sent"));
            String local_custom_notification_image_uri = cursor.getString(cursor.getColumnIndex("Local_custom_notification_image_uri"));
            String local_notification_title = cursor.getString(cursor.getColumnIndex("Local_notification_title"));
            String local_notification_message = cursor.getString(cursor.getColumnIndex("Local_notification_text"));
            String notification_type = cursor.getString(cursor.getColumnIndex("Notification_type"));
            // Seen is read as an integer, and 0 counts as unread. For example, rows with Seen 0, 1
            // and 0 give "2 unread".
            int is_read = cursor.getInt(cursor.getColumnIndex("Seen"));
            String extra = cursor.getString(cursor.getColumnIndex("Extra"));

            if (is_read == 0) {
                unread++;
            }

            notificationList.add(new Notification(id, date_sent, local_custom_notification_image_uri, local_notification_title, local_notification_message, notification_type, is_read, extra));
        }

        final TextView notif_count = findViewById(R.id.unreadCount);
        String unread_msg = unread + " unread";
        notif_count.setText(unread_msg);

        NotificationAdapter adapter = new NotificationAdapter(NotificationsActivity.this, notificationList);
        recyclerView.setAdapter(adapter);
        // These two values are what the next poll compares against serverCount.
        isLoaded = true;
        cachedCount = cursor.getCount();
        cursor.close();
        findViewById(R.id.progressBarNotifications).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notifications, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The positive button is labelled "No" and only dismisses; the negative button, labelled
        // "Yes", performs the delete.
        if (id == R.id.notif_empty) {
            AlertDialog.Builder alert = new AlertDialog.Builder(NotificationsActivity.this)
                    .setTitle("Delete all notifications")
                    .setMessage("This will wipe off all your notifications in this list and it cannot be undone. Continue?")
                    .setPositiveButton("No", (dialog, which) -> dialog.dismiss())
                    .setNegativeButton("Yes", (dialog, which) -> {
                        //delete from server by clicking yes!
                        String startURL = "https://backend.example/terminal/thunda/empty_notifications.php?user_id=";
                        String endURL = ServerRepository.getUserId(NotificationsActivity.this);
                        String url = startURL + endURL;
                        RequestQueue requestQueue = Volley.newRequestQueue(NotificationsActivity.this);
                        JSONObject jsonObject1 = new JSONObject();

                        // A GET with an empty JSON body; the response is unescaped and parsed
                        // again like the poll's.
                        Request jsonObjectRequest = new JsonObjectRequest(0, url, jsonObject1, response -> {
                            try {
                                JSONObject jsonObject = new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                                int errorNo = jsonObject.getInt("error");
                                // Only error 0 clears the local rows; any other code shows the
                                // server's message. The visible list is not rebuilt here. When the
                                // next poll returns an empty array, serverCount 0 differs from any
                                // non-zero cachedCount, and the list is redisplayed empty.
                                if (errorNo == 0) {
                                    //remove locally also
                                    db.execSQL("Delete From notifications");
                                    final TextView notif_count = findViewById(R.id.unreadCount);
                                    notif_count.setText("0 unread");
                                    Toast.makeText(NotificationsActivity.this, "Cleared!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                String message = jsonObject.getString("message");
                                Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, error -> {
                            // Connection failures stop this queue, cancel its tagged requests and
                            // clear its cache before telling the user to try again.
                            requestQueue.stop();
                            requestQueue.cancelAll("TAG");
                            ((DiskBasedCache) requestQueue.getCache()).clear();
                            Toast.makeText(NotificationsActivity.this, "Unable to connect. Try again", Toast.LENGTH_SHORT).show();
                        });

                        jsonObjectRequest.setTag("TAG");
                        requestQueue.add(jsonObjectRequest);
                    })
                    .setIcon(ContextCompat.getDrawable(this, R.drawable.ic_warning_black_24dp));
            AlertDialog dialog = alert.create();
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
