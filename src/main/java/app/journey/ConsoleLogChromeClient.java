/*
 * Sends each JavaScript console message from a WebView to Logcat at debug level under the
 * WebViewBottom tag, marking it handled.
 */
package app.journey;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import market.veepee.thunda.WebActivity2;

public class ConsoleLogChromeClient extends WebChromeClient {
  public ConsoleLogChromeClient(WebActivity2 webActivity) {
    super();
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage message) {
    Log.d("WebViewBottom", message.message());
    return true;
  }
}
