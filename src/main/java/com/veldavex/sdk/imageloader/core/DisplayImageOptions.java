package com.veldavex.sdk.imageloader.core;

import android.graphics.Bitmap;

import com.veldavex.sdk.imageloader.core.assist.ImageScaleType;
import com.veldavex.sdk.utils.display.RoundedCornerDisplayer;

/**
 * How ImageLoader shows an image: caching, bitmap format, scaling and the displayer.
 */
public class DisplayImageOptions {
    final boolean resetViewBeforeLoading;
    final boolean cacheInMemory;
    final boolean cacheOnDisk;
    final Bitmap.Config bitmapConfig;
    final RoundedCornerDisplayer displayer;

    private DisplayImageOptions(Builder builder) {
        resetViewBeforeLoading = builder.resetViewBeforeLoading;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
        bitmapConfig = builder.bitmapConfig;
        displayer = builder.displayer;
    }

    public static class Builder {
        private boolean resetViewBeforeLoading;
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private RoundedCornerDisplayer displayer = new RoundedCornerDisplayer(0, 0);

        /** Clears the view before the image loads. */
        public Builder resetViewBeforeLoading(boolean resetViewBeforeLoading) {
            this.resetViewBeforeLoading = resetViewBeforeLoading;
            return this;
        }

        /** Keeps loaded images in memory. */
        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        /** Keeps loaded images on disk. */
        public Builder cacheOnDisk(boolean cacheOnDisk) {
            this.cacheOnDisk = cacheOnDisk;
            return this;
        }

        /** Turns images by their EXIF orientation; Glide always does. */
        public Builder considerExifParams(boolean considerExifParams) {
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        /** How the image is scaled; ImageLoader keeps each at its own size (NONE). */
        public Builder imageScaleType(ImageScaleType imageScaleType) {
            return this;
        }

        public Builder displayer(RoundedCornerDisplayer displayer) {
            this.displayer = displayer;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
