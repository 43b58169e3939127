package market.veepee.thunda;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.BackendServer;

/** A driver with an account on the backend stand-in, signed in on this device, and a rider he can serve. */
public final class Drivers {
    public static final String PHONE = "08031112222", PASSWORD = "drive-safe-1", DEVICE = "dev-driver-1";
    public static final String RIDER = "08034445555";

    private Drivers() {
    }

    /** Seeds the driver and the rider on the backend, signs the driver in locally and launches the app: Home. */
    public static HomeActivity home() throws Exception {
        BackendServer.addUser(PHONE, PASSWORD, "Dayo", "Driver");
        BackendServer.addDriver(PHONE, "Toyota", "LAG-123-XY", "LIC-77");
        BackendServer.bindDevice(DEVICE, PHONE);
        BackendServer.addUser(RIDER, "ride-along-1", "Rita", "Rider");
        Host.launch();
        SQLiteDatabase db = Host.db();
        ContentValues profile = new ContentValues();
        profile.put("User_id", DEVICE);
        profile.put("Username", "Dayo Driver");
        profile.put("Phone", PHONE);
        profile.put("Logged_in", 1);
        profile.put("Account_balance", "₦0");
        db.insert("profile", null, profile);
        ContentValues driver = new ContentValues();
        driver.put("ID", "d1");
        db.insert("driver", null, driver);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Activity> screens = Host.launch();
        return (HomeActivity) screens.get(screens.size() - 1);
    }
}
