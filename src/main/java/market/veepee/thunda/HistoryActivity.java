/*
 * Builds the history screen from the local database in onCreate. It copies completed journeys into
 * history, reads every history row into historyList and hands that list to HistoryAdapter. The
 * empty message is shown only when no rows come back.
 */
package market.veepee.thunda;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.journey.HistoryAdapter;
import app.journey.HistoryItem;
import app.journey.ServerRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The history list: the rows of the local history table, newest first, where each completed journey
 * of the journey table is first added once. Tapping a row opens its detail sheet (HistoryAdapter).
 */
public class HistoryActivity extends AppCompatActivity {

    public List<HistoryItem> historyList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        Toolbar toolbar = findViewById(R.id.toolbar_history);
        setSupportActionBar(toolbar);

        historyList = new ArrayList<>();
        SQLiteDatabase db = ServerRepository.getDatabase(this);
        // Maps Date_arrived to Date_sent, Image to the image uri, Summary1 to the title and
        // Summary2 to the text. History_type is left to its column default. INSERT OR IGNORE skips
        // any row that would break a uniqueness constraint of history, so a journey already copied
        // is not added again on a later visit.
        db.execSQL("INSERT OR IGNORE INTO history (ID, Date_sent, Local_custom_history_image_uri, Local_history_title, Local_history_text)"
                + " SELECT ID, Date_arrived, Image, Summary1, Summary2 FROM journey WHERE Completed = 1");
        Cursor cursor = db.rawQuery("Select * from history ORDER BY AI DESC", null);
        while (cursor.moveToNext()) {
            // getColumnIndex returns -1 for a missing column, and getString then throws, so
            // history must have all six of these columns.
            historyList.add(new HistoryItem(
                    cursor.getString(cursor.getColumnIndex("ID")),
                    cursor.getString(cursor.getColumnIndex("Date_sent")),
                    cursor.getString(cursor.getColumnIndex("Local_custom_history_image_uri")),
                    cursor.getString(cursor.getColumnIndex("Local_history_title")),
                    cursor.getString(cursor.getColumnIndex("Local_history_text")),
                    cursor.getString(cursor.getColumnIndex("History_type"))));
        }
        // Both are closed before the adapter is built; historyList already holds the strings, so
        // nothing later reads the cursor.
        cursor.close();
        db.close();

        findViewById(R.id.no_historyText).setVisibility(historyList.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recyclerViewHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(new HistoryAdapter(this, historyList));
    }
}
