/*
 * Binds an open SQLiteDatabase to a settings preference, so each change is passed to
 * SettingsFragment.orderNotifsChanged; returning true lets the preference store the new value.
 */
package app.journey;

import android.database.sqlite.SQLiteDatabase;

import androidx.preference.Preference;

import market.veepee.thunda.SettingsActivity;

public final class DatabaseSettingListener implements Preference.OnPreferenceChangeListener {
    private final SQLiteDatabase database;

    public DatabaseSettingListener(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        SettingsActivity.SettingsFragment.orderNotifsChanged(database, preference, obj);
        return true;
    }
}
