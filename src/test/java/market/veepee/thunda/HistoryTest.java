package market.veepee.thunda;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The history list (the local history table) and a row's detail sheet. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void schema() throws Exception {
        Host.start();
        Host.launch();
    }

    private static void history(String id, String title, String text) {
        ContentValues row = new ContentValues();
        row.put("ID", id);
        row.put("Date_sent", "2024-05-01 10:00");
        row.put("Local_custom_history_image_uri", "https://backend.example/terminal/thunda/images/h" + id + ".png");
        row.put("Local_history_title", title);
        row.put("Local_history_text", text);
        Host.db().insert("history", null, row);
    }

    @Test
    public void aRowOpensItsDetailSheetAndIsMarkedSeen() {
        history("h1", "Ride to Yaba", "You paid 1,500");
        history("h2", "Ride to Ikeja", "You paid 2,000");
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewHistory);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);

        assertEquals(View.GONE, screen.findViewById(R.id.no_historyText).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.historyCardLinearLayout).performClick();
        Host.idle(1);

        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("History: h1");
        assertEquals("Ride to Yaba", ((TextView) sheet.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("You paid 1,500", ((TextView) sheet.getView().findViewById(R.id.body)).getText().toString());
        Cursor seen = Host.db().rawQuery("SELECT * FROM history WHERE Seen = 1", null);
        seen.moveToFirst();
        assertEquals("h1", seen.getString(seen.getColumnIndex("ID")));
        assertEquals(1, seen.getCount());
        seen.close();
    }

    @Test
    public void noHistorySaysSo() {
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_historyText).getVisibility());
    }
}
