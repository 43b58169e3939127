/*
 * Feeds a RecyclerView with notification cards, colors each card by its seen flag and loads its
 * image through Glide. Tapping a card opens a dialog whose second button and label depend on the
 * notification's type code. The same tap marks the row seen in the local notifications table,
 * reports the view to the server with a GET request and repaints the card as seen. Images that
 * fail to load are retried every 3000 ms for as long as the view still holds that request.
 */
package app.journey;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;


import com.google.android.material.card.MaterialCardView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import app.journey.core.Notification;

import market.veepee.thunda.AccountActivity;
import market.veepee.thunda.HistoryActivity;
import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.R;
import market.veepee.thunda.UpdateActivity;
import market.veepee.thunda.VerificationActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.text.StringEscapeUtils;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    public Context context;
    public List<Notification> notifications;

    public NotificationAdapter(Context context, List<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @NonNull
    @Override
    public NotificationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with no parent drops the layout_ attributes on the item layout's root view, so
        // RecyclerView supplies default layout params instead.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.notification_item, null);
        return new NotificationAdapter.NotificationHolder(view);
    }

    /**
     * Looks up each child view once, when the item view is inflated, so rebinding a recycled
     * holder only sets values.
     */
    public static class NotificationHolder extends RecyclerView.ViewHolder {

        public MaterialCardView cardView;
        public TextView dateText, titleText, bodyText;
        public ImageView imageView;
        public LinearLayout cardLayout;
        public NotificationHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.notificationCard);
            dateText = itemView.findViewById(R.id.notifDate);
            titleText = itemView.findViewById(R.id.notifTitle);
            bodyText = itemView.findViewById(R.id.notifBody);
            imageView = itemView.findViewById(R.id.notifImage);
            cardLayout = itemView.findViewById(R.id.notificationCardLinearLayout);
        }
    }

    @SuppressLint("IntentReset")
    @Override
    public void onBindViewHolder(@NonNull NotificationAdapter.NotificationHolder holder, int position) {

          Notification notification = notifications.get(position);

        String id = notification.id;
         String type = notification.type;
         int Seen =  notification.seen;


        // A seen value of 1 paints both views colorBG; any other value, such as 0, gets a red card
        // with a white inner layout.
        if (Seen == 1 || Seen == 1){
            holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.colorBG));
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context,R.color.colorBG));
        } else {
            holder.cardView.setCardBackgroundColor(Color.RED);
            holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.colorWhite));
        }

        // The listener is set again on every bind and captures that bind's notification, id and
        // type, so a tap acts on the notification most recently bound to this holder.
        holder.cardLayout.setOnClickListener(v -> {

            Intent intent = null;
            String action = "Ok";

            // Each type code picks an intent and a label for the dialog's second button; switching
            // on a null type throws NullPointerException.
            switch (type){
                case "j":
                    intent = new Intent(context, JourneyActivity.class);
                    intent.putExtra("journey_id",notification.referenceId);
                    action = "Show me";
                    break;
                case "su":case "ts":
                    intent = new Intent(context, HistoryActivity.class);
                    action = "History";
                    break;
                // The codes "c" and "vpm" and any unknown code leave intent null, so the dialog
                // shows only Ok.
                case "c":
                    break;
                case "v":
                    intent = new Intent(context, VerificationActivity.class);
                    intent.putExtra("type", "verification");
                    action = "Verify";
                    break;
                case "pr":
                    intent = new Intent(context, HomeActivity.class);
                    intent.putExtra("id",notification.referenceId);
                    intent.putExtra("to","products");
                    action = "Check";
                    break;
                case "pa":case "ps":
                    intent = new Intent(context, HomeActivity.class);
                    intent.putExtra("id",notification.referenceId);
                    intent.putExtra("to","passengers");
                    action = "Check";
                    break;
                // setType replaces the mailto Uri given to the constructor, so the address reaches
                // the mail app only through EXTRA_EMAIL, with the other fields taken from the
                // parsed mailto string; the IntentReset suppression on this method covers that.
                case "ab":case "db":
                    MailTo mailTo = MailTo.parse("mailto: support@mail.example");
                    String recipient = mailTo.getTo();
                    String subject = mailTo.getSubject();
                    String body = mailTo.getBody();
                    String cc = mailTo.getCc();
                    intent = new Intent(android.content.Intent.ACTION_SEND,Uri.parse("mailto: support@mail.example"));
                    intent.setType("application/octet-stream");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {recipient});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, body);
                    intent.putExtra(Intent.EXTRA_CC, cc);
                    action = "Disagree";
                    break;
                case "l":
                    intent = new Intent(context, AccountActivity.class);
                    // This toast appears as soon as the card is tapped, alongside the dialog, not
                    // after the user picks a button.
                    Toast.makeText(context,"You may want to change your password",Toast.LENGTH_LONG).show();
                    action = "Take action";
                    break;
                case "u":
                    intent = new Intent(context, UpdateActivity.class);
                    action = "Update";
                    break;
                case "vpm":
                    action = "View";
                    break;
                default:
                    break;
            }

            final String actionCopy = action;

            // Ok only dismisses the dialog. The second button exists only when an intent was
            // chosen, and it launches that intent through ActivityLaunchListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(notification.title)
            .setMessage(notification.body)
            .setPositiveButton("Ok",DismissClickListener.INSTANCE);

            if (intent != null) {
                builder.setNegativeButton(actionCopy,new ActivityLaunchListener(context,intent));
            }
            builder.setIcon(context.getDrawable(R.drawable.ic_notifications_black_24dp));

            builder.create();
            builder.show();

            // Only the "ab" and "db" branches set this label, so the e-mail hint appears for those
            // two codes alone.
            if (actionCopy.equals("Disagree")) {Toast.makeText(context,"Please e-mail your complain to us",Toast.LENGTH_LONG).show();}

            // Marks the row seen locally right away, whether or not the server call below
            // succeeds.
            SQLiteDatabase database = DatabaseHelper.getInstance(context,null).getWritableDatabase();
            database.execSQL("UPDATE notifications SET Seen = 1 WHERE ID = ?",
                    new Object[] {id});


            Context context = this.context;
            String notif_id = notification.id;

            // The response callback runs later on the main thread, after database has been closed
            // below, and it writes through this handle instead.
            SQLiteDatabase db = ServerRepository.getDatabase(context);

            // The server call and the later update both use the tapped notification's id.
            String seenString = "https://api.example/terminal/app/seen_notification.php?user_id=" + ServerRepository.getUserId(context) + "&notif_id=" + notif_id;
            // A new queue is made on each tap and is stopped by whichever listener fires, because
            // it carries only this one request.
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            JSONObject loginResponse = new JSONObject();

            // On failure the queue stops and its disk cache is emptied; the cast holds because
            // Volley.newRequestQueue backs its queue with a DiskBasedCache. The local row stays
            // seen from the earlier update.
            Response.ErrorListener queueStopArrayErrorListener = error -> {
                requestQueue.stop();
                DiskBasedCache cache = (DiskBasedCache) requestQueue.getCache();
                cache.clear();
            };

            // Method 0 is GET, sent with an empty JSON object as the body.
            JsonObjectRequest loginRequest = new JsonObjectRequest(0, seenString, loginResponse, response -> {
                requestQueue.stop();

                try {

                    // The parsed object is discarded. The parse only gates the update: if it
                    // throws JSONException, the update is skipped and the exception is printed.
                    new JSONObject(StringEscapeUtils.unescapeJava(String.valueOf(response)));

                    db.execSQL("Update notifications Set Seen = 1 Where ID = ?", new Object[] {notif_id});

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, queueStopArrayErrorListener);
            requestQueue.add(loginRequest);
            // This close runs before the request completes; the response callback does not use
            // this handle.
            database.close();


            // Repaints the card directly; notification.seen in the list is left as it was.
            holder.cardLayout.setBackgroundColor(ContextCompat.getColor(this.context,R.color.colorBG));
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(this.context,R.color.colorBG));

        });

        holder.dateText.setText(notification.date);
        holder.titleText.setText(notification.title);
        holder.bodyText.setText(notification.body);

        // The dummy drawable shows while the image loads and again after each failure, until a
        // retry succeeds.
        RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.drawable.dummy).error(R.drawable.dummy);

        String url = notification.imageUrl;

        loadImage(context,url,requestOptions,holder.imageView);

    }

    public final void loadImage(Context context, String url, RequestOptions requestOptions, ImageView imageView){
        // The try catches exceptions thrown while the request starts, such as Glide.with on a
        // destroyed activity; failures during the load arrive in onLoadFailed instead.
        try {
            // Load image, retrying after a delay when loading fails
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .apply(requestOptions)
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // Retries on the main thread 3000 ms later with the same arguments,
                            // for as long as this callback keeps firing.
                            // A retry is dropped once the view has been bound to another image or cleared with its screen.
                            Request failed = target.getRequest();
                            new Handler(Looper.getMainLooper()).postDelayed((() -> { if (target.getRequest() == failed) loadImage(context,url,requestOptions,imageView); }),3000);
                            // Returning false lets Glide still put the error drawable into the
                            // view.
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the bitmap into the view as usual.
                            return false;
                        }
                    })
                    .into(imageView);

        } catch (Exception exception){
            exception.printStackTrace();

        }
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so the caller must notify the adapter after changing it.
        return notifications.size();
    }
}
