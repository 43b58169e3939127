/*
 * Runs as a sticky foreground service whose single notification carries an inline Reply action.
 * Tapping the notification and sending a reply both launch EmbarkActivity through the same pending
 * intent. Each start command builds the channel and notification again and calls startForeground
 * with id 1, which replaces the notification already shown instead of adding another.
 */
package market.veepee.thunda;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

/**
 * The driving assistant ("agbero" in Settings): a foreground service whose notification (id 1)
 * asks where the user is. The inline reply (RemoteInput key "query") opens EmbarkActivity, which
 * keeps the text as the pending address, cancels the notification and restarts this service.
 */
public class DrivingAssistant extends Service {

    public static final String CHANNEL_ID = "agbero";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O; creating one with an existing id does
        // not duplicate it, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Driving assistant", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        Intent embark = new Intent(this, EmbarkActivity.class);
        embark.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT keeps one PendingIntent across starts, with its
        // extras refreshed each time.
        PendingIntent replyIntent = PendingIntent.getActivity(this, 1, embark, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteInput remoteInput = new RemoteInput.Builder("query").setLabel("Your address").build();
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(R.drawable.ic_flash_on_black_24dp, "Reply", replyIntent)
                .addRemoteInput(remoteInput).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_flash_on_black_24dp);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("Where are you? Reply with your address to book a ride.");
        builder.setContentIntent(replyIntent);
        builder.addAction(reply);
        startForeground(1, builder.build());
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so there is no binder to return.
        return null;
    }
}
