/*
 * Lists ProductItem rows in a RecyclerView. Each bind fills a card with the name, location,
 * destination and a Glide-loaded image, and a tap opens a ProductSheetFragment bottom sheet. The
 * product id reaches the sheet through a static field written just before show. A failed image
 * load is retried every 3000 ms for as long as the view still holds that request.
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

import market.veepee.thunda.R;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {

    public Context context;
    public List<ProductItem> products;

    public ProductAdapter(Context context, List<ProductItem> products) {
        this.context = context;
        this.products = products;
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Because the parent is null, the root of product_item loses its layout_ attributes, and
        // RecyclerView gives the item default layout params.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.product_item, null);
        return new ProductAdapter.ProductHolder(view);
    }

    /**
     * Resolves the product views once per inflated item view, so that binding a recycled holder
     * only sets text and images.
     */
    public static class ProductHolder extends RecyclerView.ViewHolder {

        public TextView nameText, locationText, destinationText;
        public ImageView imageView;
        public LinearLayout cardLayout;
        public ProductHolder(@NonNull View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.productName);
            locationText = itemView.findViewById(R.id.productLocation);
            destinationText = itemView.findViewById(R.id.productDestination);
            imageView = itemView.findViewById(R.id.productImage);
            cardLayout = itemView.findViewById(R.id.productCardLinearLayout);
        }
    }

    @SuppressLint("IntentReset")
    @Override
    public void onBindViewHolder(@NonNull ProductAdapter.ProductHolder holder, int position) {

        ProductItem product = products.get(position);

        String id = product.id;

        // A new listener replaces the old one on each bind, so a tap always opens the product last
        // bound to this holder.
        holder.cardLayout.setOnClickListener(v -> {
            // Written before the sheet is built. Each tap overwrites it, so the static field
            // carries only the most recent product id.
            ProductSheetFragment.productId = id;
            ProductSheetFragment bottomSheet = new ProductSheetFragment();
            // context must be a FragmentActivity, or the tap throws ClassCastException. The tag carries the id,
            // e.g. "Product: 42".
            bottomSheet.show(((FragmentActivity) context).getSupportFragmentManager(),"Product: " + id);

            // Paints the tapped card colorBG right after the sheet is requested.
            holder.cardLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.colorBG));
        });

        holder.nameText.setText(product.name);
        holder.locationText.setText(product.location);
        holder.destinationText.setText(product.destination);

        // The dummy drawable covers both the loading period and each failed attempt.
        RequestOptions requestOptions = new RequestOptions().centerCrop().placeholder(R.drawable.dummy).error(R.drawable.dummy);

        String url = product.imageUrl;

        loadImage(context,url,requestOptions,holder.imageView);
    }


    /**
     * Each retry re-enters this method with identical arguments, which builds a new request
     * carrying the same options and a fresh listener.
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
                        // Returning false lets Glide put the error drawable into the view while
                        // the retry waits.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false leaves Glide to deliver the bitmap into the view itself.
                        return false;
                    }
                })
                .into(imageView);
    }

    @Override
    public int getItemCount() {
        // Sizes from the caller's list held by reference, so changes to that list need a matching
        // notify call.
        return products.size();
    }
}
