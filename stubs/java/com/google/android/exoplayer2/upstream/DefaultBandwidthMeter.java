/*
 * Stand-in for ExoPlayer's bandwidth meter (DefaultBandwidthMeter).
 * The stand-in player adapts to no bandwidth, so this holds nothing.
 */
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
