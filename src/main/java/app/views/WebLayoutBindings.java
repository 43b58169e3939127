/*
 * Groups the views of one web-page screen so callers can reach each of them through a final field.
 * It only stores what it is given: no inflation, lookup or setup happens here.
 */
package app.views;

import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class WebLayoutBindings {
  public final CoordinatorLayout coordinator;
  
  public final ProgressBar progressBar;
  
  public final SwipeRefreshLayout swipeRefresh;
  
  public final Toolbar toolbar;
  
  public final TextView titleView;
  
  public final WebView webView;
  
  /**
   * Each argument is stored as given without validation, so a null view shows up only when a
   * caller uses that field.
   */
  public WebLayoutBindings(CoordinatorLayout coordinator, ProgressBar progressBar, SwipeRefreshLayout swipeRefresh, Toolbar toolbar, TextView titleView, WebView webView) {
    this.coordinator = coordinator;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.titleView = titleView;
    this.webView = webView;
  }
}
