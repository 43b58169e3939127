/*
 * Runs the payment checkout in a WebView. onCreate builds a payment request URL from intent
 * extras, the "LatLng" preferences and the stored user, then passes it to loadCheckout if a
 * profile exists. loadCheckout first loads the bundled checkout page served through
 * WebViewAssetLoader, and when that page finishes it loads the payment URL. A failed main-frame
 * load reuses the same path to retry the failing URL, and a move to the finish page is matched
 * against the static transactionRef to decide the outcome. The Chrome client and onActivityResult
 * share filePathCallback and photoUri to answer upload prompts.
 */
package market.veepee.thunda;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewAssetLoader;

import com.google.android.material.snackbar.Snackbar;

import app.journey.ServerRepository;

import common.util.net.connectivity.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class WebActivity extends AppCompatActivity {
    /**
     * Set on every onCreate: nextInt(999999999) gives 0 to 999999998, so adding 100000000 gives
     * 100000000 to 1099999998, nine or ten digits; sent as the token and later searched for in the
     * finish URL.
     */
    public static int transactionRef = 0;
    /**
     * Starts as the checkout page and is replaced in onReceivedError by the URL of a failed
     * main-frame load, which is then retried.
     */
    public String failedUrl = "https://appassets.androidplatform.net/assets/www/checkout/index.html";

    // the checkoutUrl is where payment checkout page is located
    public String checkoutUrl = "https://appassets.androidplatform.net/assets/www/checkout/index.html";

    /**
     * Pending answer to the page's file prompt; set in onShowFileChooser and answered and cleared
     * in onActivityResult.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Camera output location for the current prompt, or null when no camera file was made; used
     * when the camera returns no data.
     */
    public Uri photoUri;

    @Override
    public void onBackPressed() {
        WebView myWebView = findViewById(R.id.checkoutView);
        // Back to the checkout page would only load the payment page again
        WebBackForwardList history = myWebView.copyBackForwardList();

        // canGoBack is checked first, so the history entry at currentIndex - 1 is read only when
        // it exists; stepping back is refused on the checkout page and onto it.
        if (myWebView.canGoBack() && !Objects.requireNonNull(myWebView.getUrl()).contains(checkoutUrl)
                && !history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl().contains(checkoutUrl)) {
            myWebView.goBack();
        } else {
            ExitHelper.handleBackPress();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Done before super.onCreate, so a new reference is drawn even when the activity is
        // recreated.
        transactionRef = new SecureRandom().nextInt(999999999) + 100000000;

        Intent intent = getIntent();

        // A missing extra stays null and is appended to the URL as the text "null";
        // passenger_count and with_product below behave the same.
        String amountWithoutPercentage = intent.getStringExtra("amount");

        long distance = getIntent().getLongExtra("distance", 0);

        SharedPreferences prefs = getSharedPreferences("LatLng", MODE_PRIVATE);

        // longitude and latitude of pickup and destination
        String currentLng = String.valueOf(ServerRepository.getCurrentLongitude(this));
        String currentLat = String.valueOf(ServerRepository.getCurrentLatitude(this));
        // Missing destination values default to empty strings, so their parameters are sent with
        // no value.
        String lng2 = prefs.getString("Lng2", "");
        String lat2 = prefs.getString("Lat2", "");

        // address names of pickup and destination
        String address = prefs.getString("Address", "");
        String addressDesc = prefs.getString("AddressDesc", "");
        String dest = prefs.getString("Dest", "");
        String destDesc = prefs.getString("DestDesc", "");

        int seconds = getIntent().getIntExtra("seconds", 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        // Only the four address texts are encoded with Uri.encode; the numbers and the other
        // extras are appended as they are.
        String address_part = "https://pay-backend.example/terminal/thunda/paystack4/pay/index.php?user_id=" +
                ServerRepository.getUserId(getApplicationContext()) + "&token=" + transactionRef +
                "&amount=" + amountWithoutPercentage + "&address=" +
                Uri.encode(address) + "&address_desc=" + Uri.encode(addressDesc) + "&dest=" + Uri.encode(dest) +
                "&dest_desc=" + Uri.encode(destDesc) + "&from_lng=" + currentLng +
                "&from_lat=" + currentLat + "&to_lng=" + lng2 +
                "&to_lat=" + lat2 + "&seconds=" + seconds +
                "&distance=" + distance + "&passenger_count=" + getIntent().getStringExtra("passenger_count") +
                "&with_product=" + getIntent().getStringExtra("with_product");

        WebView checkoutView = findViewById(R.id.checkoutView);
        SwipeRefreshLayout swipeRefresher = findViewById(R.id.checkout_refresher);

        // Only a warning; loadCheckout checks the network again and retries on its own while
        // offline.
        if(!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG)
                    .show();
        }

        // Without a profile nothing is loaded here; the user is sent to sign up with "to_checkout"
        // set, and this activity stays open behind it.
        if(ServerRepository.hasProfile(getApplicationContext())) {
            loadCheckout(address_part, checkoutView, swipeRefresher, checkoutUrl);
        } else {
            Toast.makeText(getApplicationContext(), "Please login or sign up first", Toast.LENGTH_LONG)
                    .show();
            Intent intent2 = new Intent(this, SignUpActivity.class);
            intent2.putExtra("to_checkout", "true");
            startActivity(intent2);
        }


    }

    /**
     * Each call installs a fresh WebView client, Chrome client, download listener and refresh
     * listener on the same view. The fourth parameter shadows the field: it is the URL loaded now,
     * and address_part is the one loaded once an asset-domain page finishes.
     */
    public final void loadCheckout(String address_part, WebView checkoutView, SwipeRefreshLayout swipeRefresher, String checkoutUrl) {

        if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Loading assets for no Internet inclusion
            WebViewAssetLoader.AssetsPathHandler pathHandler = new WebViewAssetLoader.AssetsPathHandler(this);
            // Serves files under /assets/ on the asset domain over HTTPS only, so the local
            // checkout page loads without a network.
            WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                    .setDomain("appassets.androidplatform.net")
                    .setHttpAllowed(false)
                    .addPathHandler("/assets/", pathHandler)
                    .build();

            checkoutView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // The loader returns null for URLs it does not serve, which lets the WebView
                    // fetch them from the network.
                    return loader.shouldInterceptRequest(request.getUrl());
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // A failed image or script leaves the page as it is
                    if (!request.isForMainFrame()) return;
                    // Clears the failed page before any retry.
                    view.loadUrl("about:blank");

                    if(!request.getUrl().toString().contains("appassets.androidplatform.net")) {
                        failedUrl = request.getUrl().toString();

                        // Loads the checkout page again with failedUrl as address_part, so
                        // onPageFinished loads the failed URL once the local page is up; the
                        // snackbar shows three seconds later.
                        loadCheckout(failedUrl, checkoutView, swipeRefresher, WebActivity.this.checkoutUrl);

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> {

                            showSnackbar(WebActivity.this, "An error occurred. Retrying...");

                            }, 3000);
                    } else {
                        // A failure on the asset domain is not retried, since the bundled page
                        // itself could not load.
                        showSnackbar(WebActivity.this, "Something isn't right. Please contact customer care");
                        finish();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {

                    // Only a snackbar; the method still reaches the final return false, so the
                    // WebView loads this URL.
                    if(request.getUrl().toString().contains("error")) {

                        showSnackbar(WebActivity.this, "Error in connection. Retrying...");

                    } else if (request.getUrl().toString().startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(request.getUrl().toString()));
                        startActivity(intent);

                        return true;

                    } else if (request.getUrl().toString().startsWith("mailto:")) {

                        // The mailto parts are copied into an ACTION_SEND intent; returning true
                        // keeps the WebView from loading the mailto URL.
                        MailTo mt = MailTo.parse(request.getUrl().toString());
                        String to = mt.getTo();
                        String subject = mt.getSubject();
                        String body = mt.getBody();
                        String cc = mt.getCc();
                        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(request.getUrl().toString()));
                        intent.setType("application/octet-stream");
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                        intent.putExtra(android.content.Intent.EXTRA_CC, cc);
                        startActivity(intent);

                        return true;
                    } else {

                        // Outside URLs other than the finish page are loaded by the WebView; a
                        // navigation that stays on the asset domain skips this block and closes
                        // the activity.
                        if(!request.getUrl().toString().contains("appassets.androidplatform.net")) {

                            // any other outside page is left to the WebView
                            if(!request.getUrl().toString().contains("pay-backend.example/finish")) {
                                return false;
                            }

                            String requestUrl = request.getUrl().toString();

                            // Both tests must hold: for a reference of 123456789 the finish URL
                            // must contain "123456789" and "success". A finish URL from an earlier
                            // reference shows "Payment not completed".
                            if(requestUrl.contains(String.valueOf(transactionRef)) && requestUrl.contains("success")) {
                                Toast.makeText(getApplicationContext(), "Successful", Toast.LENGTH_SHORT)
                                        .show();

                                Intent intent = new Intent(WebActivity.this, JourneysActivity.class);
                                finish();
                                startActivity(intent);

                                ServerRepository.fetchNotifications(getApplicationContext(),
                                        ServerRepository.getUserId(getApplicationContext()));
                                return false;
                            }

                            Toast.makeText(getApplicationContext(), "Payment not completed", Toast.LENGTH_SHORT)
                                    .show();
                        }

                        // Reached after a finish URL without success, or after any navigation on
                        // the asset domain.
                        finish();
                    }

                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    swipeRefresher.setRefreshing(false);
                    // Here checkoutUrl and address_part are this call's parameters, passed in
                    // swapped order. After the first call loads the checkout page, this loads the
                    // payment URL; that page is not on the asset domain, so the chain stops there.
                    if(url.startsWith("https://appassets.androidplatform.net")) {
                        loadCheckout(checkoutUrl, checkoutView, swipeRefresher, address_part);
                    }
                }
            });
            WebSettings settings = checkoutView.getSettings();

            // File and content access stay off because pages come from the network or through the
            // asset loader.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);

            settings.setJavaScriptEnabled(true);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccess(false);

            // A cached copy is used whenever one exists, even if stale, before the network is
            // tried.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            checkoutView.loadUrl(checkoutUrl);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            checkoutView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            checkoutView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                    // A prompt still open gets null first, so the WebView is not left waiting on a
                    // callback that would be replaced.
                    if(filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    filePathCallback = callback;
                    photoUri = null;

                    // The camera is offered only when some app can take the photo and a target
                    // file could be created; otherwise takePictureIntent ends up null.
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if(takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        File photoFile = null;

                        try {
                            photoFile = createImageFile();
                        } catch(IOException ex) {
                            Log.e("Upload error", "Sorry, Something Went Wrong While Uploading The File." +
                                    " Please Try Again. Or Use A Different One If The Problem Persists", ex);
                        }
                        if(photoFile != null) {
                            photoUri = Uri.fromFile(photoFile);
                            takePictureIntent.putExtra("output", Uri.fromFile(photoFile));

                        } else {
                            takePictureIntent = null;
                        }
                    }

                    // The picker accepts any openable file type; the camera, if present, is added
                    // as an extra entry in the same chooser.
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");

                    Intent[] intentArray;
                    if(takePictureIntent != null) {

                        intentArray = new Intent[]{takePictureIntent};
                    } else {

                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select file");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                    // Request code 1 is the one onActivityResult accepts.
                    startActivityForResult(chooserIntent, 1);

                    // Returning true means the WebView waits for filePathCallback to be answered.
                    return true;
                }

                public final File createImageFile() throws IOException {

                    // Create an image file name
                    String timeStamp = new SimpleDateFormat("yyMMdd").format(new Date());
                    // File.createTempFile adds random digits between this prefix and ".jpg", so
                    // prompts on the same day get distinct files.
                    String imageFileName = "JPEG_" + timeStamp + "_";

                    File storageDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES);

                    return File.createTempFile(
                            imageFileName,  /* prefix */
                            ".jpg",         /* suffix */
                            storageDir      /* directory */
                    );
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d("WebView", consoleMessage.message());
                    // Returning true marks the message as handled after it is logged under
                    // "WebView".
                    return true;
                }
            });

            // File download
            checkoutView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String contentType,
                                            long contentLength) {

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(contentType);
                    // Forwards the WebView's cookies and user agent so the download manager sends
                    // the same session as the page.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Download in progress...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, contentType));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The same guessed name is used for the title and for the file saved in the
                    // public Downloads folder, and a notification stays after completion.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS ,
                            URLUtil.guessFileName(url, contentDisposition, contentType));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();

                }
            });
            // End of file download

            // Reloads the current page on the swipe-to-refresh gesture
            swipeRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reloads the current URL; requireNonNull throws if the view has loaded
                    // nothing yet.
                    checkoutView.loadUrl(Objects.requireNonNull(checkoutView.getUrl()));
                }
            });
        } else {
            Snackbar snack = Snackbar.make(findViewById(R.id.checkoutRelativeMother), "No internet connection",
                    Snackbar.LENGTH_LONG);
            snack.setAction("Turn on", view -> {

                // Go to network settings
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // Opens the system data usage settings screen in a new task.
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$DataUsageSummaryActivity"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Toast.makeText(getApplicationContext(), "Please switch on your \"Mobile Data\"", Toast.LENGTH_LONG)
                        .show();
                startActivity(intent);

            });
            snack.setActionTextColor(Color.YELLOW);
            snack.show();

            Handler handler = new Handler(Looper.getMainLooper());
            // While offline, this repeats every three seconds, each retry showing the snackbar
            // again, and stops once the activity is destroyed.
            handler.postDelayed(() -> {
                if (isDestroyed()) return;
                loadCheckout(address_part, checkoutView, swipeRefresher, checkoutUrl);
            }, 3000);


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or arriving with no prompt open, are ignored.
        if (requestCode != 1 || filePathCallback == null) return;
        // A picked file comes as the data; the camera leaves its photo at photoUri and returns none
        Uri chosen = resultCode != RESULT_OK ? null : data != null && data.getData() != null ? data.getData() : photoUri;
        filePathCallback.onReceiveValue(chosen == null ? null : new Uri[]{chosen});
        // Cleared so the next onShowFileChooser does not answer a callback that has already been
        // answered.
        filePathCallback = null;
    }

    @Override
    public void onDestroy() {

        WebView checkoutView = findViewById(R.id.checkoutView);

        // The WebView is destroyed before the activity's own teardown.
        checkoutView.destroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        WebView checkoutView = findViewById(R.id.checkoutView);
        checkoutView.onPause();
        // pauseTimers pauses JavaScript timers for all WebViews in the process, not only this one;
        // onResume restarts them.
        checkoutView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        WebView checkoutView = findViewById(R.id.checkoutView);
        super.onResume();
        // Timers and the view resume after super.onResume, mirroring the pause order.
        checkoutView.resumeTimers();
        checkoutView.onResume();
    }

    /**
     * Shows a long snackbar on the checkoutRelativeMother view, so it needs the activity_web
     * layout to be set.
     */
    public static void showSnackbar(WebActivity webActivity, String message) {

        View parentLayout = webActivity.findViewById(R.id.checkoutRelativeMother);
        final Snackbar snackbar = Snackbar.make(parentLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
