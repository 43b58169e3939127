/*
 * Drives the payment WebView in WebActivity2: the progressWeb2 spinner is shown while a page loads
 * and hidden when it finishes, every request passes through the asset loader, and navigations are
 * sorted by URL. tel: and mailto: links go to other apps, a URL on the backend's finish path
 * closes the activity with a payment toast, and a failed main page blanks the view and closes it.
 */
package app.journey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import market.veepee.thunda.R;
import market.veepee.thunda.WebActivity2;

public class PaymentWebViewClient extends WebViewClient {
  public final WebActivity2 activity;
  public final WebViewAssetLoader interceptor;
  public final Context context;

  public PaymentWebViewClient(final WebActivity2 activity, final WebViewAssetLoader interceptor, final Context context) {
    super();

    this.activity = activity;
    this.interceptor = interceptor;
    this.context = context;
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    this.activity.findViewById(R.id.progressWeb2).setVisibility(View.GONE);
    super.onPageFinished(view, url);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    this.activity.findViewById(R.id.progressWeb2).setVisibility(View.VISIBLE);
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    // The asset loader returns null for URLs it has no handler for, and the WebView then loads
    // those from the network.
    return this.interceptor.shouldInterceptRequest(request.getUrl());
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Checked first, so any URL containing error, even a tel: or finish URL, only gets a toast and
    // is then loaded by the WebView.
    if (request.getUrl().toString().contains("error")) {
      Toast.makeText(this.context, "Error in connection. Retrying...", Toast.LENGTH_LONG).show();
    } else if (request.getUrl().toString().startsWith("tel:")) {
      Intent dialer = new Intent(Intent.ACTION_DIAL);
      dialer.setData(Uri.parse(request.getUrl().toString()));
      this.activity.startActivity(dialer);
      // Returning true stops the WebView from loading the link itself.
      return true;
    } else if (request.getUrl().toString().startsWith("mailto:")) {
      MailTo mailto = MailTo.parse(request.getUrl().toString());
      String to = mailto.getTo();
      String subject = mailto.getSubject();
      String body = mailto.getBody();
      String cc = mailto.getCc();
      Intent email = new Intent(Intent.ACTION_SEND, Uri.parse(request.getUrl().toString()));
      // The recipient, subject, body and copy list parsed from the link travel as extras.
      email.setType("application/octet-stream");
      email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
      email.putExtra(Intent.EXTRA_SUBJECT, subject);
      email.putExtra(Intent.EXTRA_TEXT, body);
      email.putExtra(Intent.EXTRA_CC, cc);
      this.activity.startActivity(email);
      return true;
    } else if (request.getUrl().toString().contains("backend.example/finish")) {
      final String code = request.getUrl().toString();
      WebActivity2.zero();

      // Success needs both a 0 and success anywhere in the URL, for example
      // .../finish?status=success&code=0; any other finish URL counts as not completed.
      if (code.contains(String.valueOf(0)) && code.contains("success")) {
        Toast.makeText(this.activity.getApplicationContext(), "Payment successful", Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(this.activity.getApplicationContext(), "Payment not completed", Toast.LENGTH_LONG).show();
      }

      this.activity.finish();
    }
    // Finish URLs also reach this return false after finish() is called.
    return false;
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    // This overload also fires for subresource errors, which the page copes with; only a failed
    // page blanks it and closes the activity.
    if (!request.isForMainFrame()) return;
    view.loadUrl("about:blank");
    Toast.makeText(this.context, "Something went wrong. Please try again", Toast.LENGTH_LONG).show();
    this.activity.finish();
  }
}
