/*
 * Shows a help screen with outward links, an in-page video that starts only when the play button
 * is pressed, and tutorial dialogs. The "tutorial" intent extra can open one dialog at launch, and
 * the buttons open the same dialogs later through showTutorial. The object built for the video is
 * kept in the player field so that onDestroy can reach it.
 */
package market.veepee.thunda;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import c.a0.t;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import e.h.a.b.d0.i_2;
import e.h.a.b.d0.k_2;
import e.h.a.b.r;
import e.h.a.b.z.d_2;

import app.journey.PlayerStateListener;
import app.journey.TutorialFragment;

public class HowActivity extends AppCompatActivity {

    /**
     * Static, so every instance of this screen shares one armed state: the first tap on the video
     * sets it and shows a hint, and the second clears it and opens the video in another app.
     */
    public static boolean externalTapArmed = false;
    // The player the play button built, released with the screen.
    public r player;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorWhite));
        setContentView(R.layout.activity_how);
        String tutorial = getIntent().getStringExtra("tutorial");
        if(tutorial ==null) tutorial="all";

        findViewById(R.id.btvIcon).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/channel/example-channel"));
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(intent);
        });
        SimpleExoPlayerView tV = (SimpleExoPlayerView) findViewById(R.id.bTVView);
        SpinKitView psr = (SpinKitView) findViewById(R.id.progressBarbTV);
        HowActivity that = this;
        // The video objects are built here rather than in onCreate, so nothing loads until the
        // user asks. The handler hides this button after the first press.
        findViewById(R.id.bTVPlay).setOnClickListener(view -> {
            try {
                i_2 bandwidthMeter = new i_2();
                e.h.a.b.b0.c_2 trackSelector = new e.h.a.b.b0.c_2(new e.h.a.b.b0.a.a_2(bandwidthMeter));
                r player = t.a(that, trackSelector);
                // Stored before the setup calls below, so onDestroy still reaches the object if a
                // later step throws.
                that.player = player;

                Uri videoURI = Uri.parse("https://www.shop.example/terminal/thunda/how3.mp4");
                k_2 dataSourceFactory = new k_2("exoplayer_video");
                e.h.a.b.w.c_2 extractorsFactory = new e.h.a.b.w.c_2();
                d_2 mediaSource = new d_2(videoURI, dataSourceFactory, extractorsFactory, null, null);

                tV.setPlayer(player);
                player.b.a(mediaSource);
                player.b.a(true);
                PlayerStateListener statelr = new PlayerStateListener(HowActivity.this, psr, that);
                player.b.a(statelr);
            } catch (Exception e) {
                Log.e("TAG", "Error : "+e.toString());
            }
            tV.setVisibility(View.VISIBLE);
            psr.setVisibility(View.VISIBLE);
            that.findViewById(R.id.bTVPlay).setVisibility(View.GONE);
            that.findViewById(R.id.bTVImage).setVisibility(View.GONE);
            psr.setVisibility(View.GONE);

            // The two-tap rule uses the static flag, so a tap armed on one visit stays armed until
            // the next tap, even on a later instance.
            tV.setOnClickListener(view1 -> {
                    if(!externalTapArmed){
                        externalTapArmed = true;
                        Toast.makeText(that, "Tap again to open externally", Toast.LENGTH_LONG).show();
                    } else {
                        externalTapArmed = false;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.setDataAndType(Uri.parse("https://www.shop.example/terminal/thunda/how3.mp4"), "video/*");
                        that.startActivity(intent);
                    }
            });

            that.findViewById(R.id.toFullscreen).setVisibility(View.VISIBLE);
            that.findViewById(R.id.toFullscreen).setOnClickListener(view2 -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                intent.setDataAndType(Uri.parse("https://www.shop.example/terminal/thunda/how3.mp4"), "video/*");
                that.startActivity(intent);
            });


        });



        findViewById(R.id.terms).setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.thunda.shop.example/help")));
        });
        // Only these three values open a dialog at launch. A missing extra has already become
        // "all", which, like any other value, opens none.
        switch (tutorial){
            case "embark":
            case "products":
            case "passengers":
                showTutorial(tutorial);
        }

        findViewById(R.id.learn).setOnClickListener(view -> showTutorial("embark"));
        findViewById(R.id.passengers).setOnClickListener(view -> showTutorial("passengers"));
        findViewById(R.id.products).setOnClickListener(view -> showTutorial("products"));
        findViewById(R.id.seller).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/"))));
    }

    @Override
    public void onDestroy() {
        // The field stays null unless the play button ran, so a screen closed without playing
        // skips this call.
        if (player != null) player.a();
        super.onDestroy();
    }

    /**
     * The type goes through the static TutorialFragment.tutorialType rather than fragment
     * arguments, so it is written before the fragment is shown. The type also ends up in the
     * fragment tag, for example "Tutorial: products".
     */
    public final void showTutorial(String type){
        TutorialFragment.tutorialType = type;
        TutorialFragment df = new TutorialFragment();
        df.show(getSupportFragmentManager(), "Tutorial: "+type);
    }
}
