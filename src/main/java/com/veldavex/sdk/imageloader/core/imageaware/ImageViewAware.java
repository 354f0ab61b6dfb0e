/*
 * Holds the ImageView that ImageLoader.displayImage takes back through getWrappedView to clear and
 * fill.
 */
package com.veldavex.sdk.imageloader.core.imageaware;

import android.widget.ImageView;

/**
 * The ImageView an image is loaded into.
 */
public class ImageViewAware {
    private final ImageView imageView;

    public ImageViewAware(ImageView imageView, boolean checkActualViewSize) {
        this.imageView = imageView;
    }

    public ImageView getWrappedView() {
        return imageView;
    }
}
