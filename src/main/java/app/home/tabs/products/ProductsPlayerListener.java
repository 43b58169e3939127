/*
 * Shows or hides a SpinKitView according to the player callbacks: it is visible while isLoading is
 * true or while playbackState equals 2, and gone otherwise. An error hides the spinner and makes
 * the bTVImage and bTVPlay views in the fragment's rootView visible again, which requires rootView
 * to be set. The remaining overrides are empty.
 */
package app.home.tabs.products;

import android.view.View;

import com.github.ybq.android.spinkit.SpinKitView;

import e.h.a.b.b0.g_2;
import e.h.a.b.e_2;
import e.h.a.b.f_2;
import e.h.a.b.n_2;
import e.h.a.b.s;
import e.h.a.b.z.k_2;

import market.veepee.thunda.R;
import market.veepee.thunda.ui.Products.ProductsFragment;

public class ProductsPlayerListener implements f_2.a {

    public final ProductsFragment fragment;
    public final SpinKitView spinner;

    public ProductsPlayerListener(ProductsFragment fragment, SpinKitView spinner) {
        this.fragment = fragment;
        this.spinner = spinner;
    }

    @Override
    public void a(boolean isLoading) {
        if(isLoading) spinner.setVisibility(View.VISIBLE);
        else spinner.setVisibility(View.GONE);
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // Shares the spinner with the loading callback, so the later of the two calls wins; for
        // example a state of 2 shows it even right after a(false) hid it.
        if(playbackState == 2) spinner.setVisibility(View.VISIBLE);
        else spinner.setVisibility(View.GONE);
    }

    @Override
    public void a() {

    }

    @Override
    public void a(e_2 error) {
        spinner.setVisibility(View.GONE);
        // Reads the fragment's rootView when the error arrives, so the fragment must have inflated
        // its view by then.
        fragment.rootView.findViewById(R.id.bTVImage).setVisibility(View.VISIBLE);
        fragment.rootView.findViewById(R.id.bTVPlay).setVisibility(View.VISIBLE);
    }

    @Override
    public void a(n_2 playbackParameters) {

    }

    @Override
    public void a(s timeline, Object manifest) {

    }

    @Override
    public void a(k_2 trackGroups, g_2 trackSelections) {

    }
}
