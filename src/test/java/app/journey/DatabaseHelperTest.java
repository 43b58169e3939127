/*
 * Checks under Robolectric that two callers of DatabaseHelper.getInstance can share the database:
 * one writes a row through its handle and closes that handle, and the other handle still reads the
 * row back.
 */
package app.journey;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void closingOneCallersHandleLeavesAnotherCallersOpen() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase held = DatabaseHelper.getInstance(context, null).getWritableDatabase();
        SQLiteDatabase other = DatabaseHelper.getInstance(context, null).getWritableDatabase();
        other.execSQL("CREATE TABLE IF NOT EXISTS profile(User_id VARCHAR PRIMARY KEY NOT NULL)");
        other.execSQL("INSERT INTO profile VALUES ('7')");
        // Closing this handle is the step under test; the query below reads through the handle
        // taken first.
        other.close();

        Cursor cursor = held.rawQuery("SELECT User_id FROM profile", null);
        cursor.moveToFirst();
        assertEquals("7", cursor.getString(0));
        cursor.close();
    }
}
