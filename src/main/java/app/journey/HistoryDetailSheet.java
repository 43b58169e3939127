/*
 * Shows one history entry in a bottom sheet: title and body come from static fields, and the image
 * URI is read from the history table row whose ID matches historyId. onCreateView reads the saved
 * state first, so after recreation the three statics are restored before the query runs. The image
 * loads through Glide with a placeholder, and a failed load is retried on the main thread until it
 * succeeds or the sheet is detached.
 */
package app.journey;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import market.veepee.thunda.R;

public class HistoryDetailSheet extends BottomSheetDialogFragment {
  /**
   * Static, so one value is shared by all instances; onCreateView reads them, so they must be set
   * before the sheet's view is created, and onSaveInstanceState keeps them in the bundle.
   */
  public static String bodyText;
  public static String titleText;
  public static String historyId;
  public View rootView;

  public final void loadImage(final Context ctx, final String url, RequestOptions options,
                        ImageView imageView) {
    try {
      Glide.with(ctx)
              .asBitmap()
              .load(url)
              .apply(options)
              .listener(new RequestListener() {
                @Override
                public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean isFirstResource) {
                  final Handler handler = new Handler(Looper.getMainLooper());
                  // Retry the load after three seconds
                  handler.postDelayed(() -> {
                    // There is no retry limit. Each failure schedules another attempt 3000 ms
                    // later for as long as the URL keeps failing and the sheet is open.
                    if (!isAdded()) return;
                    loadImage(ctx, url, options, imageView);
                  }, 3000);
                  // Returning false lets Glide go on to show the error drawable from options while
                  // the retry waits.
                  return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                  Bitmap bitmap = (Bitmap) resource;
                  // Returning false leaves Glide to set the bitmap on imageView as usual.
                  return false;
                }
              })
              .into(imageView);
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.bottom_sheet2_layout, container, false);
    if (savedInstanceState != null) { // brought back, maybe in a new process: the entry it showed
      historyId = savedInstanceState.getString("historyId");
      titleText = savedInstanceState.getString("titleText");
      bodyText = savedInstanceState.getString("bodyText");
    }
    final Context context = this.rootView.getContext();
    SQLiteDatabase db = ServerRepository.getDatabase(context);
    // The ID is passed as a bound argument rather than joined into the SQL text.
    Cursor cursor = db.rawQuery("Select * from history where ID = ?", new String[]{String.valueOf(historyId)});
    // Only the first matching row is read; the code expects historyId to match a row, since the
    // column read below needs a current row.
    cursor.moveToFirst();

    ((TextView) this.rootView.findViewById(R.id.body)).setText(bodyText);
    ((TextView) this.rootView.findViewById(R.id.title)).setText(titleText.toString());
    ImageView image = (ImageView) this.rootView.findViewById(R.id.image);
    // The URL is copied out as a String here, so closing the cursor and database below does not
    // affect the image load.
    final String imageUrl = cursor.getString(cursor.getColumnIndex("Local_custom_history_image_uri"));
    final RequestOptions options = new RequestOptions().fitCenter().placeholder(R.drawable.dummy).error(R.drawable.dummy);
    this.loadImage(context, imageUrl, options, image);

    Button closeBtn = this.rootView.findViewById(R.id.close_button);

    closeBtn.setOnClickListener(view -> {
      dismiss();
    });

    // Both are closed only after every read from the cursor is done.
    cursor.close();
    db.close();
    return this.rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("historyId", historyId);
    outState.putString("titleText", titleText);
    outState.putString("bodyText", bodyText);
  }

  @Override
  public void onAttach(final Context ctx) {
    super.onAttach(ctx);
    getActivity();
  }
}
