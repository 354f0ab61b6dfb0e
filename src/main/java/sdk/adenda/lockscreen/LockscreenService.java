/*
 * Keeps the lock-screen service running and coordinates ad fetching. Each full start marks the
 * lock screen hidden and re-registers the receivers. It then starts RetrieveAdService unless a
 * fetch runs or a stored ad waits, and queues impressions. After a system restart with no intent,
 * it also rebroadcasts the stored ad. Bound clients steer it through the Messenger to
 * ServiceHandler, which toggles visibility, starts fetches and keeps a restart alarm armed. Static
 * started and foreground flags outlive instances and are reset in onDestroy.
 */
package sdk.adenda.lockscreen;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.adenda.modules.MultiprocessPreferences;

import unnamed.AdDatabase;
import unnamed.OptIn;
import unnamed.AdRequest;
import de.greenrobot.dao.query.LazyList;
import unnamed.PrefsStore;
import unnamed.UnlockInterface;

public class LockscreenService extends Service {

    AdendaReceiver receiver;
    /**
     * Shared by all instances; built lazily by getExecutor, then shut down and cleared in
     * onDestroy, so the next call builds a fresh pool.
     */
    private static ExecutorService executor;
    /**
     * Set once a full start finishes; a death-restart intent arriving while it is true only renews
     * the restart check.
     */
    private static boolean serviceStarted;
    private static boolean foregroundMode;

    /**
     * The handler binds to the thread that constructs the service and holds it weakly, so queued
     * messages do not keep a destroyed service reachable.
     */
    final Messenger messenger = new Messenger(new ServiceHandler(new WeakReference<LockscreenService>(this)));

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * Assigns descending priorities from the entry at startAt, wrapping to the front. With three
     * entries and startAt 1, entries 1, 2 and 0 get priorities 2, 1 and 0. Each broadcast is
     * limited to that entry's package. A negative startAt sends nothing, and so does one at or
     * past the end, though the list is still closed.
     */
    public static void broadcastPriorities(Context context, final int startAt) {
        if (startAt >= 0) {
            AdDatabase adDatabase = AdDatabase.getInstance(context);
            if (adDatabase != null) {
                LazyList<OptIn> adEntries = adDatabase.store.getAds().getEntries();
                if (adEntries.size() >= 0 && startAt < adEntries.size()) {
                    int priority = adEntries.size() - 1;
                    int index = startAt;
                    for (int i = 0; i < adEntries.size(); i++) {
                        // reset ad priorities
                        if (priority < 0 || priority > adEntries.size()) {
                            Log.e(LockscreenService.class.getSimpleName(), "Could not update priority!");
                            break;
                        } else {
                            String pkgName = adEntries.get(index).getAppPackage();
                            Intent priorityIntent = new Intent("com.adenda.ADJUST_PRIORITY");
                            priorityIntent.putExtra("broadcast_app_package_param", pkgName);
                            priorityIntent.setPackage(pkgName);
                            priorityIntent.putExtra("broadcast_priority_param",
                                    priority--);
                            context.sendBroadcast(priorityIntent);
                            if (index < adEntries.size() - 1) {
                                index++;
                            } else {
                                index = 0;
                            }
                        }
                    }
                }
                adEntries.close();
            }
        }
    }

    /**
     * Takes the number of cached creatives after the lock screen closes; with none left, a fetch
     * starts unless one runs or an ad is ready.
     */
    public static void updatePendingCount(Context context, int pendingCount) {
        if (pendingCount <= 0 && !RetrieveAdService.isFetching() && !RetrieveAdService.isAdReady()) {
            context.startService(new Intent(context, RetrieveAdService.class));
        }
    }

    public static void setFirstLaunch(Context context, boolean firstLaunch) {
        MultiprocessPreferences.reader(context).edit().putBoolean("FIRST_LOCKSCREEN_LAUNCH", firstLaunch).apply();
    }

    /**
     * Defaults to true when the key was never written, so starts keep resetting new-content state
     * until setFirstLaunch stores false.
     */
    private static boolean isFirstLaunch(Context context) {
        return MultiprocessPreferences.reader(context).getBoolean(
                "FIRST_LOCKSCREEN_LAUNCH", true);
    }

    /**
     * Nothing is re-registered when the database instance is unavailable; the retry interval is
     * narrowed to int.
     */
    private void rescheduleAd() {
        AdDatabase adDatabase = AdDatabase.getInstance(this);
        if (adDatabase != null) {
            long retryInterval = adDatabase.store.getRetryInterval();
            AdendaReceiver.registerReceivers(this, receiver, (int) retryInterval);
        }
    }

    /**
     * The enabled check runs off the main thread. The message is sent from onPostExecute, so the
     * new handler uses the main looper. On KitKat and later this starts the message-0 cycle;
     * earlier versions get no restart alarm from here.
     */
    private void scheduleRestartCheck() {
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                return LockScreenHelper.isEnabled(getApplicationContext());
            }

            protected void onPostExecute(Boolean isEnabled) {
                if (isEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        new ServiceHandler(new WeakReference<LockscreenService>(LockscreenService.this))
                                .sendEmptyMessageDelayed(0, 0);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Only when the lock screen is not activated is the restart-alarm cycle started at creation.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new AdendaReceiver();
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... params) {
                return LockScreenHelper.isActivated(LockscreenService.this);
            }

            protected void onPostExecute(Boolean activated) {
                if (!activated) {
                    scheduleRestartCheck();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An IllegalArgumentException from an unregistered receiver is logged. Clearing serviceStarted
     * sends the next death-restart through the full start path. Clearing the fetching flag lets a
     * later start fetch again.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage() != null ?
                    e.getLocalizedMessage() : "Could not unregister receiver!");
            e.printStackTrace();
        }
        if (foregroundMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            stopForeground(true);
        }
        serviceStarted = false;
        RetrieveAdService.setFetching(false);
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
        }
        executor = null;
    }

    @Override
    @SuppressLint("InlinedApi")
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Death-restart intents come from the alarm armed by message 0. If the feature was
        // disabled, the service stops and asks not to be restarted. If an earlier start completed,
        // only the alarm cycle is renewed.
        if (intent != null) {
            boolean isDeathRestart = intent.getBooleanExtra(
                    "ALARM_RESTART_SERVICE_DIED", false);
            if (isDeathRestart) {
                if (!LockScreenHelper.isEnabled(getApplicationContext())) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                if (serviceStarted) {
                    scheduleRestartCheck();
                    return START_STICKY;
                }
            }
        }
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                boolean keepAlive = false;
                // A null intent counts as not keep-alive, so it also marks the lock screen hidden
                // and re-registers receivers.
                if (intent != null) {
                    keepAlive = intent.getBooleanExtra("keep_alive_param", false);
                }
                if (!keepAlive) {
                    receiver.setLockscreenVisible(LockscreenService.this, false);
                    rescheduleAd();
                }
                if (isFirstLaunch(LockscreenService.this)) {
                    AdendaReceiver.resetAfterNewContent(LockscreenService.this);
                }
                return null;
            }

            protected void onPostExecute(Void unused) {
                Bundle customContentParams = PrefsStore
                        .open(LockscreenService.this, "sdk.adenda.receiverstatus",
                                Context.MODE_PRIVATE)
                        .get("last_next_custom_content_params",
                                Bundle.class);
                AdRequest adParams = PrefsStore
                        .open(LockscreenService.this, "sdk.adenda.receiverstatus",
                                Context.MODE_PRIVATE)
                        .get("last_next_ad_params", AdRequest.class);
                // New content counts only when the receiver flags it and both stored parameter
                // sets exist; a waiting stored ad suppresses the fetch below.
                boolean hasNewContent =
                        receiver.hasNewContent(LockscreenService.this) &&
                                customContentParams != null && adParams != null;

                if (!RetrieveAdService.isFetching() && !hasNewContent) {
                    Intent startIntent =
                            new Intent(getApplicationContext(), RetrieveAdService.class);
                    startService(startIntent);
                }

                RecordImprService.queueImpressions(LockscreenService.this, null);

                // if new ad content, display new ad
                if (intent == null && hasNewContent) {
                    if (customContentParams != null) {
                        RetrieveAdService.broadcastNewAdWithContent(
                                getApplicationContext(), adParams, customContentParams);
                    } else if (adParams != null) {
                        RetrieveAdService.broadcastNewAd(getApplicationContext(), adParams);
                    }
                    AdendaReceiver.clearNextParams(LockscreenService.this);
                }
                // In foreground mode the service runs with the notification built by
                // UnlockInterface.
                if (foregroundMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    startForeground(
                            UnlockInterface.getNotificationId(),
                            UnlockInterface.buildNotification(LockscreenService.this));
                }
                serviceStarted = true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Returned on every full start, so after a kill the system recreates the service with a
        // null intent, which leads to the rebroadcast above.
        return START_STICKY;
    }


    static class ServiceHandler extends Handler {
        WeakReference<LockscreenService> service;
        public ServiceHandler(WeakReference<LockscreenService> service) {
            this.service = service;
        }

        /**
         * Message 1 sets visibility from arg1, where nonzero means shown. Message 2 fetches only
         * if nothing is fetching, ready or waiting. Message 3 forces a fetch and clears the
         * new-content flag. Message 0 renews the restart alarm. If the service was collected, the
         * message gets the default handling.
         */
        @Override
        public void handleMessage(Message msg) {
            LockscreenService lockscreenService = service.get();
            if (service == null || lockscreenService == null) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case 1:
                    boolean up = msg.arg1 != 0;
                    lockscreenService.receiver.setLockscreenVisible(lockscreenService, up);
                    break;
                case 2:
                    if (!RetrieveAdService.isFetching()
                            && !RetrieveAdService.isAdReady()
                            && !lockscreenService.receiver.hasNewContent(lockscreenService)) {
                        // The flag is set before the service starts, so another message 2 arriving
                        // meanwhile does not start a second fetch.
                        RetrieveAdService.setFetching(true);
                        Intent retrieveIntent = new Intent(lockscreenService, RetrieveAdService.class);
                        lockscreenService.startService(retrieveIntent);
                    }
                    break;
                case 3:
                    RetrieveAdService.setFetching(true);
                    lockscreenService.receiver.setNewContentAvailable(lockscreenService, false);
                    Intent retrieveIntent = new Intent(lockscreenService, RetrieveAdService.class);
                    lockscreenService.startService(retrieveIntent);
                    break;
                case 0:
                    // keep an alarm armed to restart the service if it dies, re-checked periodically
                    boolean isEnabled = LockScreenHelper.isEnabled(lockscreenService.getApplicationContext());
                    if (isEnabled) {
                        // The alarm is set 300000 ms (five minutes) out, but the message repeats
                        // every 120000 ms. The same PendingIntent, with request code 0 and
                        // FLAG_UPDATE_CURRENT, replaces the armed alarm each pass. So it fires
                        // only after the cycle has stopped for five minutes, as when the process
                        // dies. ELAPSED_REALTIME does not wake a sleeping device.
                        Intent restartIntent = new Intent(lockscreenService.getApplicationContext(), LockscreenService.class);
                        restartIntent.putExtra("ALARM_RESTART_SERVICE_DIED", true);
                        AlarmManager alarmManager = (AlarmManager) lockscreenService.getSystemService(Context.ALARM_SERVICE);
                        PendingIntent alarmIntent = PendingIntent.getService(lockscreenService.getApplicationContext(), 0, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        long interval = 300000L;
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime() + interval, alarmIntent);
                        sendEmptyMessageDelayed(0, 120000L);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
