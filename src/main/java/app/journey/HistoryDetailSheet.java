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

import e.c.a.b_2;
import e.c.a.o.a;
import e.c.a.o.n.r;

import market.veepee.thunda.R;

/**
 * Shows one history entry. bodyText, titleText and historyId must be set before the view is built,
 * and titleText must not be null.
 */
public class HistoryDetailSheet extends e.h.a.d.s.e_2 {
  public static String bodyText;
  public static String titleText;
  public static String historyId;
  public View rootView;

  public final void loadImage(final Context ctx, final String url, e.c.a.s.f_2 options,
                        ImageView imageView) {
    try {
      b_2.b(ctx)
              .c()
              .a(url)
              .a(options)
              .b(new e.c.a.s.e_2() {
                @Override
                public boolean a(r exception, Object model, e.c.a.s.j.h_2 target, boolean isFirstResource) {
                  final Handler handler = new Handler(Looper.getMainLooper());
                  // Retry the load after three seconds
                  handler.postDelayed(() -> {
                    // There is no retry limit. Each failure schedules another attempt 3000 ms
                    // later for as long as the URL keeps failing.
                    loadImage(ctx, url, options, imageView);
                  }, 3000);
                  return false;
                }

                @Override
                public boolean a(Object resource, Object model, e.c.a.s.j.h_2 target, a dataSource, boolean isFirstResource) {
                  Bitmap bitmap = (Bitmap) resource;
                  return false;
                }
              })
              .a(imageView);
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  @Override
  public View a(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.bottom_sheet2_layout, container, false);
    final Context context = this.rootView.getContext();
    SQLiteDatabase db = ServerRepository.getDatabase(context);
    // A null historyId is sent as the text "null". The row must exist, because the column is read
    // without checking the result of moveToFirst.
    Cursor cursor = db.rawQuery("Select * from history where ID = ?", new String[]{String.valueOf(historyId)});
    cursor.moveToFirst();

    ((TextView) this.rootView.findViewById(R.id.body)).setText(bodyText);
    ((TextView) this.rootView.findViewById(R.id.title)).setText(titleText.toString());
    ImageView image = (ImageView) this.rootView.findViewById(R.id.image);
    final String imageUrl = cursor.getString(cursor.getColumnIndex("Local_custom_history_image_uri"));
    final e.c.a.s.f_2 options = new e.c.a.s.f_2().b().b(R.drawable.dummy).a(R.drawable.dummy);
    this.loadImage(context, imageUrl, options, image);

    Button closeBtn = this.rootView.findViewById(R.id.close_button);

    closeBtn.setOnClickListener(view -> {
      T();
    });

    // The URL is already copied into imageUrl, so closing the cursor and database here does not
    // affect the pending load.
    cursor.close();
    db.close();
    return this.rootView;
  }

  @Override
  public void a(final Context ctx) {
    super.a(ctx);
    j();
  }
}
