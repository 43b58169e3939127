/*
 * Passes each preference change, together with the database given at construction, to
 * SettingsActivity.SettingsFragment.advertNotifsChanged.
 */
package app.journey;

import android.database.sqlite.SQLiteDatabase;

import androidx.preference.Preference;

import market.veepee.thunda.SettingsActivity;

public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

    private final SQLiteDatabase database;

    public SettingsChangeListener(SQLiteDatabase database) {

        this.database = database;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {

        SettingsActivity.SettingsFragment.advertNotifsChanged(database, preference, newValue);

        // Returning true lets the preference save newValue after the handler runs.
        return true;
    }
}
