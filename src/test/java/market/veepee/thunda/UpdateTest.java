/*
 * Opens the update screen over a launched app and drives its WebView by calling the WebViewClient
 * and WebChromeClient callbacks directly, with hand-built requests, the way the view would. On
 * opening, the screen starts a browser on the site and loads a bundled page from the app's assets.
 * When that page finishes, the screen loads the server's update page, built from the user id and
 * the current version. The tests check which links are dialled, kept in the view or end the
 * screen, how the page's file input is answered from a picker or a camera, and how load errors
 * move between the remote and the bundled page. open sets the three fields before each test, and
 * later steps share them.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The update screen: the store or website, and the bundled page, then the server's update page, in its WebView. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The bundled page's address under the asset-loader domain. Both the page load and the error
     * handling are compared against this exact string.
     */
    static final String HOME = "https://appassets.androidplatform.net/assets/www/update/index.html";

    UpdateActivity screen;
    WebView web;
    /**
     * The client the view holds when open runs. One test reads it again from the view after a
     * fallback reload.
     */
    WebViewClient client;

    @Before
    public void open() throws Exception {
        Host.start();
        Host.launch();
        screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        web = screen.findViewById(R.id.updateView);
        client = shadowOf(web).getWebViewClient();
    }

    /** A main-frame GET of the url, as the WebView hands it to its client. */
    static WebResourceRequest get(String url) {
        // Defaults to a main-frame request, which is what the client treats as a page load.
        return get(url, true);
    }

    /** A GET of the url for the main frame or for a part of the page (an image, a script). */
    static WebResourceRequest get(String url, boolean mainFrame) {
        // The anonymous request is never a redirect, always a GET with no headers, and always
        // marked as coming from a gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String read(InputStream in) throws Exception {
        // Closes the stream even if reading fails, and decodes its bytes as UTF-8.
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void bundledPageThenTheServersUpdatePageWhoseCloseLinkEndsTheScreen() throws Exception {
        // Opening the screen has already started a browser intent on the site and shown the toast.
        Intent site = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://app.company.example", site.getDataString());
        assertEquals("Open with Chrome or any strong browser", ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // The bundled page is served by the client's request interception, not fetched over the
        // network.
        assertTrue(read(client.shouldInterceptRequest(web, get(HOME)).getData()).contains("please wait"));

        // Finishing the bundled page is what makes the screen load the remote page.
        client.onPageFinished(web, HOME);
        String remote = shadowOf(web).getLastLoadedUrl();
        // The remote address carries the user id in its query and ends with the current version,
        // 3.0 here.
        assertTrue(remote, remote.startsWith("https://company.example/?user_id=") && remote.endsWith("&current_version=3.0"));
        // what the WebView shows for it: the server's page, and the link the user taps to close
        Matcher close = Pattern.compile("href=\"([^\"]*)\">Close").matcher(read(new URL(remote).openStream()));
        assertTrue(close.find());
        // false means the view would load the close link itself. The screen finishes anyway.
        assertFalse(client.shouldOverrideUrlLoading(web, get(close.group(1))));
        assertTrue(screen.isFinishing());
    }

    /** The page's file input, with a camera app on the device: a file picked goes back to the page; so does a photo
     *  taken, into a file the camera is handed as a content: address. */
    @Test
    public void aFilePickedOrAPhotoTakenGoesBackToThePagesFileInput() {
        // A made-up camera activity answering image capture in the default category, so the screen
        // finds a camera app to offer.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // as on a device, the public folders (Pictures) are in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The Pictures folder must exist for the photo file to be created in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // picked[0] receives the answer to the first file chooser and picked[1] the answer to the
        // second.
        Uri[][] picked = new Uri[2][];
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/12");

        // The first request is answered with RESULT_OK and a chosen document.
        chrome.onShowFileChooser(web, uris -> picked[0] = uris, null);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        chrome.onShowFileChooser(web, uris -> picked[1] = uris, null);
        // The second request's chooser carries the camera capture as its first initial intent.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent photo = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("content", ((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // A null result intent means no file was picked, so the page gets the photo file the
        // camera was handed.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);

        assertArrayEquals(new Uri[]{file}, picked[0]);
        // The photo comes back as a .jpg file address, not as the content address the camera was
        // given.
        assertTrue(picked[1][0].getPath().endsWith(".jpg"));
    }

    @Test
    public void linksDialStayOnTheCompanysHostsOrLeave() {
        // true means the screen handles the tel link itself, by opening the dialler.
        assertTrue(client.shouldOverrideUrlLoading(web, get("tel:+15555550100")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
        // A link on the site's own host is left to the WebView (false), and the screen stays open.
        assertFalse(client.shouldOverrideUrlLoading(web, get("https://app.company.example/notes")));
        assertFalse(screen.isFinishing());

        // A link to any other host ends the screen; the return value is not checked.
        client.shouldOverrideUrlLoading(web, get("https://elsewhere.example/"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedRemotePageFallsBackToTheBundledOneAndAFailedBundledPageEndsTheScreen() {
        // Reaches the remote page first, so its address is known for the comparisons below.
        client.onPageFinished(web, HOME);
        String remote = shadowOf(web).getLastLoadedUrl();
        // An error on a sub-resource (mainFrame false) is ignored, and the remote page stays
        // loaded.
        client.onReceivedError(web, get("https://company.example/logo.png", false), null);
        assertEquals("a failed image leaves the page", remote, shadowOf(web).getLastLoadedUrl());

        // A main-frame error on the remote page falls back to the bundled page.
        client.onReceivedError(web, get(remote), null);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // Read again from the view, in case the reload left a different client on it.
        client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, HOME);
        // When the bundled page finishes again, the remote page is tried again.
        assertEquals(remote, shadowOf(web).getLastLoadedUrl());
        assertFalse(screen.isFinishing());

        // A failure of the bundled page itself leaves nothing to fall back to, so the screen
        // finishes.
        client.onReceivedError(web, get(HOME), null);
        assertTrue(screen.isFinishing());
    }
}
