/*
 * Tracks the bytes this app's UID receives once ad monitoring starts, and reports when they pass a
 * per-network limit. startMonitoring records the UID's receive counter as a baseline and starts
 * the service. Each run of onHandleIntent measures new bytes since the previous run and adds them
 * to a running total. It then broadcasts that the limit was exceeded, broadcasts a stop after a
 * long idle spell, or reschedules itself by alarm one window later. State passes between runs only
 * in the intent bundle, while the static pendingAlarm lets a new session cancel the previous
 * chain.
 */
package sdk.adenda.lockscreen;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import sdk.adenda.modules.AdUtils;
import unnamed.AdRequest;

/**
 * Service for monitoring data usage.
 */
public class DataMonitorService extends IntentService {
    /**
     * Holds the latest rescheduling alarm. Each run that reschedules replaces it, and
     * startMonitoring cancels it before a new session.
     */
    private static PendingIntent pendingAlarm;

    public DataMonitorService() {
        super(DataMonitorService.class.getSimpleName());
        // With redelivery, the system restarts the service with the same intent if the process
        // dies during onHandleIntent.
        setIntentRedelivery(true);
    }

    private static long bytesSince(long baselineBytes) {
        // With a baseline of 0 this returns the UID's total received bytes; startMonitoring and a
        // run lacking a baseline use that as the baseline.
        int uid = Process.myUid();
        long bytesNow = TrafficStats.getUidRxBytes(uid);
        return bytesNow - baselineBytes;
    }

    protected static void cancelPendingAlarm() {
        if (pendingAlarm != null) {
            pendingAlarm.cancel();
        }
    }

    public static void startMonitoring(Context context, AdRequest adParams) {
        cancelPendingAlarm();
        if (LockScreenHelper.isDataMonitorEnabled(context)) {
            // Absent metadata or a zero window means no monitoring, though the earlier cancel
            // still stops any previous chain.
            if (adParams != null && adParams.getMetadata() != null && adParams.getMetadata().getWindowMs() != 0) {
                long start = bytesSince(0);
                Intent intent = new Intent(context.getApplicationContext(), DataMonitorService.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("ad_params", adParams);
                bundle.putLong("starting_bytes_param", start);
                intent.putExtra("pending_intent_bundle_param", bundle);
                context.startService(intent);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (LockScreenHelper.isDataMonitorEnabled(this)) {
            boolean onWiFi = AdUtils.getNetworkType(this) == ConnectivityManager.TYPE_WIFI;
            Bundle monitorState = intent.getBundleExtra("pending_intent_bundle_param");
            if (monitorState != null) {
                AdRequest adParams = monitorState.getParcelable("ad_params");
                if (adParams != null && adParams.getMetadata() != null) {
                    // The limit follows the current network: Wi-Fi uses the Wi-Fi limit and any
                    // other network the mobile limit. A limit of 0 turns checking off.
                    long limitBytes = onWiFi ? adParams.getMetadata().getWifiLimitBytes() : adParams.getMetadata().getMobileLimitBytes();
                    if (limitBytes != 0) {
                        long lastBytesSince = monitorState.getLong("bytes_consumed_param", 0);
                        long baselineBytes = monitorState.getLong("starting_bytes_param", 0);
                        long lastChanged = monitorState.getLong("time_last_changed_param", System.currentTimeMillis());
                        // Negative values fall back to defaults: a 60000 ms window and a
                        // 1048576-byte limit.
                        int window = adParams.getMetadata().getWindowMs() > 0 ? adParams.getMetadata().getWindowMs() : 60000;
                        long limit = limitBytes > 0 ? limitBytes : 1024 * 1024;
                        long bytesSince = 0;
                        // Without a baseline, the current counter becomes one and this run counts
                        // zero new bytes. Otherwise, subtracting baseline plus running total
                        // leaves only the bytes since the last run.
                        if (baselineBytes == 0) {
                            baselineBytes = bytesSince(0);
                        } else {
                            bytesSince = bytesSince(baselineBytes + lastBytesSince);
                        }
                        long time = System.currentTimeMillis();
                        // No traffic for more than three minutes: stop monitoring
                        if (bytesSince == 0 && time - lastChanged > 180000) {
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                            Intent stopMonitoring = new Intent("data_monitor_clear_action");
                            lbm.sendBroadcast(stopMonitoring);
                        } else {
                            // With no new bytes the last-change time is kept, so idle time keeps
                            // growing toward the three-minute stop.
                            if (bytesSince == 0) {
                                time = lastChanged;
                            }
                            // Example: baseline 5,000,000, running total 200,000 and counter now
                            // 5,300,000 give 100,000 new bytes and a total of 300,000. That is
                            // below the 1 MiB default, so an alarm is set for one window later.
                            bytesSince += lastBytesSince;
                            if (bytesSince > limit) {
                                String message = "Consumed " + bytesSince + " bytes in " + window + " ms";
                                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                                Intent exceeded = new Intent("adenda_data_monitor_exceeded_action");
                                exceeded.putExtra("user_message_intent_param", message);
                                exceeded.putExtra("enable_data_monitor_emails", adParams.getMetadata().isEmailAlertEnabled());
                                lbm.sendBroadcast(exceeded);
                            } else {
                                Intent retry = new Intent(getApplicationContext(), DataMonitorService.class);
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("ad_params", adParams);
                                bundle.putLong("bytes_consumed_param", bytesSince);
                                bundle.putLong("time_last_changed_param", time);
                                bundle.putLong("starting_bytes_param", baselineBytes);
                                retry.putExtra("pending_intent_bundle_param", bundle);
                                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent
                                // whose extras are refreshed each time, so only one check is
                                // pending.
                                pendingAlarm = PendingIntent.getService(getApplicationContext(), 0, retry, PendingIntent.FLAG_UPDATE_CURRENT);
                                // On Android M and later, setAndAllowWhileIdle lets the check fire
                                // during Doze. ELAPSED_REALTIME alarms do not wake a sleeping
                                // device.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + window, pendingAlarm);
                                } else {
                                    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + window, pendingAlarm);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
