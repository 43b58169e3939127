/*
 * Robolectric tests for ImageViewerActivity, with native graphics so bitmaps hold real pixels.
 * Before each test a solid red 40x30 PNG is written to the cache and set as the intent's data, so
 * any picture that is not red must come from elsewhere. The tests check four things: that an
 * "original" URL replaces the preview, that saving asks for storage permission before writing into
 * Pictures, and that a blocked folder gives a failure toast with no media scan. The last checks
 * that a destroyed viewer stops its retries for the original while the server is down.
 */
package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.BackendServer;

/** The image viewer: the picture it is given, the original the server holds for it, and saving it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {
    Intent show;

    @Before
    public void aPreview() throws Exception {
        Host.start();
        File preview = new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview.png");
        try (FileOutputStream out = new FileOutputStream(preview)) {
            // The whole bitmap is red, so checking one pixel is enough to tell the preview from
            // any other image.
            Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            // PNG is lossless, so the quality argument of 100 has no effect on the written pixels.
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        show = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class);
        show.setDataAndType(Uri.fromFile(preview), "image/*");
    }

    private static int shownColour(ImageView image) {
        // Reads the pixel at (0, 0); the cast throws if the view is not showing a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void theServersOriginalReplacesThePreview() {
        show.putExtra("original", "https://backend.example/terminal/thunda/images/p7.png");
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, show).setup().get();
        ImageView image = viewer.findViewById(R.id.imageView);
        // Idles up to 100 steps, stopping early once the shown pixel is no longer red.
        for (int wait = 0; wait < 100 && shownColour(image) == Color.RED; wait++) Host.idle(1);

        // Passes for any colour but pure red, so it relies on the server's original not starting
        // with a red pixel.
        assertNotEquals(Color.RED, shownColour(image));
    }

    /** The first save asks for the storage permission and writes once the user allows it. */
    @Test
    public void savingWritesTheShownPictureToPictures() {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, show).setup().get();

        // Without the permission yet, the tap only records a request; the test then grants it and
        // delivers the result itself, as the user's answer would.
        shadowOf(viewer).clickMenuItem(R.id.image_download);
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertNull("nothing is written before the answer", ShadowToast.getLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.matches("Saved to Pictures/Example Shop/Product-\\d+\\.png"));
        // The path is cut from the toast: "Saved to Pictures/Example Shop/Product-42.png" leaves
        // "Example Shop/Product-42.png" under the public Pictures folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), toast.substring("Saved to Pictures/".length()));
        assertTrue(saved.length() > 0);
    }

    /** A save that can't be written (a file of the folder's name in its way) says so, and has nothing scanned. */
    @Test
    public void aSaveThatCannotBeWrittenSaysSo() throws Exception {
        // The permission is granted up front, so the tap goes straight to writing with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File blocker = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Example Shop");
        // Pictures is created first so createNewFile can succeed; the assertion makes sure no such
        // file or folder was there already.
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        try {
            ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, show).setup().get();
            shadowOf(viewer).clickMenuItem(R.id.image_download);

            assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        } finally {
            // Removed in the finally block so later saves into that folder are not blocked.
            blocker.delete();
        }
    }

    /** Offline, the viewer asks for the original again and again; once it is closed, it asks no more. */
    @Test
    public void aClosedViewerStopsAskingForTheOriginal() {
        show.putExtra("original", "https://backend.example/terminal/thunda/images/p7.png");
        // With the server stopped, each fetch of the original fails, so the viewer keeps asking.
        BackendServer.stop();
        try (Wire wire = new Wire()) {
            ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, show).setup();
            // After four idle steps at least one request for fetch_original_image.php must have
            // gone out.
            Host.idle(4);
            assertTrue(wire.showed("/fetch_original_image.php?"));

            viewer.pause().stop().destroy();
            // The first four steps let any request already under way finish; the record is cleared
            // only after them, so the next seven steps must see no new request.
            Host.idle(4);
            wire.opened.clear();
            Host.idle(7);

            assertEquals(List.of(), wire.opened);
        } finally {
            BackendServer.start();
        }
    }
}
