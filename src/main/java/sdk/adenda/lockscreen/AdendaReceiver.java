/*
 * Reacts to screen, boot, package and SDK broadcasts to decide when to open the ad lock screen
 * activity, and keeps its bookkeeping in one preferences file. New content arrives through a local
 * broadcast. It is held in the in-memory ad and custom-content fields and mirrored to preferences,
 * so a screen-off event in a fresh process can restore it. On screen off, the receiver launches
 * only when no lock screen is visible or already launching, this app owns the current trigger and
 * RetrieveAdService.rollChance allows it; otherwise it may bring an existing lock screen back or
 * start an ad fetch. A launch first waits off the main thread for the keyguard, then sends a
 * pending intent that a later user-present broadcast can cancel.
 */
package sdk.adenda.lockscreen;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import sdk.adenda.database.OptInDao;
import sdk.adenda.modules.AdUtils;
import sdk.adenda.widget.OptInHelper;
import unnamed.AdDatabase;
import unnamed.OptIn;
import unnamed.AdMetadata;
import unnamed.AdRequest;
import de.greenrobot.dao.query.LazyList;
import unnamed.PrefsStore;

/**
 * Instances are registered dynamically through registerReceivers. The non-static fields belong to
 * one registered instance, while screenOn is static and so shared by every instance in the
 * process.
 */
public class AdendaReceiver extends BroadcastReceiver {
    /**
     * Every preference read and write in this class uses this one private file, whether plain or
     * through PrefsStore, so keys such as last_next_ad_params and is_launching_lockscreen share
     * one namespace.
     */
    private final static String SHARED_PREF_FILE = "sdk.adenda.receiverstatus";

    /**
     * Starts true and is changed only by the SCREEN_OFF and SCREEN_ON branches of onReceive.
     * waitForUnlock reads it from a background thread so it can stop polling once the screen
     * returns.
     */
    private static boolean screenOn = true;

    /**
     * Builds the request for content that is not a fetched ad. The name becomes the source label,
     * or "ASSETS" when null, as in the bundled-image fallback on screen off. The request carries a
     * single impression URL, the current network type and an empty metadata object.
     */
    protected static AdRequest createAdParams(Context context, String name) {
        return new AdRequest(null, null, context.getPackageName(), name == null ? "ASSETS" : name, new ArrayList<>(Collections.singletonList(LockscreenAdManager.buildImpressionUrl(context, "https://api.lockscreen-ads.example/api/v2/custom_content_impression", name))), null, null, null, 0, AdUtils.getNetworkType(context.getApplicationContext()), new AdMetadata(), null);
    }

    /**
     * Content queued for the next lock screen, filled by the NEW_AD branch or restored from
     * preferences on screen off. launchLockscreen clears only this custom-content bundle after
     * using it, so adParams stays until it is overwritten.
     */
    private Bundle customContentParams;
    private AdRequest adParams;
    /**
     * Kept so the USER_PRESENT branch can cancel a launch that was sent but is not yet visible
     * when the user unlocks.
     */
    private PendingIntent pendingLaunchIntent;

    /**
     * Unregistering from both the context and LocalBroadcastManager before registerReceivers
     * avoids a second set of registrations after a priority change. The receiver must already be
     * registered with the context, since Context.unregisterReceiver throws
     * IllegalArgumentException otherwise.
     */
    public static void reconfigure(Context context, AdendaReceiver receiver, int priority) {
        context.unregisterReceiver(receiver);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        bm.unregisterReceiver(receiver);
        registerReceivers(context, receiver, priority);
    }

    /**
     * Reports the last screen state any instance received, not a live query of the display.
     */
    public static boolean isScreenOn() {
        return screenOn;
    }

    /**
     * Polls the keyguard until it is locked or secure, or until the screen is turned back on.
     */
    @SuppressLint("NewApi")
    private boolean waitForUnlock(Context context, int tries) {
        // Starts true, so the caller launches at once without polling in three cases: below Jelly
        // Bean, while the user is present, or when there is no KeyguardManager.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !LockScreenHelper.isUserPresent(context)) {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                // Each try sleeps 100 ms, so the 50 tries from launchLockscreen wait about 5
                // seconds at most. The result stays false if the screen comes back on, or if the
                // tries run out with the keyguard neither locked nor secure.
                result = false;
                for (int i = 0; i < tries; ++i) {
                    result = km.isKeyguardLocked() || km.isKeyguardSecure();
                    if (result) {
                        break;
                    }
                    if (screenOn) {
                        break;
                    } else {
                        // An interrupt is only logged, and the loop goes on with its remaining
                        // tries.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * USER_PRESENT is added to the screen filter so a pending launch can be cancelled. NEW_AD is
     * registered only with LocalBroadcastManager, so it arrives only from within this process. The
     * other SDK actions use context registrations without a permission, so broadcasts from other
     * apps can reach them.
     */
    public static void registerReceivers(Context context, AdendaReceiver adendaReceiver, int priority) {
        IntentFilter screenStateFilter = AdUtils.screenStateFilter(priority);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(adendaReceiver, screenStateFilter);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        bm.registerReceiver(adendaReceiver, new IntentFilter("com.adenda.NEW_AD"));
        context.registerReceiver(adendaReceiver, new IntentFilter("com.adenda.NEW_REWARD"));
        context.registerReceiver(adendaReceiver, new IntentFilter("com.adenda.OPT_OUT"));
        context.registerReceiver(adendaReceiver, new IntentFilter("com.adenda.OPT_OUT_EXTERNAL_APP"));
        context.registerReceiver(adendaReceiver, new IntentFilter("com.adenda.ADJUST_PRIORITY"));
        context.registerReceiver(adendaReceiver, new IntentFilter("com.adenda.SCREEN_STATUS"));
        context.registerReceiver(adendaReceiver, new IntentFilter("com.adenda.START_LOCKSCREEN_SERVICE"));
        context.registerReceiver(adendaReceiver, new IntentFilter("com.adenda.LOCKSCREEN_VISIBLE"));
    }

    /**
     * Forgets what the current lock screen shows. It runs when the lock screen is reported hidden,
     * and on boot through resetAfterNewContent.
     */
    protected static void clearDisplayedParams(Context context) {
        PrefsStore prefs = PrefsStore.open(context, SHARED_PREF_FILE, Context.MODE_PRIVATE);
        prefs.put("last_displayed_custom_content_params", null);
        prefs.put("last_displayed_ad_params", null);
        prefs.commit();
    }

    /**
     * Set true just before the launch intent is sent, and back to false when
     * setLockscreenVisible(true) runs. Meanwhile isLaunchingLockscreen keeps another screen-off or
     * NEW_AD launch from starting.
     */
    private Boolean launchingLockscreen = false;
    // guards launchingLockscreen and lockscreenVisible, which are reassigned and so lock nothing themselves
    private final Object stateLock = new Object();

    @SuppressLint("InlinedApi")
    private void setLaunchingLockscreen(Context context, boolean launching) {
        // Holding stateLock keeps the field and its preference copy in step. commit writes
        // synchronously, so the value is stored before this returns.
        synchronized (stateLock) {
            launchingLockscreen = launching;
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
            sp.edit().putBoolean("is_launching_lockscreen", launching).commit();
        }
    }

    /**
     * Drops the content queued by NEW_AD. These are the keys the screen-off branch reloads when
     * new content is flagged but the fields are empty.
     */
    protected static void clearNextParams(Context context) {
        PrefsStore prefs = PrefsStore.open(context, SHARED_PREF_FILE, Context.MODE_PRIVATE);
        prefs.put("last_next_custom_content_params", null);
        prefs.put("last_next_ad_params", null);
        prefs.commit();
    }

    @SuppressLint("InlinedApi")
    private void launchLockscreen(final Context context, final boolean stopGap) {
        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call suppresses the launch entirely, and so does a screen that is already
        // back on. With no TelephonyManager the call check is skipped.
        if (tManager == null || tManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
            if (!screenOn) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Polling blocks, so it runs on the thread pool; onPostExecute then
                        // continues on the main thread.
                        return waitForUnlock(context, 50);
                    }

                    protected void onPostExecute(Boolean unlocked) {
                        if (unlocked) {
                            // Marked as launching before the intent is sent, so a screen-off or
                            // NEW_AD arriving in between sees a launch in progress.
                            setLaunchingLockscreen(context, true);
                            Intent intent = createLockscreenIntent(context);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            Bundle bundle = new Bundle();
                            // The request is wrapped in its own Bundle under the same key,
                            // matching how the NEW_AD branch unpacks it.
                            bundle.putParcelable("ad_params_param", adParams);
                            intent.putExtra("ad_params_param", bundle);
                            intent.putExtra("stopgap_mode_param", stopGap);
                            if (customContentParams != null) {
                                intent.putExtra("custom_content_params", customContentParams);
                                // Custom content of type 7 names its own activity class in
                                // custom_txt_param. A non-empty name replaces
                                // LockScreenAppActivity and is resolved inside this app's package.
                                if (customContentParams.getInt("custom_content_type", -1) == 7) {
                                    String className = customContentParams.getString("custom_txt_param");
                                    if (className != null && !className.isEmpty()) {
                                        intent.setClassName(context.getPackageName(), className);
                                    }
                                }
                            }
                            SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
                            // The resolved component is stored so that resumeLockscreen reopens
                            // the same activity, including a type 7 custom class.
                            sp.edit().putString("last_lockscreen_component", intent.getComponent().getClassName()).commit();
                            PrefsStore prefs = PrefsStore.open(context, SHARED_PREF_FILE, Context.MODE_PRIVATE);
                            // The launched content is copied to the displayed keys. The custom
                            // bundle is then cleared so the next screen off does not reuse it,
                            // while adParams is left in place.
                            prefs.put("last_displayed_custom_content_params", customContentParams);
                            prefs.put("last_displayed_ad_params", adParams);
                            prefs.commit();
                            customContentParams = null;
                            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                            // the same component and refreshes its extras. The field keeps it for
                            // cancellation on USER_PRESENT.
                            pendingLaunchIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            try {
                                pendingLaunchIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Launching Lock Screen Cancelled!");
                                e.printStackTrace();
                            }
                            // Once launched, the queued content counts as used. The next screen
                            // off without a new ad therefore falls to the assets path or a sync.
                            setNewContentAvailable(context, false);
                            LockscreenService.setFirstLaunch(context, false);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Returns to a no-content state: both parameter pairs are wiped, RetrieveAdService's ready
     * flag is cleared and the new-content preference is written false. onReceive runs this on boot
     * before starting LockscreenService.
     */
    protected static void resetAfterNewContent(Context context) {
        clearNextParams(context);
        clearDisplayedParams(context);
        RetrieveAdService.clearAdReady();
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        sp.edit().putBoolean("is_new_content_available", false).commit();
    }

    protected static void resumeLockscreen(Context context) {
        // Reopens the last launched component, or LockScreenAppActivity when none was stored. It
        // starts the activity directly with no content extras, so it only brings back a lock
        // screen that was already set up.
        Intent intent = createLockscreenIntent(context);
        final String component = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE).getString("last_lockscreen_component", null);
        if (component != null) {
            intent.setClassName(context.getPackageName(), component);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    @SuppressLint("InlinedApi")
    private boolean isLaunchingLockscreen(Context context) {
        synchronized (stateLock) {
            return launchingLockscreen;
        }
    }

    private boolean isCurrentAppShowing(Context context) {
        // True only when the database exists and the app id mapped from its trigger id equals this
        // app's id, so only the trigger's app shows the lock screen. A missing database or mapping
        // gives false.
        boolean isCurrentApp = false;
        AdDatabase db = AdDatabase.getInstance(context);
        if (db != null) {
            String appId = AdDatabase.getAppIdForTrigger(context, db.getTriggerId());
            if (appId == null) {
                Log.e(getClass().getSimpleName(), "COULD NOT RETRIEVE APPID. THIS SHOULD NEVER HAPPEN!");
            } else {
                isCurrentApp = appId.contentEquals(AdUtils.getAppId(context));
            }
        }
        return isCurrentApp;
    }

    private static Intent createLockscreenIntent(Context context) {
        return new Intent(context, LockScreenAppActivity.class);
    }
    /**
     * Mirrors the is_lockscreen_visible preference but is never read back from it, so a new
     * instance starts with false.
     */
    private Boolean lockscreenVisible = false;
    @SuppressLint("InlinedApi")
    protected void setLockscreenVisible(Context context, boolean visible) {
        // Showing ends the launching phase, and hiding forgets the displayed content.
        // setLaunchingLockscreen takes stateLock again, which Java's reentrant monitors allow. The
        // broadcast reaches every registered receiver, including this one, whose
        // LOCKSCREEN_VISIBLE branch records which app id is displaying.
        synchronized (stateLock) {
            lockscreenVisible = visible;
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
            sp.edit().putBoolean("is_lockscreen_visible", visible).commit();
            if (visible) {
                setLaunchingLockscreen(context, false);
            } else {
                clearDisplayedParams(context);
            }
            Intent intent = new Intent("com.adenda.LOCKSCREEN_VISIBLE");
            intent.putExtra("broadcast_app_id_param", AdUtils.getAppId(context));
            intent.putExtra("screen_status_param", visible);
            context.sendBroadcast(intent);
        }
    }

    @SuppressLint("InlinedApi")
    protected boolean isLockscreenVisible(Context context) {
        synchronized (stateLock) {
            return lockscreenVisible;
        }
    }
    // -1 = not yet read from preferences, 0 = no new content, 1 = new content available
    private Integer newContentState = -1;
    @SuppressLint("InlinedApi")
    protected void setNewContentAvailable(Context context, boolean available) {
        // The cache is updated together with the preference, so hasNewContent on this instance
        // answers without reading storage.
        newContentState = available ? 1 : 0;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        sp.edit().putBoolean("is_new_content_available", available).commit();
    }
    @SuppressLint("InlinedApi")
    public boolean hasNewContent(Context context) {
        // Only the first call reads storage; after that the cached 0 or 1 answers. Preference
        // writes that bypass setNewContentAvailable do not change an answer that is already
        // cached.
        if (newContentState < 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
            newContentState = sp.getBoolean("is_new_content_available", false) ? 1 : 0;
        }
        return newContentState > 0;
    }
    @SuppressLint("InlinedApi")
    @Override
    public void onReceive(final Context context, Intent intent) {
        // db may be null; the branches that use it check first.
        AdDatabase db = AdDatabase.getInstance(context);
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            boolean isCurrentApp = isCurrentAppShowing(context);
            // rollChance is evaluated on every screen off, even when allowed is false.
            boolean allowed = !isLockscreenVisible(context) && !isLaunchingLockscreen(context) && isCurrentApp;
            boolean shouldLaunch = RetrieveAdService.rollChance(context);
            // After a process restart the fields are empty while the preference still flags new
            // content. In that case the queued pair is reloaded from the keys the NEW_AD branch
            // wrote.
            if (hasNewContent(context) && customContentParams == null && adParams == null) {
                customContentParams = PrefsStore.open(context, SHARED_PREF_FILE, Context.MODE_PRIVATE).get("last_next_custom_content_params", Bundle.class);
                adParams = PrefsStore.open(context, SHARED_PREF_FILE, Context.MODE_PRIVATE).get("last_next_ad_params", AdRequest.class);
            }
            // Example: new content is flagged, no lock screen is visible or launching, this app
            // owns the trigger and the roll passes, so the queued content launches in normal mode.
            if (hasNewContent(context) && allowed && shouldLaunch) {
                launchLockscreen(context, false);
            } else if (!hasNewContent(context) && allowed && shouldLaunch) {
                // Without new content, any file under the custom images asset path is enough to
                // launch in stopgap mode with an "ASSETS" request. With no such files, a database
                // sync is scheduled instead.
                String[] files = null;
                String path = AdUtils.getCustomImagesPath();
                AssetManager am = context.getAssets();
                if (am != null) {
                    try {
                        files = am.list(path);
                    } catch (IOException io) {
                        Log.e(getClass().getSimpleName(), io.getLocalizedMessage() != null ? io.getLocalizedMessage() : "IO exception!");
                        io.printStackTrace();
                    }
                }
                if (files != null && files.length > 0) {
                    adParams = createAdParams(context, null);
                    launchLockscreen(context, true);
                } else if (db != null) {
                    db.scheduleSync();
                }
            } else if (!allowed && isCurrentApp) {
                // Reached when this app owns the trigger but a lock screen is visible or
                // launching, so the existing one is brought back. When allowed is true but the
                // roll fails, no branch here runs.
                resumeLockscreen(context);
            }
            // A fetch starts only when nothing is queued, no launch began just above, and
            // RetrieveAdService is neither fetching nor holding a ready ad.
            boolean shouldFetch = allowed && !isLaunchingLockscreen(context);
            if (!hasNewContent(context) && shouldFetch && !RetrieveAdService.isFetching() && !RetrieveAdService.isAdReady()) {
                Intent service = new Intent(context, RetrieveAdService.class);
                context.startService(service);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        } else if (intent.getAction().equals("com.adenda.NEW_AD")) {
            String id = intent.getStringExtra("app_id_broadcast_param");
            // Accepted only for this app's id. The queued pair is kept in memory and under the
            // last_next keys.
            if (id.contentEquals(AdUtils.getAppId(context))) {
                setNewContentAvailable(context, true);
                Bundle adParamsBundle = intent.getBundleExtra("ad_params_param");
                if (adParamsBundle != null) {
                    this.adParams = adParamsBundle.getParcelable("ad_params_param");
                }
                this.customContentParams = intent.getBundleExtra("custom_content_params");
                PrefsStore prefs = PrefsStore.open(context, SHARED_PREF_FILE, Context.MODE_PRIVATE);
                prefs.put("last_next_custom_content_params", customContentParams);
                prefs.put("last_next_ad_params", adParams);
                prefs.commit();
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        String app = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE).getString("current_displaying_app", null);
                        boolean noAppVisible = app == null;
                        return noAppVisible && !screenOn && !isLockscreenVisible(context) && !isCurrentAppShowing(context) && !isLaunchingLockscreen(context) ? AdDatabase.hasDisplayableAds(context.getApplicationContext()) : false;
                    }

                    protected void onPostExecute(Boolean shouldLaunch) {
                        // onPostExecute rechecks the screen, visibility, launch state and trigger
                        // ownership on the main thread. Content that arrives while the screen is
                        // already off can therefore still launch.
                        if (!screenOn && !isLockscreenVisible(context) && !isLaunchingLockscreen(context) && isCurrentAppShowing(context)) {
                            launchLockscreen(context, false);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Runs for every NEW_AD broadcast, whether or not the id matched.
            RetrieveAdService.clearAdReady();
        } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
            // A boot or quick power-on wipes stale queued and displayed content before restarting
            // LockscreenService, but only when the lock screen is enabled.
            if (LockScreenHelper.isLockscreenEnabled(context)) {
                resetAfterNewContent(context);
                context.startService(new Intent(context, LockscreenService.class));
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            Uri data = intent.getData();
            final String packageName = data != null ? data.getSchemeSpecificPart() : null;
            // An uninstall that is part of an update sets EXTRA_REPLACING, and in that case the
            // package's opt-in rows are kept.
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The lookup runs on the thread pool. Rows are deleted only for a named
                    // package that had at least one opt-in row.
                    boolean installed = db != null && db.optInDao.queryBuilder().where(OptInDao.Properties.appPackageProperty.eq(packageName)).count() > 0;
                    if (packageName != null && !replacing && installed) {
                        clearAdsForPackage(context, packageName);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            Uri data = intent.getData();
            final String packageName = data != null ? data.getSchemeSpecificPart() : null;
            // Only an update of this app matters. The enabled check runs off the main thread
            // before LockscreenService is restarted.
            final boolean isOwnPackage = packageName != null && packageName.contentEquals(context.getPackageName());
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return LockScreenHelper.isLockscreenEnabled(context);
                }

                protected void onPostExecute(final Boolean enabled) {
                    if (isOwnPackage && enabled) {
                        context.startService(new Intent(context, LockscreenService.class));
                    } else if (!isOwnPackage) {
                        //Nothing to do here.
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (intent.getAction().equals("com.adenda.OPT_OUT")) {
            // The opt-out, priority, screen status and start-service actions each carry a target
            // package, and act only when it equals this app's package.
            String thisApp = intent.getStringExtra("broadcast_app_package_param");
            if (thisApp != null && thisApp.contentEquals(context.getPackageName())) {
                OptInHelper.optOut(context);
            }
        } else if (intent.getAction().equals("com.adenda.OPT_OUT_EXTERNAL_APP")) {
            final String pkgName = intent.getStringExtra("broadcast_app_package_param");
            // Unlike the removal branch, this lookup and deletion run on the thread that delivered
            // the broadcast.
            boolean installed = db != null && db.optInDao.queryBuilder().where(OptInDao.Properties.appPackageProperty.eq(pkgName)).count() > 0;
            if (installed) {
                clearAdsForPackage(context, pkgName);
            }
        } else if (intent.getAction().equals("com.adenda.ADJUST_PRIORITY")) {
            String thisApp = intent.getStringExtra("broadcast_app_package_param");
            if (thisApp != null && thisApp.contentEquals(context.getPackageName())) {
                int priority = intent.getIntExtra("broadcast_priority_param", 0);
                reconfigure(context, this, priority);
            }
        } else if (intent.getAction().equals("com.adenda.SCREEN_STATUS")) {
            String thisApp = intent.getStringExtra("broadcast_app_package_param");
            if (thisApp != null && thisApp.contentEquals(context.getPackageName())) {
                // A missing extra counts as hidden.
                boolean on = intent.getBooleanExtra("screen_status_param", false);
                setLockscreenVisible(context, on);
            }
        } else if (intent.getAction().equals("com.adenda.LOCKSCREEN_VISIBLE")) {
            // Tracks which app id currently shows a lock screen; the NEW_AD branch reads this.
            // Showing always overwrites the stored id, while hiding removes it only when the same
            // id reports itself hidden.
            String appId = intent.getStringExtra("broadcast_app_id_param");
            boolean visible = intent.getBooleanExtra("screen_status_param", false);
            final String currentApp = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE).getString("current_displaying_app", null);
            if (visible) {
                if (currentApp != null && !currentApp.equals(appId)) {
                    Log.e(getClass().getSimpleName(), "Previous App Displaying!");
                }
                context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE).edit().putString("current_displaying_app", appId).apply();
            } else {
                if (currentApp != null && currentApp.contentEquals(appId)) {
                    context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE).edit().remove("current_displaying_app").apply();
                } else {
                    Log.e(getClass().getSimpleName(), "Wrong app NOT displaying!");
                }
            }
        } else if (intent.getAction().equals("com.adenda.START_LOCKSCREEN_SERVICE")) {
            String thisApp = intent.getStringExtra("broadcast_app_package_param");
            if (thisApp != null && thisApp.contentEquals(context.getPackageName())) {
                Intent start = new Intent(context, LockscreenService.class);
                // keep_alive_param marks this start as a keep-alive request to LockscreenService.
                start.putExtra("keep_alive_param", true);
                context.startService(start);
            }
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // If the user unlocks while a launch is pending and nothing is visible yet, the
            // pending intent is cancelled so the lock screen does not appear afterwards.
            if (isLaunchingLockscreen(context) && !isLockscreenVisible(context)) {
                if (pendingLaunchIntent != null) {
                    pendingLaunchIntent.cancel();
                }
            }
        }
    }

    private void clearAdsForPackage(Context context, String packageName) {
        // Deletes every opt-in row for the package one at a time through a lazy list. It notifies
        // and refreshes the database only when something was deleted, and closes the list to
        // release its cursor.
        AdDatabase db = AdDatabase.getInstance(context);
        if (db != null) {
            LazyList<OptIn> adEntry = db.optInDao.queryBuilder().where(OptInDao.Properties.appPackageProperty.eq(packageName)).listLazy();
            if (adEntry != null) {
                for (OptIn entry : adEntry) {
                    db.optInDao.delete(entry);
                }
                if (!adEntry.isEmpty()) {
                    db.notifyChanged();
                    db.refresh();
                }
                adEntry.close();
            }
        }
    }
}
