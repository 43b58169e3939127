/*
 * Shows the journeys that are neither completed nor cancelled as cards, and reloads them from the
 * local database every five seconds. onCreateView inflates the layout and makes the first call to
 * loadJourneys. That call reads the journey table, builds Journey objects, and either shows them
 * in the RecyclerView or shows the empty placeholder with buttons to EmbarkActivity and
 * HistoryActivity. Each loadJourneys call posts the next one on the main-thread handler, so the
 * query and the UI update both run on the main thread. onDestroyView clears the pending post, so
 * the loop ends with the view.
 */
package market.veepee.thunda.ui.Journeys;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import app.journey.ServerRepository;
import app.journey.Journey;
import app.journey.CardJourneysAdapter;

import java.util.ArrayList;
import java.util.List;

import market.veepee.thunda.EmbarkActivity;
import market.veepee.thunda.HistoryActivity;
import market.veepee.thunda.R;

/**
 * A fragment whose only shared state is the journey list, the inflated view and the handler that
 * repeats loadJourneys.
 */
public class JourneysFragment extends Fragment {

    /**
     * Replaced by a fresh list on every reload, so it holds only the rows from the latest query.
     */
    public List<Journey> journeys;
    /**
     * Set in onCreateView before the first loadJourneys call; loadJourneys looks up every view
     * through it.
     */
    public View rootView;
    /** Runs the reload loop; its callbacks are removed with the view. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Rebuilds the whole list on each call rather than merging with the previous one, then
     * schedules its own next run.
     */
    public final void loadJourneys(final Context context) {

        final RecyclerView rcv = rootView.findViewById(R.id.recyclerViewJourney);

        // A new list is made each time; the adapter set by the previous call keeps its own
        // reference to the old list.
        journeys = new ArrayList<>();

        SQLiteDatabase database = ServerRepository.getDatabase(context);

        // Only open journeys are selected, so every row read below has Completed and Cancelled
        // equal to 0.
        Cursor cursor = database.rawQuery("Select * from journey where Completed = 0 and Cancelled = 0", null);

        // journeys was emptied just above, so size() is 0 and this branch is taken whenever the
        // query returned at least one row; zero rows go to the placeholder branch.
        if (cursor.getCount() > 0 && cursor.getCount() != journeys.size()) {
            while (cursor.moveToNext()) {


                // Column names must match the journey table exactly, because getColumnIndex
                // returns -1 for a name that is not in the result.
                String id = cursor.getString(cursor.getColumnIndex("ID"));
                String youAreDriver = cursor.getString(cursor.getColumnIndex("You_are_driver"));
                String driverId = cursor.getString(cursor.getColumnIndex("Driver_id"));
                String driverName = cursor.getString(cursor.getColumnIndex("Driver_name"));
                String image = cursor.getString(cursor.getColumnIndex("Image"));
                String realTimeStarted = cursor.getString(cursor.getColumnIndex("Real_time_started"));
                String realTimeElapsed = cursor.getString(cursor.getColumnIndex("Real_time_elapsed"));
                String realTimeRemaining = cursor.getString(cursor.getColumnIndex("Real_time_remaining"));
                String realTimeArrived = cursor.getString(cursor.getColumnIndex("Real_time_arrived"));
                String timeStarted = cursor.getString(cursor.getColumnIndex("Time_started"));
                String timeElapsed = cursor.getString(cursor.getColumnIndex("Time_elapsed"));
                String timeRemaining = cursor.getString(cursor.getColumnIndex("Time_remaining"));
                String timeArrived = cursor.getString(cursor.getColumnIndex("Time_arrived"));
                String dateScheduled = cursor.getString(cursor.getColumnIndex("Date_scheduled"));
                String dateEmbarked = cursor.getString(cursor.getColumnIndex("Date_embarked"));
                String dateArrived = cursor.getString(cursor.getColumnIndex("Date_arrived"));
                int cancelled = cursor.getInt(cursor.getColumnIndex("Cancelled"));
                int completed = cursor.getInt(cursor.getColumnIndex("Completed"));
                String amount = cursor.getString(cursor.getColumnIndex("Amount"));
                String fromLongitude = cursor.getString(cursor.getColumnIndex("From_lng"));
                String fromLatitude = cursor.getString(cursor.getColumnIndex("From_lat"));
                String toLongitude = cursor.getString(cursor.getColumnIndex("To_lng"));
                String toLatitude = cursor.getString(cursor.getColumnIndex("To_lat"));
                String distance = cursor.getString(cursor.getColumnIndex("Distance"));
                String delivereeType = cursor.getString(cursor.getColumnIndex("Deliveree_type"));
                String delivereeId = cursor.getString(cursor.getColumnIndex("Deliveree_id"));
                String address = cursor.getString(cursor.getColumnIndex("Address"));
                String addressDesc = cursor.getString(cursor.getColumnIndex("AddressDesc"));
                String dest = cursor.getString(cursor.getColumnIndex("Dest"));
                String destDesc = cursor.getString(cursor.getColumnIndex("DestDesc"));
                String driverPhone = cursor.getString(cursor.getColumnIndex("Driver_phone"));
                String driverEmail = cursor.getString(cursor.getColumnIndex("Driver_email"));
                String driveePhone = cursor.getString(cursor.getColumnIndex("Drivee_phone"));
                String driveeEmail = cursor.getString(cursor.getColumnIndex("Drivee_email"));
                String driveeName = cursor.getString(cursor.getColumnIndex("Drivee_name"));
                String paymentCode = cursor.getString(cursor.getColumnIndex("Payment_code"));
                String image2 = cursor.getString(cursor.getColumnIndex("Image2"));
                String sumary1 = cursor.getString(cursor.getColumnIndex("Summary1"));
                String summary2 = cursor.getString(cursor.getColumnIndex("Summary2"));

                // The values are passed by position, so their order must match the Journey
                // constructor's parameter order.
                Journey journey = new Journey(id, youAreDriver, driverId, driverName, image,
                        realTimeStarted, realTimeElapsed, realTimeRemaining, realTimeArrived,
                        timeStarted, timeElapsed, timeRemaining, timeArrived, dateScheduled,
                        dateEmbarked, dateArrived, cancelled, completed, amount, fromLongitude,
                        fromLatitude, toLongitude, toLatitude, distance, delivereeType, delivereeId,
                        address, addressDesc, dest, destDesc, driverPhone, driverEmail, driveePhone,
                        driveeEmail, driveeName, paymentCode, image2, sumary1, summary2);
                journeys.add(journey);

            }

            // The cursor is closed in both branches before any view is touched.
            cursor.close();

            // Hides the empty-state view so that only the list is visible.
            rootView.findViewById(R.id.nothing).setVisibility(View.GONE);

            rcv.setVisibility(View.VISIBLE);

            // A new adapter is set on every reload, for example every five seconds while rows
            // exist.
            rcv.setAdapter(new CardJourneysAdapter(context, journeys));

        }else {
            // Reached when no open journey exists.
            cursor.close();

            rootView.findViewById(R.id.nothing).setVisibility(View.VISIBLE);
            rcv.setVisibility(View.GONE);

            // The click listeners are set again on each empty reload; setOnClickListener replaces
            // the earlier listener, so the clicks do not pile up.
            rootView.findViewById(R.id.toEmbark).setOnClickListener(view -> {
                Intent embark = new Intent(context, EmbarkActivity.class);
                // The flag is sent as the string "true", so the receiver has to read it as a
                // String extra.
                embark.putExtra("new", "true");
                startActivity(embark);
            });


            rootView.findViewById(R.id.toHistory).setOnClickListener(view -> startActivity(new Intent(context, HistoryActivity.class)));
        }

        // Reload the list every five seconds.
        handler.postDelayed(() -> loadJourneys(context), 5000);
    }

    /**
     * rootView must be assigned before loadJourneys runs, because that method reads it straight
     * away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_journeys, container, false);

        Context context = rootView.getContext();

        // Starts the five-second reload loop for this view.
        loadJourneys(context);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The reload loop stops with the view; the next view starts it again.
        handler.removeCallbacksAndMessages(null);
        // The posts are removed before the superclass tears the view down, so no queued reload
        // runs against a destroyed view.
        super.onDestroyView();
    }
}
