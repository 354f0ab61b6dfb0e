/*
 * Stand-in for ExoPlayer's extractor media source (ExtractorMediaSource): a uri read through the data source factory and measured by the extractors factory.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

public class ExtractorMediaSource {
    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, DefaultExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /** Loads the media and returns its duration in ms. */
    public long load() throws IOException {
        return extractorsFactory.durationMs(dataSourceFactory.read(uri));
    }
}
