/*
 * Drives a spinner from the tutorial player's callbacks and, when playback fails, shows the
 * tutorial's preview image and play button again; the remaining callbacks do nothing. Both boolean
 * callbacks write the same spinner, so whichever of them fires last decides whether it shows.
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

import market.veepee.thunda.R;

/**
 * Shows the spinner while the tutorial's player loads or buffers, and brings the preview back in
 * the tutorial's view when playback fails.
 */
public class LoadingStateListener implements f_2.a {
    public final TutorialFragment fragment;
    public final SpinKitView spinner;
    public final View root;

    public LoadingStateListener(TutorialFragment fragment, SpinKitView spinner, View root) {
        this.fragment = fragment;
        this.spinner = spinner;
        this.root = root;
    }

    @Override
    public void a(s timeline, Object manifest) {
    }

    @Override
    public void a(k_2 trackGroups, g_2 trackSelections) {
    }

    @Override
    public void a(boolean isLoading) {
        // Visible only while loading is true; a false here hides the spinner even if the
        // two-argument callback last reported buffering.
        this.spinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // State 2 is buffering
        this.spinner.setVisibility(playbackState == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void a(e_2 error) {
        // The spinner is hidden first so it does not stay over the preview. root must contain
        // bTVImage and bTVPlay, or findViewById returns null and the next lines throw.
        this.spinner.setVisibility(View.GONE);
        this.root.findViewById(R.id.bTVImage).setVisibility(View.VISIBLE);
        this.root.findViewById(R.id.bTVPlay).setVisibility(View.VISIBLE);
    }

    @Override
    public void a(n_2 playbackParameters) {
    }

    @Override
    public void a() {
    }
}
