/*
 * Click handler that calls finish() on the Web it was built with, whichever view was clicked.
 */
package app.listeners;

import android.view.View;

import com.kpstv.cwt.ui.Web;

public final class WebCloseListener implements View.OnClickListener {
    public final Web web;

    public WebCloseListener(Web web) {
        this.web = web;
    }

    @Override
    public final void onClick(View view) {
        this.web.finish();
    }
}
