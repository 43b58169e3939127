package app.journey;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's local cache, thunda.db, whose tables WelcomeActivity creates on first launch.
 * Each call gives a helper of its own, so a caller that closes its database leaves the handles
 * that other callers still hold for their callbacks open.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "thunda.db";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context, SQLiteDatabase.CursorFactory factory) {
        return new DatabaseHelper(context, factory);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema is WelcomeActivity's, made before any helper opens the file.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
