package com.veldavex.sdk.sdk;

import android.app.Activity;

import com.veldavex.sdk.imageloader.core.ImageLoader;

/**
 * Starts the offers part of the SDK from the host Activity: sets up the image loader the offer
 * list shows its images with.
 */
public class OffersInit {
    private static OffersInit instance;

    public static synchronized OffersInit getInstance() {
        if (instance == null) {
            instance = new OffersInit();
        }
        return instance;
    }

    public void init(Activity activity) {
        ImageLoader.getInstance().init(activity.getApplicationContext());
    }
}
