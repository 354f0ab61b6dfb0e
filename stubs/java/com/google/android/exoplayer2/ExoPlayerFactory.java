/*
 * Stand-in for ExoPlayer's player factory (ExoPlayerFactory), which no ExoPlayer release served here holds.
 * See SimpleExoPlayer for what the stand-in player does.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
