/*
 * Dialog click listener that starts the stored Intent from the stored Context; the dialog and the
 * clicked button index passed to onClick are ignored.
 */
package app.journey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class ActivityLaunchListener implements DialogInterface.OnClickListener {

    private final Context context;
    private final Intent intent;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        context.startActivity(intent);
    }

    public ActivityLaunchListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }
}
