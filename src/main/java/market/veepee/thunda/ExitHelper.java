package market.veepee.thunda;

import android.os.Process;

/**
 * Leaves the app from a back handler. The callers pass nothing, so it ends the app's own process.
 */
public class ExitHelper {

    public static void exit() {
        Process.killProcess(Process.myPid());
    }

    /** Back pressed where there is nothing left to go back to: the same as exit(). */
    public static void handleBackPress() {
        exit();
    }
}
