/*
 * Fetches the next lock-screen ad on a worker thread and announces it with a local broadcast.
 * onHandleIntent holds a wake lock and rolls the configured chance. A LockscreenAdManager then
 * reuses a pending impression or requests an ad, and its callbacks broadcast the result. A bundled
 * asset image is the fallback when neither works. LockscreenService reads the static fetching and
 * adReady flags to avoid starting duplicate fetches.
 */
package sdk.adenda.lockscreen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import sdk.adenda.modules.AdUtils;
import unnamed.AdMetadata;
import unnamed.AdRequest;
import unnamed.UnlockInterface;

/**
 * Retrieves the next ad and announces it through a local broadcast.
 */

public class RetrieveAdService extends IntentService {

    /**
     * Set at the start of each run and cleared only in onDestroy, so it stays true until the queue
     * drains and the service stops.
     */
    private static volatile boolean fetching;
    /**
     * Set by each broadcast and cleared only through clearAdReady; while true, message 2 and
     * updatePendingCount start no fetch.
     */
    private static volatile boolean adReady;
    private PowerManager.WakeLock wakeLock;
    public class LocalBinder extends Binder {
    }
    private WeakReference<LockscreenAdManager> callbackRef;
    // held for the whole run: the weak reference alone lets the collector take it mid-fetch
    private LockscreenAdManager callback;
    private final IBinder binder = new LocalBinder();

    public RetrieveAdService() {
        super(RetrieveAdService.class.getSimpleName());
        // redeliver the intent if the process dies before it is handled
        setIntentRedelivery(true);
    }

    /**
     * The parameters are wrapped in a Bundle stored under the same key as the extra, and custom
     * content type -1 is added, which the variant below omits. The broadcast is limited to this
     * app's package and delivered in-process.
     */
    protected static void broadcastNewAd(Context context, AdRequest adParams) {
        Intent newAdIntent = new Intent("com.adenda.NEW_AD");
        newAdIntent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("ad_params_param", adParams);
        newAdIntent.putExtra("ad_params_param", bundle);
        newAdIntent.putExtra("custom_content_type",
                -1);
        newAdIntent.putExtra("app_id_broadcast_param",
                AdUtils.getAppId(context));
        adReady = true;
        LocalBroadcastManager.getInstance(context).sendBroadcast(newAdIntent);
    }

    protected static void broadcastNewAdWithContent(Context context, AdRequest adParams,
                                                    Bundle customContentParams) {
        Intent newAdIntent = new Intent("com.adenda.NEW_AD");
        newAdIntent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("ad_params_param", adParams);
        newAdIntent.putExtra("ad_params_param", bundle);
        newAdIntent.putExtra("app_id_broadcast_param",
                AdUtils.getAppId(context));
        newAdIntent.putExtra("custom_content_params", customContentParams);
        adReady = true;
        LocalBroadcastManager.getInstance(context).sendBroadcast(newAdIntent);
    }

    protected static void setFetching(boolean isFetching) {
        fetching = isFetching;
    }

    protected static boolean isFetching() {
        return fetching;
    }

    // randomly chooses if ad will be shown
    protected static boolean rollChance(Context context) {
        // roll an int between 0-99 against the configured chance
        int chance = LockScreenHelper.getRetrieveChance(context);
        Random random = new Random();
        int randInt = random.nextInt(100);
        // With a chance of 30, rolls 0 through 30 pass, 31 of the 100 values. A chance of 99 or
        // more always passes, and a negative one never does.
        return randInt <= chance;
    }

    protected static boolean isAdReady() {
        return adReady;
    }

    protected static void clearAdReady() {
        adReady = false;
    }

    /**
     * Copies a random bundled asset to a fixed file, then broadcasts an ad request that points at
     * that file with source ASSETS. An impression URL is attached only when custom content is
     * enabled. Without an asset stream nothing is broadcast.
     */
    private void fetchAndStoreAd() {
        AdUtils utils = new AdUtils(getApplicationContext());
        InputStream inputStream = utils.openRandomAssetStream();
        if (inputStream != null) {
            LockscreenAdManager.saveStreamToFile(inputStream, "latest_ad.jpg");
            String impUrl = null;
            if (LockScreenHelper.isCustomContentEnabled(getApplicationContext())) {
                impUrl = LockscreenAdManager.buildImpressionUrl(
                        getApplicationContext(),
                        "https://api.sample-ads.example/api/v2/custom_content_impression",
                        "ASSETS");
            }
            AdRequest adParams = new AdRequest(null,
                    "latest_ad.jpg",
                    getApplicationContext().getPackageName(),
                    "ASSETS",
                    impUrl != null ? new ArrayList<>(Collections.singletonList(impUrl)) : null,
                    null,
                    null,
                    null,
                    0,
                    AdUtils.getNetworkType(getApplicationContext()),
                    new AdMetadata(),
                    null);
            broadcastNewAd(getApplicationContext(), adParams);
            try {
                inputStream.close();
            } catch (IOException ignored) {}
        }
    }

    private void acquireWakeLock() {
        PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        // Not reference counted, so a single release frees the lock however many acquires came
        // before.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Clears the fetching flag set during each run, so the gated paths can start the service
     * again.
     */
    public void onDestroy() {
        super.onDestroy();
        setFetching(false);
        if (callbackRef != null) {
            callbackRef.clear();
        }
        releaseWakeLock();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Set up LockscreenAdManager callbacks
        callbackRef = new WeakReference<LockscreenAdManager>(callback = new LockscreenAdManager(this) {
            @Override
            protected void onAdReceived(AdRequest adParams) {
                RetrieveAdService.broadcastNewAd(RetrieveAdService.this.getApplicationContext(), adParams);
            }

            @Override
            protected void onCustomAdReady(AdRequest adParams, Bundle customContentParams) {
                RetrieveAdService.broadcastNewAdWithContent(RetrieveAdService.this.getApplicationContext(), adParams, customContentParams);
            }
        });

        acquireWakeLock();
        setFetching(true);
        boolean serverReachable = AdUtils.getNetworkType(getApplicationContext()) >= 0;
        boolean callbackReady = callbackRef != null && callbackRef.get() != null;
        boolean suppressFetch = false;
        // Worked case: the roll passes, nothing is pending, background work is allowed and a
        // network exists, but the network type is negative. requestMetaAd is still tried, then the
        // bundled image is broadcast, and if unlock is enabled the device is unlocked. When the
        // roll fails, only the cache cleanup runs.
        if (rollChance(this)) {
            if (callbackReady) {
                Set<String> pendingRewards = LockScreenHelper.getShownAds(getApplicationContext()).keySet();
                // When a shown ad's pending impression is handled, no request is made and the
                // bundled image is skipped.
                boolean pendingHandled = (callbackRef != null && callbackRef.get() != null) && callbackRef.get().processPendingImpression(pendingRewards, null);
                boolean nonThrottled = LockScreenHelper.isBackgroundAllowed(getApplicationContext());
                boolean fetchable = nonThrottled && LockScreenHelper.hasNetwork(this);

                if (pendingHandled || fetchable) {
                    if (!pendingHandled && fetchable) {
                        // suppressFetch is true when the manager is gone or requestMetaAd returns
                        // false.
                        suppressFetch = !((callbackRef != null && callbackRef.get() != null) && callbackRef.get().requestMetaAd(pendingRewards, null));
                    }
                }
                else {
                    // fallback: show a bundled image when nothing was handled and fetching is not possible
                    fetchAndStoreAd();
                }

                if (!pendingHandled) {

                    // use a bundled image if the server is unreachable or the ad request failed
                    // (when nothing could be fetched, the fallback above already ran)
                    if (fetchable && (!serverReachable || suppressFetch)) {
                        fetchAndStoreAd();

                        if (!serverReachable && fetchable
                                && LockScreenHelper.isUnlockEnabled(getApplicationContext())) {
                            new UnlockInterface(getApplicationContext()).unlock();
                        }
                    }
                }
            }
        }

        // Runs whether or not the roll passed.
        if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().cleanupCacheIfDue();
        }

        // Released here and again in onDestroy.
        releaseWakeLock();
    }
}
