/*
 * Launches NativeX ad containers: video ads through the NativeXVideoPlayer singleton and
 * interstitials through InterstitialActivity. A system UI visibility value, stored statically by
 * setSystemUiVisibility, is passed along on KitKat and later, so it must be set before a launch to
 * take effect. When a video fails to start, the container is closed either in place through
 * MraidController or by asking the container to finish its display. Whether the interstitial
 * activity can be resolved is looked up once and then cached in a static field.
 */
package com.nativex.monetization.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nativex.common.CommonUtils;
import com.nativex.monetization.activities.InterstitialActivity;
import com.nativex.monetization.mraid.MraidContainer;
import com.nativex.monetization.mraid.MraidController;
import com.nativex.monetization.mraid.MraidLogger;
import com.nativex.videoplayer.NativeXVideoPlayer;

/**
 * InterstitialLauncher. Class responsible for handling the launch of different types of
 * containers in NativeX
 */
public class InterstitialLauncher {

    /**
     * Shared by every launch; stays 0 until setSystemUiVisibility is called.
     */
    private static int systemUiVisibility = 0;
    /**
     * Null means not yet looked up; canResolveInterstitial sets it to true or false.
     */
    private static Boolean interstitialResolvable = null;

    public static void setSystemUiVisibility(int visibility) {
        systemUiVisibility = visibility;
    }

    /**
     * playVideo.
     * 
     * @param context
     *            Context
     * @param adName
     *            AdName
     * @param container
     *            MraidContainer
     */
    public static void playVideo(Context context, String adName, MraidContainer container) {
        try {
            // The controller gets the ad and container names before the player starts, since the
            // same controller instance is handed to startVideo.
            MraidController.getInstance().setAdName(adName);
            MraidController.getInstance().setContainerName(container.getContainerName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                NativeXVideoPlayer.getInstance().setSystemUiVisibility(systemUiVisibility);
            }
            // A false return is handled like an exception: the container is finished so it is not
            // left open without a video.
            if (!NativeXVideoPlayer.getInstance().startVideo(adName, container.getVideoOptions(), context, MraidController.getInstance(), CommonUtils.getDeviceInfo())) {
                finishContainer(container);
            }
        } catch (Exception e) {
            // Failures are logged and the container is closed instead of passing the exception to
            // the caller.
            MraidLogger.logError("VideoPlayer error: Failed to start", e);
            finishContainer(container);
        }
    }

    /**
     * startInterstitial.
     * 
     * @param context
     *            Context
     * @param adName
     *            AdName
     * @param userCall
     *            userCall
     */
    public static void startInterstitial(Context context, String adName, boolean userCall) {
        Intent intent = new Intent(context, InterstitialActivity.class);
        intent.putExtra("mraidAdName", adName);
        intent.putExtra("mraidUserCall", userCall);
        
        // Starting an activity from a context that is not an Activity, such as an application
        // context, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra("mraidSystemUIVisibility", systemUiVisibility);
        }

        context.startActivity(intent);
    }

    /**
     * finishContainer.
     * 
     * @param container
     *            MraidContainer
     */
    private static void finishContainer(MraidContainer container) {
        // Containers that can finish in place are closed by name through the controller; any other
        // container is asked to end its own display.
        if (container.canFinishInPlace()) {
            MraidController.closeContainer(container.getContainerName());
        } else {
            container.finishDisplay();
        }
    }

    /**
     * canResolveInterstitial.
     * 
     * @param context
     *            Context
     * @return boolean
     */
    public static boolean canResolveInterstitial(Context context) { // Result is cached after the first lookup
        try {
            if (interstitialResolvable == null) {
                Intent intent = new Intent(context, InterstitialActivity.class);
                // True when at least one activity matches the explicit intent; a result size of 0
                // caches false.
                interstitialResolvable = (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
            }
        } catch (Exception e) {
            CommonUtils.logError("Caught unhandled exception!", e);
            // A failed lookup also caches false, so later calls return false without retrying.
            interstitialResolvable = false;
        }
        return interstitialResolvable;
    }
}
