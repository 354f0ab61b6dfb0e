/*
 * Stand-in for ExoPlayer's looping media source (LoopingMediaSource): the source it wraps, played over and over.
 */
package com.google.android.exoplayer2.source;

public class LoopingMediaSource {
    private final ExtractorMediaSource source;

    public LoopingMediaSource(ExtractorMediaSource source) {
        this.source = source;
    }

    public ExtractorMediaSource getChildSource() {
        return source;
    }
}
