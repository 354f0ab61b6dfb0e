/*
 * Stand-in for ExoPlayer's looping media source (LoopingMediaSource), under the obfuscated name the code
 * calls: the source it wraps, played over and over.
 */
package com.google.android.exoplayer2.source;

public class c {
    private final b_2 source;

    public c(b_2 source) {
        this.source = source;
    }

    public b_2 a() {
        return source;
    }
}
