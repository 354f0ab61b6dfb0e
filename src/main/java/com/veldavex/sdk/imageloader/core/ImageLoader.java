/*
 * A singleton that turns DisplayImageOptions into a Glide bitmap request. displayImage needs the
 * Context stored by init and throws IllegalStateException without it. It can clear the view first,
 * then loads the URL at its original size with the chosen decode format and caches. The decoded
 * bitmap goes to the options' displayer rather than being set directly.
 */
package com.veldavex.sdk.imageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.veldavex.sdk.imageloader.core.imageaware.ImageViewAware;

/**
 * Loads images into views through Glide, with the options of a DisplayImageOptions.
 * Must be initialised (OffersInit) before use.
 */
public class ImageLoader {
    private static ImageLoader instance;
    /**
     * Null until init is called; a later init call replaces it.
     */
    private Context context;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void displayImage(String url, ImageViewAware imageAware, final DisplayImageOptions options) {
        if (context == null) {
            throw new IllegalStateException("ImageLoader must be init with configuration before using");
        }
        ImageView view = imageAware.getWrappedView();
        if (options.resetViewBeforeLoading) {
            view.setImageDrawable(null);
        }
        Glide.with(context).load(url).asBitmap()
                // ImageScaleType.NONE, the only one: the image keeps its own size.
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .format(options.bitmapConfig == Bitmap.Config.ARGB_8888 ? DecodeFormat.PREFER_ARGB_8888 : DecodeFormat.PREFER_RGB_565)
                .skipMemoryCache(!options.cacheInMemory)
                .diskCacheStrategy(options.cacheOnDisk ? DiskCacheStrategy.RESULT : DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(new BitmapImageViewTarget(view) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        // Overriding onResourceReady skips the target's own setImageBitmap, so the
                        // displayer alone decides how the bitmap is shown, e.g. with rounded
                        // corners.
                        options.displayer.display(bitmap, getView());
                    }
                });
    }
}
