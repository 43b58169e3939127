/*
 * Sends the user to get a newer app version and hosts an update page in a WebView. onCreate opens
 * the Play Store listing when a Play Store package is installed, else a website. It then builds
 * the update URL from the stored user id and a fixed version string and hands it to loadPage. When
 * online, loadPage installs clients that serve bundled pages from the asset host, route tel,
 * mailto and off-site links, and handle uploads and downloads. It loads the bundled home page
 * first, and onPageFinished calls loadPage again with the two URLs swapped so the remote page
 * follows; offline, it shows a snackbar and retries every 3 s.
 */
package market.veepee.thunda;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import com.google.android.material.snackbar.Snackbar;

import common.util.net.connectivity.NetworkUtils;

import app.journey.ServerRepository;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class UpdateActivity extends AppCompatActivity {

    /**
     * file: path of the last camera photo file, handed back to the page when the chooser returns
     * without a data URI.
     */
    public String cameraImagePath;
    /**
     * Pending answer for the page's file input, set by onShowFileChooser and cleared once
     * onActivityResult answers it.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * Bundled start page served through WebViewAssetLoader; back navigation stops here and
     * onReceivedError falls back to it.
     */
    public String homeUrl = "https://appassets.androidplatform.net/assets/www/update/index.html";
    /**
     * URL of the last main-frame page that failed off the asset host, reloaded after the bundled
     * page has shown.
     */
    public String lastErrorUrl = "https://appassets.androidplatform.net/assets/www/update/index.html";

    @Override
    public void onBackPressed() {
        WebView webView = (WebView) findViewById(R.id.updateView);

        // Goes back through the page history unless the current URL is the bundled home page, in
        // which case the app exits instead.
        if (webView.canGoBack() && !Objects.requireNonNull(webView.getUrl()).contains(homeUrl)) {
            webView.goBack();
        } else {
            ExitHelper.exit();
        }
    }

    /**
     * Static and given the activity, so the anonymous WebView callbacks can post messages on the
     * root layout.
     */
    public static void showSnackbar(UpdateActivity parent, String msg) {
        Snackbar.make(parent.findViewById(R.id.updateRelativeMother), msg, Snackbar.LENGTH_LONG)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks for either known Play Store package name among installed packages, stopping at the
        // first hit.
        List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        boolean containsPlayStore = false;
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.android.vending")) {
                containsPlayStore = true;
                break;
            }
        }

        Intent viewUpdate;

        // Either way an external viewer is started; with the Play Store present the activity also
        // finishes, though the rest of onCreate still runs.
        if (containsPlayStore) {
            viewUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=market.veepee.thunda"));
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Open with Chrome or any strong browser", Toast.LENGTH_LONG).show();
            viewUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.company.example"));
        }
        startActivity(viewUpdate);
        setContentView(R.layout.activity_update);
        getWindow().setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDark));
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDark));

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        String version = "3.0";
        String userId = ServerRepository.getUserId(getApplicationContext());

        // Both values are appended as given; e.g. a user id of 42 yields the query
        // user_id=42&current_version=3.0.
        String updateUrl = "https://company.example/?user_id=" + userId + "&current_version=" + version;
        WebView webView = (WebView) findViewById(R.id.updateView);

        // This only shows a toast. loadPage checks isNetworkAvailable again and decides what to load.
        if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
            Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
        }

        // homeUrl goes in as the third argument, so loadPage shows the bundled page before the
        // update URL.
        loadPage(updateUrl, webView, homeUrl);
    }

    public final void loadPage(String updateUrl, WebView webView, String homeUrl) {
        // Each online call installs new clients and settings on the same WebView, so every reload
        // replaces the previous handlers and their captured URLs.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Maps requests under /assets/ on the asset domain to the app's bundled assets, over
            // HTTPS only.
            final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                    .setDomain("appassets.androidplatform.net")
                    .setHttpAllowed(false)
                    .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                    .build();

            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebView webView, WebResourceRequest request) {
                    // The loader returns null for anything outside its domain and path, which lets
                    // the WebView fetch it from the network.
                    return loader.shouldInterceptRequest(request.getUrl());
                }

                @Override
                public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                    // A failed subresource changes nothing. A main-frame failure off the asset
                    // host shows the bundled page, then reloads the failing URL through the swap
                    // in onPageFinished. A failure on the asset host closes the screen.
                    if (!request.isForMainFrame()) return;
                    // Clears the WebView's built-in error page before deciding what to load next.
                    view.loadUrl("about:blank");
                    if (!request.getUrl().toString().contains("appassets.androidplatform.net")) {
                        lastErrorUrl = request.getUrl().toString();
                        // With the failing URL first and the bundled home page third, the home
                        // page loads now; its onPageFinished swap then retries the failing URL.
                        loadPage(lastErrorUrl, webView, UpdateActivity.this.homeUrl);
                        // The snackbar waits 3 s, so it appears once the retry is under way.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> showSnackbar(UpdateActivity.this, "An error occurred. Retrying..."), 3000);
                    } else {
                        showSnackbar(UpdateActivity.this, "Something isn't right. Please contact customer care");
                        finish();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Only a finished asset-host page triggers the swap. reloadPage gets this
                    // call's homeUrl as its update URL and updateUrl as its home URL, so loadPage
                    // next loads the remote URL. A finished remote page fails this test and ends
                    // the chain.
                    if (url.startsWith("https://appassets.androidplatform.net")) {
                        reloadPage(UpdateActivity.this, homeUrl, webView, updateUrl);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Checked first: any URL containing "error", on any host, shows a snackbar and
                    // still loads in the WebView.
                    if (request.getUrl().toString().contains("error")) {
                        showSnackbar(UpdateActivity.this, "Error in connection. Retrying...");
                    } else if (request.getUrl().toString().startsWith("tel:")) {
                        // tel: links go to the dialer with the number filled in and are kept out
                        // of the WebView.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(request.getUrl());
                        startActivity(callIntent);
                        return true;
                    } else if (request.getUrl().toString().startsWith("mailto:")) {
                        // Splits the mailto: link into recipient, subject, body and cc, which
                        // become extras on an ACTION_SEND intent.
                        MailTo mt = MailTo.parse(request.getUrl().toString());
                        String to = mt.getTo();
                        String subject = mt.getSubject();
                        String body = mt.getBody();
                        String cc = mt.getCc();

                        Intent sendEmail = new Intent(Intent.ACTION_SEND, request.getUrl());
                        sendEmail.setType("application/octet-stream");
                        sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sendEmail.putExtra(Intent.EXTRA_TEXT, body);
                        sendEmail.putExtra(Intent.EXTRA_CC, cc);
                        startActivity(sendEmail);
                        return true;
                    } else if (isAppHost(request.getUrl())) {
                        // App-host links load in the WebView, and one whose URL contains
                        // company.example/finish also closes the screen.
                        if (request.getUrl().toString().contains("company.example/finish")) {
                            finish();
                        }
                        return false;
                    } else {
                        // Any other host closes the screen.
                        finish();
                    }

                    return false;
                }
            });

            WebSettings settings = webView.getSettings();

            // Stops the page from reading file: and content: URLs, while JavaScript stays on for
            // the update page.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setJavaScriptEnabled(true);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccess(false);
            // Serves a cached copy whenever one exists, even if stale, and uses the network only
            // on a cache miss.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Loads the third argument, which under the first call's order is the bundled home
            // page.
            webView.loadUrl(homeUrl);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            webView.setWebChromeClient(new WebChromeClient() {

                // Handle opening of file chooser and camera
                @Override
                public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams fileChooserParams) {
                    // Answers a still-pending earlier request with null first, so that request is
                    // not left waiting once its callback is replaced.
                    if (UpdateActivity.this.fileCallback != null) {
                        UpdateActivity.this.fileCallback.onReceiveValue(null);
                    }

                    UpdateActivity.this.fileCallback = filePathCallback;
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                            Log.e("Upload error", "Sorry, Something Went Wrong While Uploading The File. Please Try Again. Or Use A Different One If The Problem Persists", ex);
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The page gets this file: path back, while the camera app writes
                            // through a FileProvider content URI for the same file.
                            cameraImagePath = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(UpdateActivity.this, getPackageName() + ".fileprovider", photoFile));
                        } else {
                            // If the photo file cannot be created, the camera entry is dropped and
                            // only file picking is offered.
                            takePictureIntent = null;
                        }
                    }

                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");

                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }

                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select file");

                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    // Request code 1 is what onActivityResult checks to route the answer back to
                    // fileCallback.
                    startActivityForResult(chooserIntent, 1);
                    return true;
                }

                public final File createImageFile() throws IOException {
                    // Names come out as JPEG_<yyMMdd>_<random digits>.jpg in the public Pictures
                    // folder; createTempFile adds the digits, so several photos on one day do not
                    // clash.
                    String timeStamp = new SimpleDateFormat("yyMMdd").format(new Date());
                    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    return File.createTempFile(
                            "JPEG_" + timeStamp +
                                    "_", /* prefix */
                            ".jpg" /* suffix */,
                            storageDir /* directory */
                    );
                }

                // Log console messages from the page
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d("WebView", consoleMessage.message());
                    // Returning true marks the message as handled once it has been logged.
                    return true;
                }
            });

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // Copies the WebView's cookies and user agent for this URL, so the download
                    // manager fetches the file as the same session.
                    String cookieString = CookieManager.getInstance().getCookie(url);
                    request.setMimeType(mimetype);
                    request.addRequestHeader("cookie", cookieString);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Download in progress...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saves under the public Downloads folder with a name guessed from the URL,
                    // Content-Disposition and MIME type, and the notification stays after
                    // completion.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading...", Toast.LENGTH_LONG).show();
                }
            });

            new BroadcastReceiver(){
                @Override
                public void onReceive(Context ctxt, Intent intent) {
                    Toast.makeText(getApplicationContext(), "Download Complete. You can find it in the 'Downloads' folder in file manager", Toast.LENGTH_LONG).show();
                }
            };
        } else {
            // No-connection path. "Turn on" opens the data usage settings screen by component
            // name. loadPage calls itself every 3 s, showing this snackbar each time, until isNetworkAvailable
            // returns true.
            Snackbar snackbar = Snackbar.make(findViewById(R.id.updateRelativeMother),
                    "No internet connection", Snackbar.LENGTH_LONG)
                    .setAction("Turn on", view -> {
                        Intent mobileData = new Intent(Intent.ACTION_MAIN);
                        mobileData.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        mobileData.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Toast.makeText(getApplicationContext(), "Please switch on your \"Mobile Data\"", Toast.LENGTH_LONG).show();
                        startActivity(mobileData);
                    });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.show();
            // Retries with the arguments captured from this call, so the URL order carries over to
            // the next attempt.
            new Handler(Looper.getMainLooper()).postDelayed(() -> loadPage(updateUrl, webView, homeUrl), 3000);
        }
    }

    private static boolean isAppHost(Uri uri) {
        // A null host, as for about: or data: URIs, counts as off-site.
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Case-folded with Locale.ROOT; e.g. Pay.Company.Example matches the subdomain rule, while
        // notcompany.example matches none, since only an exact name or a dot-prefixed suffix
        // counts.
        host = host.toLowerCase(java.util.Locale.ROOT);
        return host.equals("company.example")
                || host.endsWith(".company.example")
                || host.equals("appassets.androidplatform.net");
    }

    /**
     * The second argument becomes loadPage's update URL and the fourth its home URL, which is what
     * lets onPageFinished swap them.
     */
    public static void reloadPage(UpdateActivity parent, String updateUrl, WebView webView, String homeUrl) {
        parent.loadPage(updateUrl, webView, homeUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chooser's answer goes to the page's file input: the file picked, else the photo
        // taken into cameraImagePath; null when cancelled.
        if (requestCode == 1 && fileCallback != null) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (resultCode == RESULT_OK && cameraImagePath != null) {
                results = new Uri[]{Uri.parse(cameraImagePath)};
            }
            fileCallback.onReceiveValue(results);
            // Cleared so the next chooser starts with no pending answer.
            fileCallback = null;
        }
    }

    @Override
    public void onDestroy() {
        WebView webView = (WebView) findViewById(R.id.updateView);
        // Frees the WebView's resources before the activity itself is torn down.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        WebView myWebView = (WebView) findViewById(R.id.updateView);
        myWebView.onPause();
        // pauseTimers halts layout, parsing and JavaScript timers for every WebView in the
        // process, not just this one, until onResume restarts them.
        myWebView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        WebView myWebView = (WebView) findViewById(R.id.updateView);
        super.onResume();
        // Restarts the process-wide timers paused in onPause, then resumes this WebView.
        myWebView.resumeTimers();
        myWebView.onResume();
    }
}
