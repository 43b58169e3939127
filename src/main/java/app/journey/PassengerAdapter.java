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

import c.p.d.p;

import e.c.a.b_2;
import e.c.a.o.a;
import e.c.a.o.n.r;
import e.c.a.s.e_2;
import e.c.a.s.f_2;
import e.c.a.s.j.h_2;

import java.util.List;

import market.veepee.thunda.R;

/**
 * Binds PassengerItem rows. Tapping a card opens a PassengerMapSheet for that passenger.
 */
public class PassengerAdapter extends RecyclerView.Adapter<PassengerAdapter.PassengerHolder> {

    public Context context;
    public List<PassengerItem> passengers;

    /**
     * The list is kept by reference. Notify the adapter after changing it.
     */
    public PassengerAdapter(Context context, List<PassengerItem> passengers) {
        this.context = context;
        this.passengers = passengers;
    }

    @NonNull
    @Override
    public PassengerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout_ attributes on the root of passenger_item are not
        // applied.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.passenger_item, null);
        return new PassengerAdapter.PassengerHolder(view);
    }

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

          PassengerItem passenger = passengers.get(position);

        String id = passenger.id;

        holder.cardLayout.setOnClickListener(v -> {
            // passengerId is static and is set before the sheet is created. It holds the last
            // tapped id for every instance.
            PassengerMapSheet.passengerId = id;
            PassengerMapSheet bottomSheet = new PassengerMapSheet();
            // context must be a p, or the tap throws ClassCastException. The tag carries the id,
            // e.g. "Passenger: 42".
            bottomSheet.a(((p) context).l(),"Passenger: " + id);

            holder.cardLayout.setBackgroundColor(c.j.f.a.a(context,R.color.colorBG));
        });

        holder.nameText.setText(passenger.name);
        holder.locationText.setText(passenger.location);
        holder.destinationText.setText(passenger.destination);

        f_2 requestOptions = new f_2().a().b(R.drawable.dummy).a(R.drawable.dummy);

        String url = passenger.imageUrl;

        loadImage(context,url,requestOptions,holder.imageView);
    }


    public final void loadImage(Context context, String url, f_2 requestOptions, ImageView imageView){
        // Load image, retrying after a delay when loading fails
        b_2.b(context)
                .c()
                .a(url)
                .a(requestOptions)
                .b(new e_2<Bitmap>() {
                    @Override
                    public boolean a(r e, Object model, h_2 target, boolean isFirstResource) {
                        // Retries on the main thread 3000 ms later with the same arguments, for as
                        // long as this callback keeps firing. Unlike NotificationAdapter, nothing
                        // here catches exceptions.
                        new Handler(Looper.getMainLooper()).postDelayed((() -> loadImage(context,url,requestOptions,imageView)),3000);
                        return false;
                    }
                    @Override
                    public boolean a(Bitmap bitmap, Object model, h_2 target, a dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .a(imageView);
    }

    @Override
    public int getItemCount() {
        return passengers.size();
    }
}
