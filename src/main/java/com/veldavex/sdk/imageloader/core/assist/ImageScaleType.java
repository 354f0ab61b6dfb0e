package com.veldavex.sdk.imageloader.core.assist;

/**
 * How an image is scaled down while decoding; NONE keeps its own size.
 */
public enum ImageScaleType {
    NONE
}
