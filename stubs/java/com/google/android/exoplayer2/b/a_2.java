/*
 * Stand-in for ExoPlayer's adaptive track selection and its factory (AdaptiveTrackSelection.Factory),
 * under the obfuscated names the code calls. It holds the bandwidth meter it was given.
 */
package com.google.android.exoplayer2.b;

import com.google.android.exoplayer2.upstream.g;

public class a_2 {
    public static class a_3 {
        final g bandwidthMeter;

        public a_3(g bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
