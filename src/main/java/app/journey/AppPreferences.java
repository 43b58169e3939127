/*
 * Opens a fixed set of private SharedPreferences files by name and keeps one reader and one
 * long-lived Editor for each in public fields, so callers either use those fields directly or go
 * through the few helpers at the bottom. Setters put one boolean into the matching file's shared
 * editor and commit it at once. Getters read with a hard-coded default when the key is absent.
 * Because each editor is shared, anything a caller has put into it but not yet written goes out
 * with the next commit or apply that any code makes on that editor.
 */
package app.journey;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Backs the "thunda-welcome" file, where setFirstTimeLaunch stores the IsFirstTimeLaunch flag.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public SharedPreferences drivePrefs;
    public SharedPreferences.Editor driveEditor;

    public SharedPreferences agberoPrefs;
    public SharedPreferences.Editor agberoEditor;


    public SharedPreferences prefs1;
    public SharedPreferences.Editor prefs1Editor;


    public SharedPreferences prefs2;
    public SharedPreferences.Editor prefs2Editor;


    public SharedPreferences prefs3;
    public SharedPreferences.Editor prefs3Editor;

    public SharedPreferences excellentPrefs;
    public SharedPreferences.Editor excellentEditor;


    public SharedPreferences prefs4;
    public SharedPreferences.Editor prefs4Editor;


    public SharedPreferences prefs5;
    public SharedPreferences.Editor prefs5Editor;


    public SharedPreferences prefs6;
    public SharedPreferences.Editor prefs6Editor;


    public SharedPreferences prefs7;
    public SharedPreferences.Editor prefs7Editor;


    public SharedPreferences prefs8;
    public SharedPreferences.Editor prefs8Editor;


    public SharedPreferences prefs9;
    public SharedPreferences.Editor prefs9Editor;


    public SharedPreferences prefs10;
    public SharedPreferences.Editor prefs10Editor;


    public SharedPreferences prefs11;
    public SharedPreferences.Editor prefs11Editor;


    public SharedPreferences driverPrefs;
    public SharedPreferences.Editor driverEditor;

    public SharedPreferences introSoundPrefs;
    public SharedPreferences.Editor introSoundEditor;

    /**
     * Opens seventeen files with MODE_PRIVATE. Android hands back the same preferences object for
     * a given name within a process, so several AppPreferences instances share the same underlying
     * data.
     */
    public AppPreferences(Context context){

        prefs = context.getSharedPreferences("thunda-welcome", Context.MODE_PRIVATE);
        drivePrefs = context.getSharedPreferences("drive",Context.MODE_PRIVATE);
        agberoPrefs = context.getSharedPreferences("agbero", Context.MODE_PRIVATE);
        prefs1 = context.getSharedPreferences("1", Context.MODE_PRIVATE);
        prefs2 = context.getSharedPreferences("2", Context.MODE_PRIVATE);
        prefs3 = context.getSharedPreferences("3", Context.MODE_PRIVATE);
        excellentPrefs = context.getSharedPreferences("Excellent", Context.MODE_PRIVATE);
        prefs4 = context.getSharedPreferences("4", Context.MODE_PRIVATE);
        prefs5 = context.getSharedPreferences("5", Context.MODE_PRIVATE);
        prefs6 = context.getSharedPreferences("6", Context.MODE_PRIVATE);
        prefs7 = context.getSharedPreferences("7", Context.MODE_PRIVATE);
        prefs8 = context.getSharedPreferences("8", Context.MODE_PRIVATE);
        prefs9 = context.getSharedPreferences("9", Context.MODE_PRIVATE);
        prefs10 = context.getSharedPreferences("10", Context.MODE_PRIVATE);
        prefs11 = context.getSharedPreferences("11", Context.MODE_PRIVATE);
        driverPrefs = context.getSharedPreferences("driver", Context.MODE_PRIVATE);
        introSoundPrefs = context.getSharedPreferences("introSound", Context.MODE_PRIVATE);

        // Each editor is created once and reused by later setters. apply() runs here before
        // anything has been put, so the stored values stay as they were.
        editor = prefs.edit();
        editor.apply();

        driveEditor = drivePrefs.edit();
        driveEditor.apply();

        agberoEditor = agberoPrefs.edit();
        agberoEditor.apply();

        prefs1Editor = prefs1.edit();
        prefs1Editor.apply();

        prefs2Editor = prefs2.edit();
        prefs2Editor.apply();

        prefs3Editor = prefs3.edit();
        prefs3Editor.apply();

        excellentEditor = excellentPrefs.edit();
        excellentEditor.apply();

        prefs4Editor = prefs4.edit();
        prefs4Editor.apply();

        prefs5Editor = prefs5.edit();
        prefs5Editor.apply();

        prefs6Editor = prefs6.edit();
        prefs6Editor.apply();

        prefs7Editor = prefs7.edit();
        prefs7Editor.apply();

        prefs8Editor = prefs8.edit();
        prefs8Editor.apply();

        prefs9Editor = prefs9.edit();
        prefs9Editor.apply();

        prefs10Editor = prefs10.edit();
        prefs10Editor.apply();

        prefs11Editor = prefs11.edit();
        prefs11Editor.apply();

        driverEditor = driverPrefs.edit();
        driverEditor.apply();

        introSoundEditor = introSoundPrefs.edit();
        introSoundEditor.apply();
    }

    /**
     * commit() blocks until the write finishes, and its boolean result is dropped, so the caller
     * is not told whether the write succeeded.
     */
    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean("IsFirstTimeLaunch",isFirstTime);
        editor.commit();
    }

    /**
     * Stores key "driver" in the "driver" file, which isDriver reads back.
     */
    public void setDriver(boolean driver) {
        driverEditor.putBoolean("driver",driver);
        driverEditor.commit();
    }

    /**
     * Returns false until setDriver has stored a value, as on a fresh install.
     */
    public boolean isDriver() {
        return driverPrefs.getBoolean("driver",false);
    }

    /**
     * Writes key "introSound" in the file of the same name; this class has no matching getter.
     */
    public void setIntroSoundEnabled(boolean enabled) {
        introSoundEditor.putBoolean("introSound",enabled);
        introSoundEditor.commit();
    }

    /**
     * Defaults to true, so the feature counts as on until something stores false under "agbero";
     * no method here writes that key.
     */
    public boolean isAgberoEnabled() {
        return agberoPrefs.getBoolean("agbero",true);
    }
}
