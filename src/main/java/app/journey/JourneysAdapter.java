/*
 * Binds a list of Journey records to list rows, with the same three cases as the card adapter:
 * unpaid with no driver, unpaid with a driver, and paid. It differs in several ways: rows show a
 * driver line, have no stroke color, and give paid rows no image tap. The image-to-media-store
 * copy is written inline in the click listener. Selector taps cast the context to
 * JourneysActivity, so this adapter only works when hosted there. loadImage retries failed loads
 * every 3000 ms until the view is rebound.
 */
package app.journey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

import market.veepee.thunda.ImageViewerActivity;
import market.veepee.thunda.JourneyActivity;
import market.veepee.thunda.JourneysActivity;
import market.veepee.thunda.R;

public class JourneysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for Glide, inflation and starting activities. It must be a JourneysActivity for
     * selector taps and a FragmentActivity for the payment sheet.
     */
    public Context context;
    /**
     * The constructor stores the reference as given; rows are read from it by position on each
     * bind.
     */
    public List<Journey> journeys;

    /**
     * Caches the row's child views, found once per inflation, including the driver line the card
     * layout lacks.
     */
    public static class JourneyViewHolder extends RecyclerView.ViewHolder{
        public LinearLayout selectorLayout;
        public TextView nameText;
        public TextView locationText;
        public TextView destinationText;
        public TextView timerText;
        public ImageView imageView;
        public RelativeLayout waitingView;
        public TextView driverText;

        public JourneyViewHolder(View itemView){
            super(itemView);

            selectorLayout = itemView.findViewById(R.id.selector);
            nameText = itemView.findViewById(R.id.name);
            locationText = itemView.findViewById(R.id.location);
            destinationText = itemView.findViewById(R.id.destination);
            timerText = itemView.findViewById(R.id.timer);
            imageView = itemView.findViewById(R.id.image);
            waitingView = itemView.findViewById(R.id.waiting);
            driverText = itemView.findViewById(R.id.driver);
        }
    }

    /**
     * Loads url into imageView. Each failure posts another attempt 3000 ms later on the main
     * thread, with no limit on attempts. An exception while building the request is printed and
     * otherwise dropped.
     * The attempts stop once imageView is bound to another image or cleared with its screen.
     */
    public final void loadImage(final Context context, final String url, final RequestOptions options, final ImageView imageView){
        // If a retry fires after the hosting activity is destroyed, Glide.with can throw, and the
        // catch ends the chain.
        try {
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .apply(options)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {

                            // retry loading the image after 3 seconds
                            // (not once the view has been bound to another image, or cleared with its screen)
                            final Request failed = target.getRequest();
                            // Posting on the main looper keeps the retry's request on the UI
                            // thread, whatever thread reported the failure.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (target.getRequest() == failed) loadImage(context, url, options, imageView);
                                }
                            }, 3000L);

                            // false lets Glide still show the error drawable from the options
                            // until the next attempt.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            // false leaves Glide to set the loaded bitmap on the view itself.
                            return false;
                        }

                    })
                    .into(imageView);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * paid and driver must be non-null, since equals is called on them. For example, paid "no" and
     * driver "" leave the driver line reading "Driver: " and make only the waiting view tappable.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Safe because onCreateViewHolder only creates JourneyViewHolder instances.
        JourneyViewHolder viewHolder = (JourneyViewHolder) holder;

        final Journey journey = journeys.get(position);

        // The dummy drawable fills the image while loading and after each failure, until a retry
        // succeeds.
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.dummy)
                .error(R.drawable.dummy);

        if(journey.paid.equals("no")){ //unpaid

            if(journey.driver.equals("")){ //no driver

                // A recycled row may come from a journey with a driver: show the waiting view and
                // drop that journey's taps.
                viewHolder.waitingView.setVisibility(View.VISIBLE);
                viewHolder.imageView.setOnClickListener(null);
                viewHolder.selectorLayout.setOnClickListener(null);

                loadImage(context, journey.imageUrl, options, viewHolder.imageView);

                viewHolder.nameText.setText(journey.name);
                viewHolder.driverText.setText("Driver: "+journey.driver);
                viewHolder.locationText.setText("Location: "+journey.location);
                viewHolder.destinationText.setText("Destination: "+journey.destination);
                viewHolder.timerText.setText(journey.timer);

                viewHolder.waitingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The sheet gets its journey through this static field, set just before
                        // show, so the last tapped row wins.
                        PaymentCodeFragment.journeyId = journey.id;
                        PaymentCodeFragment bottomSheet = new PaymentCodeFragment();
                        // context must be a FragmentActivity here. The tag carries the id, e.g.
                        // "ModalBottomSheet: 42" for journey 42.
                        bottomSheet.show(((FragmentActivity)context).getSupportFragmentManager(), "ModalBottomSheet: "+journey.id);
                    }
                });

            } else { //driver yes, paid no

                // Hides an overlay a recycled row may still show from a journey without a driver.
                viewHolder.waitingView.setVisibility(View.GONE);

                loadImage(context, journey.imageUrl, options, viewHolder.imageView);

                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Assumes a bitmap has loaded. The placeholder or error drawable is not
                        // guaranteed to be a BitmapDrawable.
                        Bitmap bitmap = ((BitmapDrawable) viewHolder.imageView.getDrawable().getCurrent()).getBitmap();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        // Inserts the bitmap into the shared image collection under a random
                        // UUID-based title and returns the new item's uri as a string.
                        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, ".".concat(UUID.randomUUID().toString()).concat(".png"), "pendingImage");
                        Uri uri = Uri.parse(String.valueOf(path));

                        // The viewer gets this media store uri, plus the remote url as the
                        // "original" extra.
                        if(!String.valueOf(uri).equals("")) {
                            Intent intent = new Intent(context, ImageViewerActivity.class);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("original", journey.imageUrl);
                            context.startActivity(intent);
                        }
                    }
                });

                viewHolder.nameText.setText(journey.name);
                viewHolder.driverText.setText("Driver: "+journey.driver);
                viewHolder.locationText.setText("Location: "+journey.location);
                viewHolder.destinationText.setText("Destination: "+journey.destination);
                viewHolder.timerText.setText(journey.timer);

                viewHolder.selectorLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // finish only schedules the list's end, so startActivity from the same
                        // context right after still runs. The journey screen gets journey_id and
                        // from_journeys "true".
                        Intent intent = new Intent(context.getApplicationContext(), JourneyActivity.class);
                        intent.putExtra("journey_id", journey.id);
                        intent.putExtra("from_journeys", "true");
                        ((JourneysActivity)context).finish();
                        context.startActivity(intent);
                    }
                });

            }

        } else { //paid

            // Paid journeys never show the waiting overlay.
            viewHolder.waitingView.setVisibility(View.GONE);
            // Paid rows open no image viewer, whatever row this one was before.
            viewHolder.imageView.setOnClickListener(null);

            loadImage(context, journey.imageUrl, options, viewHolder.imageView);

            viewHolder.nameText.setText(journey.name);
            viewHolder.driverText.setText("Driver: "+journey.driver);
            viewHolder.locationText.setText("Location: "+journey.location);
            viewHolder.destinationText.setText("Destination: "+journey.destination);
            viewHolder.timerText.setText(journey.timer);

            viewHolder.selectorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same navigation as unpaid rows with a driver: paid rows still open the
                    // journey screen.
                    Intent intent = new Intent(context.getApplicationContext(), JourneyActivity.class);
                    intent.putExtra("journey_id", journey.id);
                    intent.putExtra("from_journeys", "true");
                    ((JourneysActivity)context).finish();
                    context.startActivity(intent);
                }
            });

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, whatever viewType is.
        View view = LayoutInflater.from(context).inflate(R.layout.journeys_item, null);
        JourneyViewHolder viewHolder = new JourneyViewHolder(view);
        return viewHolder;
    }

    public JourneysAdapter(Context context, List<Journey> journeys){
        this.context = context;
        this.journeys = journeys;
    }

    @Override
    public int getItemCount() {
        // Tracks the list's size, so the list must not be null.
        return this.journeys.size();
    }
}
