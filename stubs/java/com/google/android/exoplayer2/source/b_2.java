/*
 * Stand-in for ExoPlayer's extractor media source (ExtractorMediaSource), under the obfuscated name the
 * code calls: a uri read through the data source factory and measured by the extractors factory.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.c_2;
import com.google.android.exoplayer2.upstream.i;

import java.io.IOException;

public class b_2 {
    private final Uri uri;
    private final i dataSourceFactory;
    private final c_2 extractorsFactory;

    public b_2(Uri uri, i dataSourceFactory, c_2 extractorsFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /** Loads the media and returns its duration in ms. */
    public long load() throws IOException {
        return extractorsFactory.durationMs(dataSourceFactory.read(uri));
    }
}
