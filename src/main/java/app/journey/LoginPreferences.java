/*
 * Opens the private "LOGIN" preference file with one editor. loginAttempts lives only in this
 * object and restarts at 0 with each new instance.
 */
package app.journey;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginPreferences {

    public SharedPreferences loginPreferences;
    public SharedPreferences.Editor loginEditor;

    public int loginAttempts = 0;

    public LoginPreferences(Context context){

        loginPreferences = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        loginEditor = loginPreferences.edit();
    }
}
