/*
 * Tutorial bottom sheet whose layout and video URL are chosen by the static tutorialType, which
 * must be set before the view is created. The play button builds a player, binds it to the view
 * and hands it the video, and swaps the preview image and play button for the player. Two taps on
 * the player, or one on the fullscreen button, send the same URL to an external video app. The
 * last player built is kept in a field so onDestroyView can call its a() method.
 */
package app.journey;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import c.a0.t;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import e.h.a.b.b0.a;
import e.h.a.b.b0.c_2;
import e.h.a.b.d0.i_2;
import e.h.a.b.d0.k_2;
import e.h.a.b.r;

import market.veepee.thunda.R;

public class TutorialFragment extends BottomSheetDialogFragment {
    public View rootView;
    public static String tutorialType;
    // The first tap on the player only arms opening the video externally
    public static boolean tapPending;
    // The player the play button built, released with the view.
    public r player;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String videoUrl ;
        int layout;
        // Switching on a null String throws NullPointerException, so a tutorialType that was never
        // set crashes here.
        switch (tutorialType){
            case ("embark"):
                layout = R.layout.tutorial_embark;
                videoUrl = "https://www.ride-terminal.example/terminal/app/how4.mp4";
                break;

            case ("passengers"):
                layout = R.layout.tutorial_passengers;
                videoUrl = "https://www.ride-terminal.example/terminal/app/how5.mp4";
                break;
            // Any other value, including an empty string, gets the products tutorial.
            default:
                layout = R.layout.tutorial_products;
                videoUrl = "https://www.ride-terminal.example/terminal/app/how6.mp4";
                break;
        }


        rootView = inflater.inflate(layout, container, false);
        final Context context = rootView.getContext();

        Button close = rootView.findViewById(R.id.close_button);
        close.setOnClickListener(v -> this.dismiss());

        final View root = rootView;
        root.findViewById(R.id.btvIcon).setOnClickListener(v -> {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/CHANNEL_ID"));
            // Opens the link with ACTION_VIEW, leaving the choice of app to the system.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            context.startActivity(appIntent);
        });

        SimpleExoPlayerView playerView = root.findViewById(R.id.bTVView);
        SpinKitView spinner = root.findViewById(R.id.progressBarbTV);

        final String finalVideoUrl = videoUrl;
        // The play button is hidden once this handler runs, so a single tap normally builds a
        // single player.
        root.findViewById(R.id.bTVPlay).setOnClickListener(v -> {
            try {
                // 1. Create a default TrackSelector
                i_2 bandwidthMeter = new i_2();

                // 2. Create the player
                r player = t.a(context, new c_2(new a.a_2(bandwidthMeter)));
                // Replaces any earlier reference, so only the most recent player is handled in
                // onDestroyView.
                this.player = player;

                Uri videoUri = Uri.parse(finalVideoUrl);
                // Produces DataSource instances through which media data is loaded.
                k_2 dataSourceFactory = new k_2("exoplayer_video");
                // Produces Extractor instances for parsing the media data.
                e.h.a.b.w.c_2 extractorsFactory = new e.h.a.b.w.c_2();
                // This is the MediaSource representing the media to be played.
                e.h.a.b.z.d_2 mediaSource = new e.h.a.b.z.d_2(videoUri,
                        dataSourceFactory, extractorsFactory, null, null);
                // Bind the player to the view.
                playerView.setPlayer(player);

                // Prepare the player with the source.
                player.b.a(mediaSource);
                player.b.a(true);

                LoadingStateListener listener = new LoadingStateListener(this, spinner, root);
                player.b.a(listener);
            } catch (Exception e) {

                // After any exception the steps below still run, so the player view shows even if
                // setup failed.
                Log.e("TAG", "Error : " + e.toString());
            }
            playerView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
            root.findViewById(R.id.bTVPlay).setVisibility(View.GONE);
            root.findViewById(R.id.bTVImage).setVisibility(View.GONE);

            spinner.setVisibility(View.GONE);

            playerView.setOnClickListener( V -> {
                // tapPending is static, so a tap that armed the sheet still counts in the next
                // sheet that opens.
                if (!tapPending){
                    tapPending = true;
                    Toast.makeText(context, "Tap again to open externally", Toast.LENGTH_LONG).show();
                }
                else {
                    tapPending = false;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setDataAndType(Uri.parse(finalVideoUrl), "video/*");
                    context.startActivity(intent);
                }
            });

            root.findViewById(R.id.toFullscreen).setVisibility(View.VISIBLE);
            // Unlike tapping the player, this opens the external viewer on the first tap.
            root.findViewById(R.id.toFullscreen).setOnClickListener( view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                intent.setDataAndType(Uri.parse(finalVideoUrl), "video/*");
                context.startActivity(intent);

            });
        });

        // A TextView set to marquee scrolls only while selected, so this starts the scrolling
        // text.
        root.findViewById(R.id.bTVMarquee).setSelected(true);


        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field stays null when play was never tapped, and the check then skips the call.
        if (player != null) player.a();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.getActivity();
    }
}
