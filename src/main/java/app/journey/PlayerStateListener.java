/*
 * Drives a SpinKitView from player callbacks and ignores every other one. The one-boolean callback
 * and the state callback each set the spinner from their own argument, so whichever fires last
 * decides. An error hides the spinner and shows the activity's bTVImage and bTVPlay views again.
 */
package app.journey;

import android.view.View;

import com.github.ybq.android.spinkit.SpinKitView;

import e.h.a.b.b0.g_2;
import e.h.a.b.e_2;
import e.h.a.b.f_2;
import e.h.a.b.n_2;
import e.h.a.b.s;
import e.h.a.b.z.k_2;

import market.veepee.thunda.HowActivity;
import market.veepee.thunda.R;

public class PlayerStateListener implements f_2.a {
    public final SpinKitView spinner;
    public final HowActivity activity;

    public PlayerStateListener(HowActivity owner, SpinKitView spinner, HowActivity activity) {
        super();
        this.spinner = spinner;
        this.activity = activity;
    }


    @Override
    public void a(s timeline, Object manifest) {
    }

    @Override
    public void a(k_2 trackGroups, g_2 trackSelections) {
    }

    @Override
    public void a(boolean isLoading) {
        // Shown while the argument is true, removed from layout (GONE) while false.
        this.spinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // State 2 is buffering
        this.spinner.setVisibility(playbackState == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void a(e_2 error) {
        // The spinner is hidden first so it does not stay up over the restored views after a
        // failure.
        this.spinner.setVisibility(View.GONE);
        this.activity.findViewById(R.id.bTVImage).setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.bTVPlay).setVisibility(View.VISIBLE);
    }

    @Override
    public void a(n_2 playbackParameters) {
    }

    @Override
    public void a() {
    }
}
