package com.synnapps.carouselview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for a library's image carousel: a frame with one ImageView per page, each filled by the
 * image listener (which may also set what a tap on the image does). One page shows at a time; a()
 * starts turning to the next page every few seconds while the carousel is on screen, from the last
 * page back to the first.
 */
public class CarouselView extends FrameLayout {
    private static final long TURN_MILLIS = 3500L;

    /** Fills the ImageView of a page. */
    public interface ImageListener {
        void setImageForPosition(int position, ImageView imageView);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable turn = this::turn;
    private int pageCount;
    private ImageListener imageListener;
    private int current;
    private boolean playing;

    public CarouselView(Context context) {
        super(context);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        buildPages();
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        buildPages();
    }

    /** Starts turning the pages (while the carousel is on screen). */
    public void a() {
        if (!playing) {
            playing = true;
            if (isAttachedToWindow()) {
                handler.postDelayed(turn, TURN_MILLIS);
            }
        }
    }

    private void buildPages() {
        removeAllViews();
        current = 0;
        if (imageListener == null) {
            return;
        }
        for (int position = 0; position < pageCount; position++) {
            ImageView page = new ImageView(getContext());
            page.setVisibility(position == current ? VISIBLE : GONE);
            imageListener.setImageForPosition(position, page);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private void turn() {
        if (getChildCount() > 0) {
            getChildAt(current).setVisibility(GONE);
            current = (current + 1) % getChildCount();
            getChildAt(current).setVisibility(VISIBLE);
        }
        handler.postDelayed(turn, TURN_MILLIS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (playing) {
            handler.postDelayed(turn, TURN_MILLIS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(turn);
        super.onDetachedFromWindow();
    }
}
