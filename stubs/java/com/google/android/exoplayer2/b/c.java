/*
 * Stand-in for ExoPlayer's track selector (DefaultTrackSelector), under the obfuscated name the code calls.
 * The stand-in player renders no tracks, so it only holds the selection factory it was given.
 */
package com.google.android.exoplayer2.b;

public class c {
    final a_2.a_3 factory;

    public c(a_2.a_3 factory) {
        this.factory = factory;
    }
}
