/*
 * Stand-in for ExoPlayer's player view (SimpleExoPlayerView): a plain frame that holds the player and
 * the resize mode it is given; the stand-in player renders no picture.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    private SimpleExoPlayer player;
    private int resizeMode;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }
}
