/*
 * Binds a list of history entries to cards in a RecyclerView, each showing date, title, body and a
 * Glide-loaded image. A tap on a card copies that entry into HistoryDetailSheet's static fields
 * and opens the sheet. It then sets the row's Seen column to 1 in the history table and recolours
 * the card to colorBG. The adapter keeps the list it was given, so the item count and each bound
 * position always read that same list object.
 */
package app.journey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentActivity;

import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import market.veepee.thunda.R;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    /**
     * Rows in display order; the position passed to onBindViewHolder indexes this list directly,
     * and getItemCount returns its size.
     */
    public List<HistoryItem> historyItems;

    public HistoryAdapter(Context context, List<HistoryItem> historyItems) {
        this.context = context;
        this.historyItems = historyItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // RecyclerView reuses each holder made here for other positions, which is why
        // onBindViewHolder resets the listener, texts and image on every bind.
        View view = LayoutInflater.from(context).inflate(R.layout.history_item,null);
        return new HistoryHolder(view);
    }


    /**
     * Each failed load schedules another attempt 3 seconds later on the main thread. This repeats
     * for as long as loads keep failing, with no attempt limit.
     * It stops once img1 is bound to another image or cleared with its screen.
     */
    public final void loadImage(final Context context, final String imageUrl, final RequestOptions options, final ImageView img1) {
        // Glide cancels any earlier request on img1 when a new one is set into it, which is what
        // makes the request check in the retry see a rebound view.
        Glide.with(context).asBitmap().load(imageUrl).apply(options).listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                // Retry loading the image after a delay
                // (not once the view has been bound to another image, or cleared with its screen)
                Request failed = target.getRequest();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> { if (target.getRequest() == failed) loadImage(context, imageUrl, options, img1); }, 3000);
                // Returning false lets Glide carry on as normal, so the error drawable from
                // options is shown while the retry waits.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                // Returning false leaves Glide to put the bitmap into img1 itself.
                return false;
            }
        }).into(img1);
    }

    @SuppressLint("IntentReset")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HistoryHolder holder = (HistoryHolder) viewHolder;
        HistoryItem item = historyItems.get(i);
        // Captured at bind time, so the click always updates the row that was bound here, even if
        // the list shifts later.
        String itemId = item.id;

        @SuppressLint("IntentReset") View.OnClickListener listener = v -> {
            String id = item.id;
            String status = item.status;
            String title = item.title;
            String body = item.body;

            // These fields are static and shared by every HistoryDetailSheet, so each tap
            // overwrites the values left by the previous tap; they are set before show so they
            // already hold this item when the sheet is created.
            HistoryDetailSheet.historyId = item.id;
            HistoryDetailSheet.titleText = title;
            HistoryDetailSheet.bodyText = body;

            // context must be a FragmentActivity, otherwise this cast throws ClassCastException.
            new HistoryDetailSheet().show(((FragmentActivity) context).getSupportFragmentManager(), "History: "+ id);

            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context, null);
            final SQLiteDatabase db = databaseHelper.getWritableDatabase();


            // The ID is bound as a parameter, not spliced into the SQL, so any text in the id is
            // matched literally.
            db.execSQL("UPDATE history SET Seen = 1 WHERE ID = ?", new Object[]{String.valueOf(itemId)});
            db.close();
            // Recolours this holder's views directly, so the seen state shows without rebinding or
            // notifying the adapter.
            holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBG));
            holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorBG));
        };

        holder.cardLayout.setOnClickListener(listener);

        holder.dateText.setText(item.date);
        holder.titleText.setText(item.title);
        holder.bodyText.setText(item.body);

        // The dummy drawable is shown both while loading and after a failed load, until a retry
        // succeeds.
        final RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.dummy).error(R.drawable.dummy);

        // Each bind starts a new load into the holder's ImageView, which also stops any pending
        // retry left from the position the holder showed before.
        this.loadImage(context, item.imageUrl, options, holder.imageView);


    }

    @Override
    public int getItemCount() {
        return historyItems.size();
    }

    /**
     * Looks up the row's views once per holder, so binds reuse them instead of searching the view
     * tree each time.
     */
    public static class HistoryHolder extends RecyclerView.ViewHolder{
        public MaterialCardView cardView;
        public TextView dateText, titleText, bodyText;
        public LinearLayout cardLayout;
        public ImageView imageView;

        public HistoryHolder(View view) {
            super(view);
            this.cardView = view.findViewById(R.id.historyCard);
            this.dateText = view.findViewById(R.id.historyDate);
            this.titleText = view.findViewById(R.id.historyTitle);
            this.bodyText = view.findViewById(R.id.historyBody);
            this.imageView = view.findViewById(R.id.historyImage);
            this.cardLayout = view.findViewById(R.id.historyCardLinearLayout);

        }
    }
}
