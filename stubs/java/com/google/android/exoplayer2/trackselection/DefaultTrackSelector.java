/*
 * Stand-in for ExoPlayer's track selector (DefaultTrackSelector).
 * The stand-in player renders no tracks, so it only holds the selection factory it was given.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    final AdaptiveTrackSelection.Factory factory;

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory factory) {
        this.factory = factory;
    }
}
