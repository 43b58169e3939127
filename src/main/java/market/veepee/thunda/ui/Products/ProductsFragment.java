/*
 * Shows a polled list of product deliveries for the user id stored on the device, next to an
 * inline how-to video. onCreateView inflates the layout, reads the user id, wires the read and
 * play buttons and schedules the first poll. Each fetchProducts call posts the next one on the
 * main looper before it checks the foreground flag and the network and queues a Volley request.
 * onFetchSuccess parses the array, switches between the empty message and the list, and rebuilds
 * the adapter and the tab badge only when the ordered ids differ from productIds. The player built
 * on a tap is kept in videoPlayer so onDestroyView can reach it.
 */
package market.veepee.thunda.ui.Products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c.a0.t;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;

import common.util.net.connectivity.NetworkUtils;

import e.h.a.b.d0.i_2;
import e.h.a.b.d0.k_2;
import e.h.a.b.r;

import app.home.tabs.products.ProductsPlayerListener;
import app.journey.ProductAdapter;
import app.journey.ProductItem;
import app.journey.ServerRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import market.veepee.thunda.HomeActivity;
import market.veepee.thunda.HowActivity;
import market.veepee.thunda.R;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home tab 1: the product deliveries near the driver, polled every 5 s from fetch_products.php
 * while HomeActivity is in the foreground, with the products how-to video. Rows open
 * ProductSheetFragment through ProductAdapter.
 */
public class ProductsFragment extends Fragment {

    public static final String VIDEO_URL = "https://www.ride-terminal.example/terminal/app/how6.mp4";

    public View rootView;
    /**
     * Read once when the view is created, and sent with every poll after that, so a change of
     * stored id only shows in a new view.
     */
    public String userId;
    /**
     * Built on the first poll that gets past the foreground and network checks, then reused for
     * every later request.
     */
    public RequestQueue requestQueue;
    /** The ids on screen, in response order; the list is rebuilt only when they change. */
    public List<String> productIds = new ArrayList<>();
    /** The player the play button built, released with the view. */
    public r videoPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_products, container, false);
        Context context = rootView.getContext();
        userId = ServerRepository.getUserId(context);

        // Opens HowActivity with the extra tutorial set to products.
        rootView.findViewById(R.id.readButton).setOnClickListener(v -> {
            Intent intent = new Intent(context, HowActivity.class);
            intent.putExtra("tutorial", "products");
            startActivity(intent);
        });

        SimpleExoPlayerView simpleExoPlayerView = rootView.findViewById(R.id.bTVView);
        SpinKitView spinKitView = rootView.findViewById(R.id.progressBarbTV);

        // Builds a new player on every tap; the earlier one, if any, gets the same call
        // onDestroyView gives it before the field is replaced, so videoPlayer only ever holds the
        // newest player.
        rootView.findViewById(R.id.bTVPlay).setOnClickListener(v -> {
            try {
                i_2 bandwidthMeter = new i_2();
                e.h.a.b.b0.c_2 trackSelector = new e.h.a.b.b0.c_2(new e.h.a.b.b0.a.a_2(bandwidthMeter));
                if (videoPlayer != null) videoPlayer.a();
                r player = t.a(context, trackSelector);
                videoPlayer = player;
                k_2 dataSourceFactory = new k_2("exoplayer_video");
                e.h.a.b.z.d_2 videoSource = new e.h.a.b.z.d_2(Uri.parse(VIDEO_URL), dataSourceFactory, new e.h.a.b.w.c_2(), null, null);

                simpleExoPlayerView.setPlayer(player);
                player.b.a(videoSource);
                player.b.a(true);
                player.b.a(new ProductsPlayerListener(ProductsFragment.this, spinKitView));
            } catch (Exception e) {
                Log.e("TAG", "Error : " + e.toString());
            }

            simpleExoPlayerView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bTVPlay).setVisibility(View.GONE);
            rootView.findViewById(R.id.bTVImage).setVisibility(View.GONE);

            // The fullscreen listener is set inside the play handler, so the button only becomes
            // visible and active after the first tap.
            rootView.findViewById(R.id.toFullscreen).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.toFullscreen).setOnClickListener(v1 -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(16777216);
                intent.setDataAndType(Uri.parse(VIDEO_URL), "video/*");
                // Started through the view's context rather than the fragment, with the same
                // address as the inline player.
                context.startActivity(intent);
            });
        });

        // The first fetch runs 5 s after the view is created, as on the passengers tab.
        new Handler(Looper.getMainLooper()).postDelayed(this::fetchProducts, 5000);

        return rootView;
    }

    /**
     * Posts the next poll first, so an error or an offline spell does not end the chain; the chain
     * ends when the fragment is removed.
     */
    public final void fetchProducts() {
        // Checked before the post below, so a detached fragment neither schedules again nor
        // reaches rootView.
        if (!isAdded()) return;
        new Handler(Looper.getMainLooper()).postDelayed(this::fetchProducts, 5000);

        Context context = rootView.getContext();
        // In the background or offline the request is skipped, but the next poll is already
        // posted, so polling picks up again within 5 s of coming back.
        if (!HomeActivity.isForeground || !NetworkUtils.isNetworkAvailable(context)) return;

        String URL = "https://service.example/terminal/fetch_products.php?user_id=" + userId;

        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        // Method 0 is GET, and the empty JSONArray is the request body argument. On an error every
        // request tagged TAG in this queue is cancelled and nothing on screen changes.
        Request request = new JsonArrayRequest(0, URL, new JSONArray(),
                response -> onFetchSuccess(context, response), error -> requestQueue.cancelAll("TAG"));
        request.setTag("TAG");
        requestQueue.add(request);
    }

    public void onFetchSuccess(Context context, JSONArray response) {
        // The spinner is hidden on the first successful response, even when parsing then fails.
        rootView.findViewById(R.id.progressBarProducts).setVisibility(View.GONE);

        try {
            JSONArray jsonArray = new JSONArray(StringEscapeUtils.unescapeJava(String.valueOf(response)));

            List<ProductItem> productList = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each row needs id, name, location, destination and image; a missing key throws
                // and ends the whole update in the catch below, leaving the previous list and
                // badge in place.
                String id = jsonObject.getString("id");
                productList.add(new ProductItem(id, jsonObject.getString("name"), jsonObject.getString("location"),
                        jsonObject.getString("destination"), jsonObject.getString("image")));
                ids.add(id);
            }

            // These two run on every successful poll, before the id check, so the empty message
            // follows the latest answer even when the list is not rebuilt.
            rootView.findViewById(R.id.errorText).setVisibility(productList.isEmpty() ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.recyclerViewProducts).setVisibility(productList.isEmpty() ? View.GONE : View.VISIBLE);

            // List.equals compares in order: ids [3, 5] against [5, 3] count as a change and
            // rebuild the list, while the same ids in the same order leave the adapter and badge
            // alone. An empty first response equals the initial empty list, so no badge is created
            // for it.
            if (!ids.equals(productIds)) {
                productIds = ids;

                RecyclerView recyclerView = rootView.findViewById(R.id.recyclerViewProducts);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(new ProductAdapter(context, productList));

                // The badge goes on the products tab and shows the row count.
                TabLayout tabLayout = ((Activity) context).findViewById(R.id.tabs);
                // Tab index 1 must exist; requireNonNull throws if the tab layout has fewer than
                // two tabs.
                BadgeDrawable badge = Objects.requireNonNull(tabLayout.getTabAt(1)).getOrCreateBadge();
                badge.setBackgroundColor(Color.RED);
                badge.setNumber(productList.size());
                // The number is set even when it is 0, but the badge is only shown for one or more
                // rows.
                badge.setVisible(!productList.isEmpty());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        if (videoPlayer != null) videoPlayer.a();
        super.onDestroyView();
    }
}
