package market.veepee.thunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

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
            Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        show = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class);
        show.setDataAndType(Uri.fromFile(preview), "image/*");
    }

    private static int shownColour(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void theServersOriginalReplacesThePreview() {
        show.putExtra("original", "https://backend.example/terminal/thunda/images/p7.png");
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, show).setup().get();
        ImageView image = viewer.findViewById(R.id.imageView);
        for (int wait = 0; wait < 100 && shownColour(image) == Color.RED; wait++) Host.idle(1);

        assertNotEquals(Color.RED, shownColour(image));
    }

    @Test
    public void savingWritesTheShownPictureToPictures() {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, show).setup().get();

        shadowOf(viewer).clickMenuItem(R.id.image_download);

        String toast = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(toast, toast.matches("Saved to Pictures/Example Shop/Product-\\d+\\.png"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), toast.substring("Saved to Pictures/".length()));
        assertTrue(saved.length() > 0);
    }
}
