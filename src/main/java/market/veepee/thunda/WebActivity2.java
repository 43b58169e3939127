/*
 * Shows a WebView that loads the static startUrl, which must be set before the activity starts,
 * with asset-domain files served through WebViewAssetLoader. Navigation goes to
 * PaymentWebViewClient and console output to ConsoleLogChromeClient.
 */
package market.veepee.thunda;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;

import app.journey.ConsoleLogChromeClient;
import app.journey.PaymentWebViewClient;

public class WebActivity2 extends AppCompatActivity {
    /**
     * Read once in onCreate; a null value is passed to loadUrl as it is.
     */
    public static String startUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web2);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        WebView checkoutView = findViewById(R.id.webView);

        // Loading assets for no Internet inclusion
        WebViewAssetLoader.AssetsPathHandler pathHandler = new WebViewAssetLoader.AssetsPathHandler(this);
        // Serves files under /assets/ on the asset domain over HTTPS only; the loader is handed to
        // the client, which uses it.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .setDomain("appassets.androidplatform.net")
                .setHttpAllowed(false)
                .addPathHandler("/assets/", pathHandler)
                .build();

        checkoutView.setWebViewClient(new PaymentWebViewClient(this, loader, this));
        WebSettings settings = checkoutView.getSettings();

        // File and content access stay off; JavaScript is on and cached copies are used before the
        // network.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);

        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);

        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        checkoutView.loadUrl(startUrl);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        checkoutView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        checkoutView.setWebChromeClient(new ConsoleLogChromeClient(this));

    }

    /**
     * Returns the constant 0.
     */
    public static int zero() {
        return 0;
    }
}
