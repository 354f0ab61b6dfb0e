/*
 * Stand-in for ExoPlayer's adaptive track selection and its factory (AdaptiveTrackSelection.Factory).
 * It holds the bandwidth meter it was given.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {
    public static class Factory {
        final DefaultBandwidthMeter bandwidthMeter;

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
