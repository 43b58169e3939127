/*
 * Shows passenger rows in a RecyclerView. Each bind puts the name, location, destination and a
 * Glide-loaded photo into a card, and a tap opens a PassengerMapSheet bottom sheet for that
 * passenger. The passenger id reaches the sheet through a static field set just before show.
 * Failed photo loads are retried every 3000 ms for as long as the view still holds that request.
 */
package app.journey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import app.journey.core.Passenger;

import market.veepee.thunda.R;

public class PassengerAdapter extends RecyclerView.Adapter<PassengerAdapter.PassengerHolder> {

    public Context context;
    public List<Passenger> passengers;

    public PassengerAdapter(Context context, List<Passenger> passengers) {
        this.context = context;
        this.passengers = passengers;
    }

    @NonNull
    @Override
    public PassengerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent, the layout_ attributes on the root of passenger_item are not
        // applied, and RecyclerView falls back to default layout params.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.passenger_item, null);
        return new PassengerAdapter.PassengerHolder(view);
    }

    /**
     * Finds the three text views, the image and the tappable layout once per inflated item view,
     * so that later binds only assign values.
     */
    public static class PassengerHolder extends RecyclerView.ViewHolder {

        public TextView nameText, locationText, destinationText;
        public ImageView imageView;
        public LinearLayout cardLayout;
        public PassengerHolder(@NonNull View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.passengerName);
            locationText = itemView.findViewById(R.id.passengerLocation);
            destinationText = itemView.findViewById(R.id.passengerDestination);
            imageView = itemView.findViewById(R.id.passengerImage);
            cardLayout = itemView.findViewById(R.id.passengerCardLinearLayout);
        }
    }

    @SuppressLint("IntentReset")
    @Override
    public void onBindViewHolder(@NonNull PassengerAdapter.PassengerHolder holder, int position) {

          Passenger passenger = passengers.get(position);

        String id = passenger.id;

        // Replaced on every bind, so a tap opens the passenger most recently bound to this holder.
        holder.cardLayout.setOnClickListener(v -> {
            // Set before the sheet is created. A later tap overwrites it, so the static field
            // holds only the latest id.
            PassengerMapSheet.passengerId = id;
            PassengerMapSheet bottomSheet = new PassengerMapSheet();
            // context must be a FragmentActivity, or the tap throws ClassCastException. The tag carries the id,
            // e.g. "Passenger: 42".
            bottomSheet.show(((FragmentActivity) context).getSupportFragmentManager(),"Passenger: " + id);

            // Marks the tapped card with colorBG as soon as the sheet is requested.
            holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.colorBG));
        });

        holder.nameText.setText(passenger.name);
        holder.locationText.setText(passenger.location);
        holder.destinationText.setText(passenger.destination);

        // The dummy drawable stands in while the image loads and after each failed attempt.
        RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.drawable.dummy).error(R.drawable.dummy);

        String url = passenger.imageUrl;

        loadImage(context,url,requestOptions,holder.imageView);
    }


    /**
     * The retry calls this method again with the same four arguments, so each attempt builds a
     * fresh request with the same options and a new listener.
     */
    public final void loadImage(Context context, String url, RequestOptions requestOptions, ImageView imageView){
        // Load image, retrying after a delay when loading fails
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(requestOptions)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Retries on the main thread 3000 ms later with the same arguments, for as
                        // long as this callback keeps firing. Unlike NotificationAdapter, nothing
                        // here catches exceptions.
                        // A retry is dropped once the view has been bound to another image or cleared with its screen.
                        Request failed = target.getRequest();
                        new Handler(Looper.getMainLooper()).postDelayed((() -> { if (target.getRequest() == failed) loadImage(context,url,requestOptions,imageView); }),3000);
                        // Returning false lets Glide show the error drawable until the retry
                        // fires.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false keeps Glide's normal delivery of the bitmap into the
                        // view.
                        return false;
                    }
                })
                .into(imageView);
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list, which is held by reference; any change to it needs the adapter
        // notified.
        return passengers.size();
    }
}
