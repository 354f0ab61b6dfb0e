/*
 * Robolectric tests of reporting an ad from the lock screen and of the data monitor service.
 * RxBytes shadows TrafficStats so the test sets the received-byte count. lockScreen builds the
 * activity from a freshly requested ad and binds it to a set-up lock screen service.
 * reportThroughMenu walks the context menu and the confirm dialog, then returns the toast text.
 * monitor runs the data monitor once and returns the intent of the alarm it armed. The stub report
 * server records every report, so lastReport reads the newest one.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import sdk.adenda.widget.LockscreenOptIn;
import stubs.ReportServer;
import stubs.StubServer;
import unnamed.AdRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportAndDataMonitorTest.RxBytes.class)
public class ReportAndDataMonitorTest {

    /** The device's count of bytes the app received. */
    @Implements(TrafficStats.class)
    public static class RxBytes {
        /**
         * Static so the shadow and the tests share one counter; setUp sets it to 1000 and each
         * test then adds to it.
         */
        static long received;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // Returns the shared count for every uid.
            return received;
        }
    }

    private Application app;
    private ActivityController<LockScreenAppActivity> lockScreen;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Reports in these tests include a saved screenshot file, and any check of the external
        // storage state will find it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RxBytes.received = 1000;
    }

    /** The lock screen as AdendaReceiver opens it, with the user's next ad from the ad server. */
    private LockScreenAppActivity lockScreen(String userId) throws Exception {
        app = LockscreenOptIn.optIn(userId);
        // A one-element array lets the anonymous class store the ad; it is read right after
        // requestAd, so the callback must run before requestAd returns.
        final AdRequest[] ad = {null};
        new LockscreenAdManager(app) {
            @Override
            protected void onAdReceived(AdRequest received) {
                ad[0] = received;
            }
        }.requestAd(new HashSet<String>(), new HashSet<String>(), -1);
        Bundle params = new Bundle();
        params.putParcelable("ad_params_param", ad[0]);
        Intent intent = new Intent(app, LockScreenAppActivity.class).putExtra("ad_params_param", params);
        // bindService calls for the lock screen service then get the binder of a service that is
        // already created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockscreenService.class),
                Robolectric.setupService(LockscreenService.class).onBind(null));
        lockScreen = Robolectric.buildActivity(LockScreenAppActivity.class, intent).setup();
        return lockScreen.get();
    }

    @After
    public void tearDown() {
        // Every test must have called lockScreen, or the field is null here.
        lockScreen.pause().stop().destroy();
    }

    /** The user reports the ad through the context button's menu; the toast's text is returned. */
    private String reportThroughMenu(LockScreenAppActivity activity) throws Exception {
        // Clears earlier toasts so that the wait below can only end on this report's result.
        ShadowToast.reset();
        activity.findViewById(R.id.adenda_lockscreen_context_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the report item, the same step as a tap on that
        // entry.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.report_ad));
        // The report is sent only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LockscreenOptIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static Map<String, String> lastReport() {
        // The newest recorded report; it throws if no report has been recorded yet.
        return ReportServer.reports().get(ReportServer.reports().size() - 1);
    }

    @Test
    public void reportAd() throws Exception {
        LockScreenAppActivity activity = lockScreen("reporter");
        int before = ReportServer.reports().size();

        assertEquals("Report successfully sent", reportThroughMenu(activity));
        assertEquals(before + 1, ReportServer.reports().size());
        Map<String, String> report = lastReport();
        assertEquals("New Adenda Content Report", report.get("user_subject"));
        assertEquals("User-reported Ad", report.get("user_message"));
        assertTrue(report.get("impression_url").contains("/api/v2/beacon?cId=101"));
        assertEquals("https://api.lockscreen-ads.example/creatives/sunrise.png", report.get("image_url"));
        // The screenshot name must end in .jpg and contain no colon.
        assertTrue(report.get("ss").endsWith(".jpg") && !report.get("ss").contains(":"));
        assertTrue(Integer.parseInt(report.get("ss_bytes")) > 0);

        // signed with another key, the server refuses the report
        AdendaConfig.setAppKey(app, "NOT_THE_APP_KEY");
        // The count does not change, so the failed report was not recorded by the server.
        assertEquals("Report failed to send", reportThroughMenu(activity));
        assertEquals(before + 1, ReportServer.reports().size());
    }

    /** Runs the monitor on its intent; returns the intent of the alarm it armed (null if none). */
    private Intent monitor(Intent intent) {
        // All armed alarms are cancelled first, so the alarm read afterwards can only be one armed
        // by this run.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        // onHandleIntent runs synchronously on the test thread.
        Robolectric.setupService(DataMonitorService.class).onHandleIntent(intent);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).getNextScheduledAlarm();
        return next == null ? null : shadowOf(next.operation).getSavedIntent();
    }

    /** The last start of the monitor, as the lock screen asked for it. */
    private Intent monitorStart() {
        Intent start = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Keeps the last data monitor start and skips starts of other services.
            start = DataMonitorService.class.getName().equals(i.getComponent().getClassName()) ? i : start;
        }
        return start;
    }

    private void onNetwork(int type) {
        // The network is connected and available, of the given type, with subtype 0.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits until the background tasks are done and the main looper is idle. */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        // Counts consecutive polls in which the pool is idle, its queue is empty and the main
        // looper is idle, and resets the count to zero on any busy poll. It ends only at the third
        // quiet poll in a row, so work posted just after one quiet check is still caught. For
        // example, quiet, quiet, busy, quiet, quiet, quiet counts 1, 2, 0, 1, 2, 3.
        LockscreenOptIn.waitFor(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) > 2);
    }

    @Test
    public void dataMonitor() throws Exception {
        LockScreenAppActivity activity = lockScreen("monitored");
        Intent start = monitorStart();
        int reports = ReportServer.reports().size();

        // the ad allows 5 MB on mobile and 20 MB on Wi-Fi: 6 MB on Wi-Fi is within its limit
        onNetwork(ConnectivityManager.TYPE_WIFI);
        RxBytes.received += 6000000;
        // Under the limit the monitor arms its next alarm, and that alarm's intent is used for the
        // mobile run below.
        Intent next = monitor(start);
        settle();
        assertEquals(reports, ReportServer.reports().size());

        // on mobile the same use is over: the lock screen reports it and retries with another ad
        onNetwork(ConnectivityManager.TYPE_MOBILE);
        // The counter is now 1000 + 6,000,000 + 1 = 6,001,001, and the report gives 6,000,001
        // bytes, which is the growth since the value of 1000 set in setUp.
        RxBytes.received += 1;
        // A null result means the run that finds the excess arms no further alarm.
        assertNull(monitor(next));
        settle();
        Map<String, String> report = lastReport();
        assertEquals("Lockly Excess Data Usage Report", report.get("user_subject"));
        assertEquals("Consumed 6000001 bytes in 60000 ms", report.get("user_message"));
        assertTrue(report.get("click_url").contains("sunrise-coffee"));
        // The retry with another ad starts the monitor again, and that new start is used for the
        // later runs.
        start = monitorStart();
        // Reporting is a way to read which ad is now shown, through the click URL in the report.
        reportThroughMenu(activity);
        assertTrue(lastReport().get("click_url").contains("harbor-ferries"));

        // three idle minutes clear the count: the next excess retries again
        Intent idle = monitor(start);
        Bundle last = idle.getBundleExtra("pending_intent_bundle_param");
        // Moves the last-change time back by 181,000 ms, three minutes and one second, so the next
        // run sees more than three idle minutes.
        last.putLong("time_last_changed_param", last.getLong("time_last_changed_param") - Duration.ofMinutes(3).plusSeconds(1).toMillis());
        // After the idle period the monitor arms no alarm.
        assertNull(monitor(idle));
        settle();
        RxBytes.received += 2000000;
        monitor(start);
        settle();
        start = monitorStart();
        reportThroughMenu(activity);
        assertTrue(lastReport().get("click_url").contains("green-grocer"));

        // a second excess in a row goes to the stopgap ad, which opens the app itself
        RxBytes.received += 2000000;
        monitor(start);
        settle();
        reportThroughMenu(activity);
        assertEquals(app.getPackageName(), lastReport().get("click_url"));
    }
}
