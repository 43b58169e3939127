/*
 * Binds an open SQLiteDatabase to a settings preference, so each change is passed to
 * SettingsFragment.silentNotifsChanged; returning true lets the preference keep the new value.
 */
package app.journey;

import android.database.sqlite.SQLiteDatabase;

import androidx.preference.Preference;

import market.veepee.thunda.SettingsActivity;

public final class DatabasePreferenceListener implements Preference.OnPreferenceChangeListener {
    private final SQLiteDatabase database;

    public DatabasePreferenceListener(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        SettingsActivity.SettingsFragment.silentNotifsChanged(database, preference, obj);
        return true;
    }
}
