package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import e.h.a.b.r;

/**
 * Stand-in for the video player library's player view: a plain frame that holds the player set on
 * it. The stand-in player draws nothing, so the frame stays empty.
 */
public class SimpleExoPlayerView extends FrameLayout {
    private r player;

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(r player) {
        this.player = player;
    }

    public r getPlayer() {
        return player;
    }
}
