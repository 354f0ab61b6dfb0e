/*
 * Stand-in for ExoPlayer's bandwidth meter (DefaultBandwidthMeter), under the obfuscated name the code calls.
 * The stand-in player adapts to no bandwidth, so this holds nothing.
 */
package com.google.android.exoplayer2.upstream;

public class g {
}
