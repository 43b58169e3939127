/*
 * Shows the image whose URI comes in the intent, lets the user drag and pinch-zoom it by rewriting
 * the view's image matrix on each touch event, and offers save and share from the toolbar menu.
 * When the intent carries an "original" item ID, the server is asked for a larger image URL, which
 * is then loaded over the shown picture. The current picture serves as placeholder and error image
 * for that load. A failed lookup request or image load is retried every 3 seconds until the screen
 * is destroyed. A two-finger pinch hides the toolbar and system bars, and lifting a finger brings
 * them back.
 */
package market.veepee.thunda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.Volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.apache.commons.text.StringEscapeUtils;

public class ImageViewerActivity extends AppCompatActivity implements View.OnTouchListener{

    /**
     * imageMatrix is applied to the view after every event, and sMatrix holds the matrix from the
     * start of the current gesture. Each move rebuilds imageMatrix from sMatrix, so offsets and
     * scales do not compound across events.
     */
    public Matrix imageMatrix=new Matrix();
    public Matrix sMatrix=new Matrix();
    /**
     * Holds NONE, DRAG or ZOOM. Down, up and pointer events set it, and only ACTION_MOVE reads it.
     */
    public int touchMode=0;
    final int NONE=0;
    final int DRAG=1;
    final int ZOOM=2;
    public PointF startPoint=new PointF();
    /**
     * The centre between the two fingers at the start of a pinch. Scaling happens about this
     * point, so it stays fixed on screen.
     */
    public PointF midPoint=new PointF();
    /**
     * Finger spacing at pinch start, the divisor of every zoom ratio. ZOOM is entered only when
     * this is above 5 pixels.
     */
    public float oldDistance=1f;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorDark));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorDark));

        Intent intent = getIntent();
        Uri imgRes = intent.getData();
        android.widget.ImageView imgView = (android.widget.ImageView) this.findViewById(R.id.imageView);
        imgView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        imgView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The intent's data URI is displayed at once, before any original is fetched.
        imgView.setImageURI(imgRes);

        // With this activity as the touch listener, onTouch below drives all panning and zooming.
        imgView.setOnTouchListener(this);

        // custom toolbar
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) this.findViewById(R.id.image_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Fetch original image if it exists.
        String itemID = intent.getStringExtra("original");
        // Without an "original" extra, the intent's image is the only one ever shown.
        if(itemID != null){
            fetchOriginalImage(itemID, imgView);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Exceptions from saveImage are printed and swallowed, and the item still reports
            // handled.
            case R.id.image_download:
                try {
                    saveImage();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                return true;
            // Sharing first inserts the shown bitmap into the media store under a random name that
            // starts with a dot. The returned URI is then offered to a chooser as the stream, with
            // read permission granted.
            case R.id.image_share:
                ImageView myImgView = (ImageView) findViewById(R.id.imageView);
                Bitmap bitmap = ((BitmapDrawable)myImgView.getDrawable().getCurrent()).getBitmap();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                BitmapDrawable drawable = (BitmapDrawable) myImgView.getDrawable();
                String insertedImagePath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "."+ UUID.randomUUID().toString() + ".png", "pendingImage");
                Uri sharedURI = Uri.parse(String.valueOf(insertedImagePath));
                if(sharedURI != null){
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    share.setDataAndType(sharedURI, getContentResolver().getType(sharedURI));
                    share.putExtra(Intent.EXTRA_STREAM, sharedURI);
                    share.setType("image/png");

                    startActivity(Intent.createChooser(share, "Choose an app"));
                }
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view=(ImageView)v;
        //Dump touch event to log
        dumpEvent(event);

        //Handle touch events here...
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;
        // ACTION_MASK strips the pointer index bits, so a second finger arrives as
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP whichever finger it is.
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                // Each gesture begins from the matrix the view is drawing now, so a new drag
                // continues from where the last gesture left the image.
                imageMatrix.set(view.getImageMatrix());
                sMatrix.set(imageMatrix);
                startPoint.set(event.getX(), event.getY());
                Log.d("Touch", "mode=DRAG" );//write to LogCat
                touchMode=DRAG;
                break;
            case MotionEvent.ACTION_UP: //first finger lifted
            // Lifting either finger ends the gesture, and the toolbar and system bars come back.
            // After a pinch, the finger still down does not drag until a new gesture begins.
            case MotionEvent.ACTION_POINTER_UP: //second finger lifted
                touchMode=NONE;
                findViewById(R.id.image_toolbar).setVisibility(View.VISIBLE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

                Log.d("Touch", "mode=NONE" );
                break;
            case MotionEvent.ACTION_POINTER_DOWN: //first and second finger down
                oldDistance=spacing(event);
                Log.d("Touch", "oldDist=" + oldDistance);
                // Fingers 5 pixels apart or closer do not start a zoom, which keeps the later
                // ratio from dividing by a tiny distance. The mode then stays as it was, usually
                // DRAG.
                if(oldDistance>5f){
                    sMatrix.set(imageMatrix);
                    midPoint.set((event.getX(0) + event.getX(1))/2, (event.getY(0) + event.getY(1))/2);
                    touchMode = ZOOM;

                    int immersiveMode;
                    // If setting the immersive flags throws, the window's fullscreen flag is used
                    // instead.
                    try {
                        immersiveMode = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                        getWindow().getDecorView().setSystemUiVisibility(immersiveMode);
                    } catch (Exception ex) {
                        getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        );
                    }
                    findViewById(R.id.image_toolbar).setVisibility(View.GONE);

                    Log.d("Touch", "mode=ZOOM" );
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(touchMode==DRAG){ //movement of first finger
                    imageMatrix.set(sMatrix);
                    // Example: a down at (100, 200) followed by a move to (130, 180) translates
                    // the start matrix by (30, -20). The offset is measured from the first point
                    // and not added to the previous move.
                    imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                }
                else if (touchMode==ZOOM) { //pinch zooming
                    float newDistance=spacing(event);
                    Log.d("Touch", "newDist=" + newDistance);
                    if(newDistance>5f){
                        imageMatrix.set(sMatrix);
                        // Example: fingers 200 pixels apart at pinch start and 300 apart now give
                        // a scale of 1.5 about midPoint, and 100 apart now gives 0.5.
                        scale=(newDistance/oldDistance);
                        imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }
        // The matrix is set on every event, including events that changed nothing. Returning true
        // keeps the later events of the gesture coming here.
        view.setImageMatrix(imageMatrix);
        return true; //indicate event was handled
    }

    /**
     * The delayed retry in loadImage calls back through this method, passing the same arguments it
     * was given.
     */
    public static void loadImageFor(ImageViewerActivity clas, Context context, String url, RequestOptions options, ImageView img) {
        clas.loadImage(context, url, options, img);
    }

    /**
     * Loads url into img with the given options. The first callback re-runs the same load after 3
     * seconds each time it fires, with no cap, until the screen is destroyed. Both callbacks
     * return false.
     */
    public final void loadImage(Context context, String url, RequestOptions options, ImageView img){
        // Load main image
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(url).apply(options)
                .listener(new RequestListener<Bitmap>(){
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // Glide is bound to the application context, so the activity's lifecycle
                        // does not cancel this request. The isDestroyed check is what stops the
                        // retries.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (isDestroyed()) return;
                            ImageViewerActivity.loadImageFor(ImageViewerActivity.this, context, url, options, img);
                        }, 3000);
                        // Returning false lets Glide go on and put the error drawable into the
                        // target; from fetchOriginalImage, that drawable is the current picture.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the bitmap into img as usual.
                        return false;
                    }
                })
                .into(img);
    }

    /**
     * Returns the distance between pointer 0 and pointer 1, so it needs at least two pointers. It
     * is called only on pointer-down and on moves in ZOOM mode. Example: fingers at (0, 0) and
     * (30, 40) give 50.
     */
    public final float spacing(MotionEvent event) {
        float x=event.getX(0)-event.getX(1);
        float y=event.getY(0)-event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /** Show an event in the LogCat view, for debugging */
    private void dumpEvent(MotionEvent event) {
        // Indexed by the masked action code, from 0 for DOWN through 6 for POINTER_UP.
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        StringBuilder sb=new StringBuilder();
        int action=event.getAction();
        int actionCode=action&MotionEvent.ACTION_MASK;
        sb.append("event ACTION_").append(names[actionCode]);
        if(actionCode==MotionEvent.ACTION_POINTER_DOWN || actionCode==MotionEvent.ACTION_POINTER_UP){
            // For pointer down and up events, the bits above ACTION_POINTER_INDEX_SHIFT give the
            // index of the pointer that changed.
            sb.append("(pid ").append(action>>MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        // Each pointer is logged as #index(pid id)=x,y, separated by semicolons, for example
        // "#0(pid 0)=120,340;#1(pid 1)=300,90".
        for(int i=0; i<event.getPointerCount();i++){
            sb.append("#").append(i);
            sb.append("(pid ").append(event.getPointerId(i));
            sb.append(")=").append((int)event.getX(i));
            sb.append(",").append((int)event.getY(i));
            if(i+1<event.getPointerCount()) sb.append(";");
        }
        sb.append("]");
        Log.d( "Touch Events ---------" ,sb.toString());
    }


    /**
     * Asks the server for the item's larger image and loads it over the current one. itemID is
     * appended as given. On error the request is repeated every 3 seconds with no cap, until the
     * screen is destroyed.
     */
    public final void fetchOriginalImage(String itemID, ImageView imgView){
        String URL = "https://shop.example/terminal/thunda/fetch_original_image.php?item_id="+itemID;
        // Each call, including each retry, creates a new request queue.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        JSONArray selectParams = new JSONArray();
        // Method 0 is Volley's GET, and the empty JSON array is passed as the request body.
        JsonArrayRequest itemRequest = new JsonArrayRequest(0, URL, selectParams,
                response -> {
                    // Using the current drawable as both placeholder and error image keeps the
                    // intent's picture on screen while the original loads and if the load fails.
                    RequestOptions options = new RequestOptions().placeholder(imgView.getDrawable()).error(imgView.getDrawable()).fitCenter();

                    try {
                        // The response is turned back into text, Java escape sequences are undone,
                        // and the result is parsed again. Only the "image" field of the first
                        // element is used.
                        JSONArray jsonArray = new JSONArray(StringEscapeUtils.unescapeJava(String.valueOf(response)));
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        String url = jsonObject.getString("image");
                        loadImage(getApplicationContext(), url, options, imgView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (isDestroyed()) return;
                    fetchOriginalImage(itemID, imgView);
                }, 3000)
        );
        requestQueue.add(itemRequest);
    }

    /**
     * Writes the shown bitmap to Pictures/<folder> as a PNG. The permission prompt is
     * asynchronous: without the permission this call only asks, and the answer saves (below).
     */
    public void saveImage(){
// make sure we have the permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // onRequestPermissionsResult checks for this same code, 1.
            int requestExternalStorageCode = 1;
            // Runtime permission requests exist from API 23 (M) on. On earlier versions this
            // branch returns without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(PERMISSIONS_STORAGE, requestExternalStorageCode);
            }
            return; // onRequestPermissionsResult saves once the user allows it
        }

        String nameFolder = "Example Shop";
        String nameFile = "Product" ;
        String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString() + "/" + nameFolder + "/";
        File dir = new File(filePath);
        dir.mkdirs();
        // The current time in milliseconds makes the name unique per save, giving "Product-"
        // followed by the millisecond count and ".png".
        String savedName = String.valueOf(System.currentTimeMillis());
        ImageView myImgView = (ImageView) findViewById(R.id.imageView);

        Bitmap bitmap = ((BitmapDrawable)myImgView.getDrawable()).getBitmap();
        String fileName = String.valueOf(nameFile) + "-" + savedName + ".png";
        File file = new File(dir, fileName);

        System.out.println(file.getAbsolutePath());

        // A file with the same name is replaced. With millisecond names this happens only if two
        // saves fall in the same millisecond.
        if (file.exists()) file.delete();
        Log.i("LOAD", filePath + fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value 90 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            // On any write error the user sees a toast, and both the media scan and the success
            // message are skipped.
            e.printStackTrace();
            Toast.makeText(this, "Could not save the image", Toast.LENGTH_SHORT).show();
            return;
        }
        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(this,
                new String[] { file.getPath() },
                new String[] { "image/jpeg" }, null);
        Toast.makeText(this, "Saved to Pictures/"+nameFolder+"/"+fileName, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The save that asked for the storage permission goes on once it is granted.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                saveImage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
