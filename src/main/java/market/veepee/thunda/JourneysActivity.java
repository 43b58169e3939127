/*
 * Shows the user's open journeys (rows whose Completed and Cancelled are both 0) from a local
 * SQLite journey table, and keeps that table in step with a list from the server. onCreate draws
 * the cached rows first. fetchJourneys then sends a Volley GET whose reply replaces the whole
 * table and calls showJourneys to rebuild the list. showJourneys sets journeysLoaded and posts
 * scheduleRefresh, which calls retryFetchJourneys once a load is done, so fetch, show and schedule
 * form a polling loop of about 5 s; failures post retries instead. The loops share isVisible,
 * journeysLoaded and requestPending: requestPending keeps at most one request in flight, and
 * isVisible ends each loop once the screen stops.
 */
package market.veepee.thunda;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.Volley;

import com.google.android.material.snackbar.Snackbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import common.util.net.connectivity.NetworkUtils;

import app.journey.DatabaseHelper;
import app.journey.Journey;
import app.journey.JourneysAdapter;
import app.journey.ServerRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.text.StringEscapeUtils;

public class JourneysActivity extends AppCompatActivity {

    /**
     * This instance's own: its onStop sets it false. Delayed fetch, retry and refresh callbacks
     * check it, and stop once it is false.
     */
    public boolean isVisible = true;
    /**
     * Set true at the end of each showJourneys and cleared by retryFetchJourneys before it
     * fetches. scheduleRefresh re-posts itself every 5 s while this is false, and both failure
     * branches of the request post a retry only while it is false.
     */
    public boolean journeysLoaded = false;
    /**
     * True from the moment a Volley request is enqueued until its success or error callback ends.
     * While true, fetchJourneys sends nothing and posts no retry, so the callbacks of the request
     * in flight carry the loop on.
     */
    public boolean requestPending;

    /**
     * Replaced by a new list on each showJourneys call and handed to a new JourneysAdapter, so
     * earlier adapters keep their own older list.
     */
    public List<Journey> journeys;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reset here so a new instance, such as the one started by a swipe refresh, begins with no
        // load done and no request in flight.
        journeysLoaded = false;
        requestPending = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journeys);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Window w = getWindow();
        w.setNavigationBarColor(ContextCompat.getColor(JourneysActivity.this, R.color.colorPrimary));
        w.setStatusBarColor(ContextCompat.getColor(JourneysActivity.this, R.color.colorPrimary));

        Toolbar toolbar = findViewById(R.id.toolbar_journeys);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so requireNonNull turns a missing
        // action bar into an immediate failure here.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        RecyclerView recyclerView = findViewById(R.id.recyclerViewJourneys);
        recyclerView.setClipToPadding(false);
        // Orientation 1 is LinearLayoutManager.VERTICAL, and false keeps items in normal,
        // non-reversed order.
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(this,1,false);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Draws whatever the journey table already holds before any network call, so cached trips
        // show offline. This also sets journeysLoaded to true and posts the first delayed
        // scheduleRefresh.
        showJourneys(recyclerView);

        // Shown after showJourneys, which hides it. fetchJourneys hides it again at its first step
        // while the screen is visible.
        findViewById(R.id.progressBarJourneys).setVisibility(View.VISIBLE);
        // Without a network the fetch is skipped here, but scheduleRefresh below still reaches
        // fetchJourneys through retryFetchJourneys, whose offline branch shows the snackbar and
        // posts retries.
        if (NetworkUtils.isNetworkAvailable(this)) {
            fetchJourneys( this,ServerRepository.getUserId(JourneysActivity.this),recyclerView);
        }
        // Runs at once while journeysLoaded is already true, so it calls retryFetchJourneys
        // immediately. If the fetch above enqueued a request, requestPending makes that second
        // fetch send nothing.
        scheduleRefresh(recyclerView);
    }


    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: instead of popping the back stack, this screen
        // finishes and opens HomeActivity with the same two extras the floating button sends.
        Intent intent = new Intent(JourneysActivity.this,HomeActivity.class);
        intent.putExtra("new","true");
        intent.putExtra("from_journeys","true");
        finish();
        startActivity(intent);
    }

    /**
     * Downloads the user's journeys, rewrites the local table and redraws through showJourneys.
     * user_id becomes the user_id query value. After success or error the queue is stopped and
     * requestPending is cleared. A parse failure or a network error posts retryFetchJourneys in 5
     * s while journeysLoaded is false, and the offline branch posts one when no request is
     * pending.
     */
    public final void fetchJourneys(final Context context,String user_id,final RecyclerView recyclerView){
        if (isVisible) {
            findViewById(R.id.progressBarJourneys).setVisibility(View.GONE);
        }

        // Opened before the request so the success callback can use the same database handle.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(JourneysActivity.this,null);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        if (NetworkUtils.isNetworkAvailable(context) && isVisible) {

            String URL = "https://www.service.example/api/get_journeys.php?user_id="+
                    user_id;
            if(!requestPending){
                try {
                    // Each fetch makes its own queue. Both callbacks cancel the requests tagged
                    // TAG and stop the queue, so a queue lives only as long as its one request.
                    RequestQueue rq = Volley.newRequestQueue(context);
                    JSONArray jsonObject = new JSONArray();

                    // Method 0 is Request.Method.GET. Volley delivers both callbacks on the main
                    // thread, so they can touch views directly and cannot run before
                    // requestPending is set below.
                    Request obrq = new JsonArrayRequest(0,URL,jsonObject,response -> {

                        try {
                            // The reply array is turned back into text, Java escape sequences in
                            // it (such as backslash-u Unicode escapes) are unescaped, and the
                            // result is parsed again.
                            JSONArray responseArray = new JSONArray(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                            // Replace the local journey cache with the server's list
                            db.execSQL("Delete from journey");
                            // getString and getInt throw JSONException for a missing key, which
                            // ends this loop. The delete has already run, so the table then holds
                            // only the rows inserted before that element.
                            for (int i=0 ; i<responseArray.length() ; i++) {
                                JSONObject jsonObject1 = responseArray.getJSONObject(i);
                                String id = jsonObject1.getString("journey_id");
                                String youAreDriver = jsonObject1.getString("you_are_driver");
                                String driverId = jsonObject1.getString("driver_id");
                                String driverName = jsonObject1.getString("driver_name");
                                String image = jsonObject1.getString("image");
                                String realTimeStarted = jsonObject1.getString("real_time_started");
                                String realTimeElapsed = jsonObject1.getString("real_time_elapsed");
                                String realTimeRemaining = jsonObject1.getString("real_time_remaining");
                                String realTimeArrived = jsonObject1.getString("real_time_arrived");
                                String timeStarted = jsonObject1.getString("time_started");
                                String timeElapsed = jsonObject1.getString("time_elapsed");
                                String timeRemaining = jsonObject1.getString("time_remaining");
                                String timeArrived = jsonObject1.getString("time_arrived");
                                String dateScheduled = jsonObject1.getString("date_scheduled");
                                String dateEmbarked = jsonObject1.getString("date_embarked");
                                String dateArrived = jsonObject1.getString("date_arrived");
                                // Read as ints because showJourneys filters on these columns being
                                // 0. getInt also accepts numeric strings such as "0".
                                int cancelled = jsonObject1.getInt("cancelled");
                                int completed = jsonObject1.getInt("completed");
                                String amount = jsonObject1.getString("amount");
                                String fromLng = jsonObject1.getString("from_lng");
                                String fromLat = jsonObject1.getString("from_lat");
                                String toLng = jsonObject1.getString("to_lng");
                                String toLat = jsonObject1.getString("to_lat");
                                String distance = jsonObject1.getString("distance");
                                String delivereeType = jsonObject1.getString("deliveree_type");
                                String delivereeId = jsonObject1.getString("deliveree_id");
                                String address = jsonObject1.getString("address");
                                String addressDesc = jsonObject1.getString("address_desc");
                                String dest = jsonObject1.getString("dest");
                                String destDesc = jsonObject1.getString("dest_desc");
                                String driver_phone = jsonObject1.getString("driver_phone");
                                String driver_email = jsonObject1.getString("driver_email");
                                String drivee_phone = jsonObject1.getString("drivee_phone");
                                String drivee_email = jsonObject1.getString("drivee_email");
                                String drivee_name = jsonObject1.getString("drivee_name");
                                String payment_code = jsonObject1.getString("payment_code");
                                String image2 = jsonObject1.getString("image2");
                                String summary1 = jsonObject1.getString("summary1");
                                String summary2 = jsonObject1.getString("summary2");

                                // Keys are the table's column names and must match the names
                                // showJourneys reads back with getColumnIndex.
                                ContentValues client = new ContentValues();
                                client.put("ID", id);
                                client.put("You_are_driver", youAreDriver);
                                client.put("Driver_id", driverId);
                                client.put("Driver_name", driverName);
                                client.put("Image", image);
                                client.put("Real_time_started", realTimeStarted);
                                client.put("Real_time_elapsed", realTimeElapsed);
                                client.put("Real_time_remaining", realTimeRemaining);
                                client.put("Real_time_arrived", realTimeArrived);
                                client.put("Time_started", timeStarted);
                                client.put("Time_elapsed", timeElapsed);
                                client.put("Time_remaining", timeRemaining);
                                client.put("Time_arrived", timeArrived);
                                client.put("Date_scheduled", dateScheduled);
                                client.put("Date_embarked", dateEmbarked);
                                client.put("Date_arrived", dateArrived);
                                client.put("Cancelled", cancelled);
                                client.put("Completed", completed);
                                client.put("Amount", amount);
                                client.put("From_lng", fromLng);
                                client.put("From_lat", fromLat);
                                client.put("To_lng", toLng);
                                client.put("To_lat", toLat);
                                client.put("Distance", distance);
                                client.put("Deliveree_id", delivereeId);
                                client.put("Deliveree_type", delivereeType);
                                client.put("Address", address);
                                client.put("AddressDesc", addressDesc);
                                client.put("Dest", dest);
                                client.put("DestDesc", destDesc);
                                client.put("Driver_phone", driver_phone);
                                client.put("Driver_email", driver_email);
                                client.put("Drivee_phone", drivee_phone);
                                client.put("Drivee_email", drivee_email);
                                client.put("Drivee_name", drivee_name);
                                client.put("Payment_code", payment_code);
                                client.put("Image2", image2);
                                client.put("Summary1", summary1);
                                client.put("Summary2", summary2);

                                try {
                                    // SQLiteDatabase.insert returns -1 instead of throwing on most
                                    // failures, such as a constraint violation, so this catch
                                    // seldom runs.
                                    db.insert("journey", null, client);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            // showJourneys sets this warning again from isNetworkAvailable, so hiding it here
                            // only matters until that call.
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                TextView warningTextView = findViewById(R.id.journeysWarning);
                                if (warningTextView.getVisibility() == View.VISIBLE) {
                                    warningTextView.setVisibility(View.GONE);
                                }
                            }

                            // Rebuilds the list from the freshly written table. This sets
                            // journeysLoaded and posts the next scheduleRefresh, which keeps the
                            // polling loop going.
                            showJourneys(recyclerView);
                            Log.d("Retrieve Journeys", "Successful | "+responseArray.toString());
                        }catch (JSONException e){
                            e.printStackTrace();
                            // Retry later unless the list has already been shown
                            if (!journeysLoaded) {
                                // Re-enters through retryFetchJourneys, so the isVisible check
                                // applies before the next attempt.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> retryFetchJourneys(context,user_id,recyclerView),5000);
                            }
                        }

                        // Reached after both the parsed and the unparsable reply. Clearing
                        // requestPending below lets the next fetchJourneys send a request.
                        rq.cancelAll("TAG");
                        rq.stop();
                        findViewById(R.id.progressBarJourneys).setVisibility(View.GONE);
                        requestPending = false;
                    }, error -> {
                        Log.d("Retrieve Journeys", "Failed");
                        rq.cancelAll("TAG");
                        rq.stop();
                        // Retries the fetch in 5 s, as the unparsable-reply branch does.
                        // journeysLoaded is false here, since retryFetchJourneys cleared it.
                        if (!journeysLoaded) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> retryFetchJourneys(context,user_id,recyclerView),5000);
                        }
                        // Shown after a failure. The next fetchJourneys hides it at its start if
                        // the screen is visible.
                        findViewById(R.id.progressBarJourneys).setVisibility(View.VISIBLE);
                        requestPending = false;
                    });
                    // The cancelAll calls in both callbacks match this tag.
                    obrq.setTag("TAG");
                    rq.add(obrq);
                    // Set after rq.add(obrq) returns. If building or enqueueing throws, the catch
                    // below resets it.
                    requestPending = true;
                } catch (Exception e){
                    e.printStackTrace();
                    // Clears the flag so a later fetchJourneys can send again.
                    requestPending = false;
                }
            }
        } else {
            // Here isNetworkAvailable failed or the screen is hidden. The snackbar is shown only when visible,
            // and a retry is posted in 5 s unless a request is still pending.
            if (isVisible) {
                findViewById(R.id.progressBarJourneys).setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.journeysMother), "No internet connection", Snackbar.LENGTH_LONG).show();
            }
            if(!requestPending){
                // The retry re-checks isVisible, so while the screen is hidden this chain ends
                // after one 5 s step.
                new Handler(Looper.getMainLooper()).postDelayed(() -> retryFetchJourneys(context,user_id,recyclerView),5000);
            }
        }
    }

    /**
     * Fetches again with this activity and the user id read fresh from ServerRepository. The
     * context and user_id parameters are passed only to the 3 s retry posted when an exception is
     * thrown. Does nothing once the screen is hidden, which is how the retry chains end.
     */
    public final void retryFetchJourneys(final Context context, String user_id, final RecyclerView recyclerView){
        if (isVisible){
            try{
                // Cleared before fetching so scheduleRefresh waits until showJourneys has run
                // again, and so the failure callbacks may post their retry.
                journeysLoaded = false;
                fetchJourneys( this,ServerRepository.getUserId(JourneysActivity.this),recyclerView);

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(JourneysActivity.this,null);
                final SQLiteDatabase db = databaseHelper.getWritableDatabase();
                Cursor cl = db.rawQuery("Select * from journey where Completed = 0 And Cancelled = 0", null);

                int num;
                if (cl.getCount() >= 2){
                    num = cl.getCount();
                } else{
                    num = cl.getCount();
                }

                cl.close();
            } catch (Exception e){
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).postDelayed(() -> retryFetchJourneys(context,user_id,recyclerView),3000);
            }
        }
    }

    /**
     * Reads every open row, builds Journey objects from them and installs a new adapter. It makes
     * no network call itself and uses isNetworkAvailable only to show or hide the warning that the
     * rows may be out of date.
     */
    public final void showJourneys(RecyclerView recyclerView) {
        journeys = new ArrayList<>();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(JourneysActivity.this,null);
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // Only rows with Completed and Cancelled both 0 are listed, so the count text below counts
        // open trips, not every stored row.
        final Cursor cl = db.rawQuery("Select * from journey where Completed = 0 and Cancelled = 0", null);

        // Offline, the warning text is set here and stays until a later showJourneys finds the
        // network back.
        if (!NetworkUtils.isNetworkAvailable(JourneysActivity.this)) {
            findViewById(R.id.journeysWarning).setVisibility(View.VISIBLE);

            TextView warningTextView = findViewById(R.id.journeysWarning);
            warningTextView.setVisibility(View.VISIBLE);
            warningTextView.setText("The results below might be wrong.\nTurn on your internet connection to see the actual records");

        } else {
            findViewById(R.id.journeysWarning).setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.howManyJourneys)).setText(cl.getCount()+" trip(s) total");

        // With rows, the list view (something) replaces the empty view (nothing). The cursor
        // starts before the first row, so moveToNext visits each row once.
        if (cl.getCount() > 0) {

            while (cl.moveToNext()) {
                // Each column is looked up by the name fetchJourneys wrote, so renaming a column
                // needs both places changed.
                String journeyId = cl.getString(cl.getColumnIndex("ID"));
                String youAreDriver = cl.getString(cl.getColumnIndex("You_are_driver"));
                String driverId = cl.getString(cl.getColumnIndex("Driver_id"));
                String driverName = cl.getString(cl.getColumnIndex("Driver_name"));
                String image = cl.getString(cl.getColumnIndex("Image"));
                String realTimeStarted = cl.getString(cl.getColumnIndex("Real_time_started"));
                String realTimeElapsed = cl.getString(cl.getColumnIndex("Real_time_elapsed"));
                String realTimeRemaining = cl.getString(cl.getColumnIndex("Real_time_remaining"));
                String realTimeArrived = cl.getString(cl.getColumnIndex("Real_time_arrived"));
                String timeStarted = cl.getString(cl.getColumnIndex("Time_started"));
                String timeElapsed = cl.getString(cl.getColumnIndex("Time_elapsed"));
                String timeRemaining = cl.getString(cl.getColumnIndex("Time_remaining"));
                String timeArrived = cl.getString(cl.getColumnIndex("Time_arrived"));
                String dateScheduled = cl.getString(cl.getColumnIndex("Date_scheduled"));
                String dateEmbarked = cl.getString(cl.getColumnIndex("Date_embarked"));
                String dateArrived = cl.getString(cl.getColumnIndex("Date_arrived"));
                int cancelled = cl.getInt(cl.getColumnIndex("Cancelled"));
                int completed = cl.getInt(cl.getColumnIndex("Completed"));
                String amount = cl.getString(cl.getColumnIndex("Amount"));
                String fromLng = cl.getString(cl.getColumnIndex("From_lng"));
                String fromLat = cl.getString(cl.getColumnIndex("From_lat"));
                String toLng = cl.getString(cl.getColumnIndex("To_lng"));
                String toLat = cl.getString(cl.getColumnIndex("To_lat"));
                String distance = cl.getString(cl.getColumnIndex("Distance"));
                String delivereeType = cl.getString(cl.getColumnIndex("Deliveree_type"));
                String delivereeId = cl.getString(cl.getColumnIndex("Deliveree_id"));
                String address = cl.getString(cl.getColumnIndex("Address"));
                String addressDesc = cl.getString(cl.getColumnIndex("AddressDesc"));
                String dest = cl.getString(cl.getColumnIndex("Dest"));
                String destDesc = cl.getString(cl.getColumnIndex("DestDesc"));
                String driver_phone = cl.getString(cl.getColumnIndex("Driver_phone"));
                String driver_email = cl.getString(cl.getColumnIndex("Driver_email"));
                String drivee_phone = cl.getString(cl.getColumnIndex("Drivee_phone"));
                String drivee_email = cl.getString(cl.getColumnIndex("Drivee_email"));
                String drivee_name = cl.getString(cl.getColumnIndex("Drivee_name"));
                String payment_code = cl.getString(cl.getColumnIndex("Payment_code"));
                String image2 = cl.getString(cl.getColumnIndex("Image2"));
                String summary1 = cl.getString(cl.getColumnIndex("Summary1"));
                String summary2 = cl.getString(cl.getColumnIndex("Summary2"));

                // The argument order must match the Journey constructor. cancelled and completed
                // are always 0 here because of the query filter.
                journeys.add(new Journey(journeyId,youAreDriver,driverId,driverName,image,realTimeStarted,
                        realTimeElapsed,realTimeRemaining,realTimeArrived,timeStarted,timeElapsed,
                        timeRemaining,timeArrived,dateScheduled,dateEmbarked,dateArrived,cancelled,
                        completed,amount,fromLng,fromLat,toLng,toLat,distance,delivereeType,delivereeId,
                        address,addressDesc,dest,destDesc,driver_phone,driver_email,drivee_phone,
                        drivee_email,drivee_name,payment_code,image2,summary1,summary2));
            }
            findViewById(R.id.nothing).setVisibility(View.GONE);
            findViewById(R.id.something).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.nothing).setVisibility(View.VISIBLE);
            findViewById(R.id.something).setVisibility(View.GONE);

            // The empty view's buttons are wired only in this branch. Each call with no rows sets
            // them again, which just replaces the listeners.
            findViewById(R.id.toEmbark).setOnClickListener(v -> {
                Intent intent = new Intent(JourneysActivity.this,EmbarkActivity.class);
                intent.putExtra("from_journeys","true");
                intent.putExtra("new","true");
                startActivity(intent);
            });

            // Non-drivers are sent to AccountActivity with driver=true, and drivers go to
            // HomeActivity.
            if (!ServerRepository.isDriver(JourneysActivity.this)) {
                findViewById(R.id.toHome).setOnClickListener(v -> {
                    Intent intent = new Intent(JourneysActivity.this, AccountActivity.class);
                    intent.putExtra("driver", "true");
                    startActivity(intent);
                });
            } else {
                findViewById(R.id.toHome).setOnClickListener(v -> startActivity(new Intent(JourneysActivity.this, HomeActivity.class)));
            }
        }
        cl.close();


        // A new adapter per call, instead of notifying the old one, so the view shows exactly the
        // list just built.
        JourneysAdapter journeysAdapter = new JourneysAdapter(JourneysActivity.this, journeys);
        recyclerView.setAdapter(journeysAdapter);
        // Marks a load as done so the next scheduleRefresh fetches again instead of waiting.
        journeysLoaded = true;
        findViewById(R.id.progressBarJourneys).setVisibility(View.GONE);
        // Each call posts its own scheduleRefresh, so the chain from onCreate and those from
        // successful fetches can run side by side. requestPending keeps them to one request at a
        // time.
        new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleRefresh(recyclerView),5000);
    }

    /**
     * Sets the swipe and button listeners, then either fetches (when a load has finished) or
     * checks again in 5 s. It stops without re-posting once the screen is hidden.
     */
    public final void scheduleRefresh(final RecyclerView recyclerView){
        if (isVisible) {
            final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
            // A refresh restarts this screen. The finished instance stops and its loops end
            // through isVisible, and the new instance starts from onCreate with the cached table.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                Intent intent = new Intent(JourneysActivity.this, JourneysActivity.class);
                finish();
                startActivity(intent);
                // Turns the spinner off after 3 s, on the finished instance's layout.
                new Handler(Looper.getMainLooper()).postDelayed(() -> swipeRefreshLayout.setRefreshing(false),3000);
            });

            // Unlike onBackPressed, this does not finish the screen. The screen only stops, so its
            // loops end through isVisible.
            findViewById(R.id.fabJourneys).setOnClickListener(v -> {
                Intent intent = new Intent(JourneysActivity.this, HomeActivity.class);
                intent.putExtra("new","true");
                intent.putExtra("from_journeys","true");
                startActivity(intent);
            });

            // journeysLoaded is false between retryFetchJourneys and the next showJourneys, so
            // this waits in 5 s steps until that load completes.
            if (journeysLoaded) {
                retryFetchJourneys(JourneysActivity.this,ServerRepository.getUserId(JourneysActivity.this),recyclerView);
            }

            else {
                new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleRefresh(recyclerView), 5000);
            }
        }
    }

    @Override
    public void onStart() {
        // Only sets the flag. A delayed callback that was posted earlier and runs after this sees
        // true and goes on, but chains that ended while the screen was hidden are not restarted
        // here.
        isVisible = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        // Set before super, so any callback that runs after this sees the screen as hidden.
        isVisible = false;
        super.onStop();
    }
}
