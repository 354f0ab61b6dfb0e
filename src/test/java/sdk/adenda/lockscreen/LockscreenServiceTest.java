/*
 * Robolectric tests of the lock screen service's lifecycle and of the broadcasts that start or
 * stop it. Opting in starts the service, which then registers a screen-off receiver, starts the
 * fetch and impression services and arms an alarm whose intent brings the service back. Boot and
 * the app's own package replacement restart the service. Removing another package deletes that
 * package's opt-in row, and opting out disables the lock screen so that boot starts nothing. The
 * last test checks that content queued before the service died is launched, with its params, after
 * the alarm restart.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.adenda.widget.LockscreenOptIn.listens;
import static sdk.adenda.widget.LockscreenOptIn.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

import sdk.adenda.database.OptInDao;
import sdk.adenda.widget.LockscreenOptIn;
import stubs.StubServer;
import unnamed.AdDatabase;
import unnamed.OptIn;
import unnamed.AppComponent;
import unnamed.CustomContent;

@RunWith(RobolectricTestRunner.class)
public class LockscreenServiceTest {

    /**
     * Drains Robolectric's queue of started services and returns their class names; it is also
     * called only to clear that queue before a step.
     */
    private static Set<String> startedServices(Application app) {
        Set<String> names = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void optInStartsServiceThatListensFetchesQueuesAndComesBackByItsAlarm() throws Exception {
        Application app = LockscreenOptIn.optIn("user-service");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LockscreenService.class.getName(), start.getComponent().getClassName());

        // startCommand(0, 1) delivers the start intent with no flags and start id 1.
        ServiceController<LockscreenService> service = Robolectric.buildService(LockscreenService.class, start).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Waits for both the alarm and a started service, because the service arms and starts them
        // asynchronously after its start command.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null && shadowOf(app).peekNextStartedService() != null);
        assertTrue(listens(app, Intent.ACTION_SCREEN_OFF));
        Set<String> started = startedServices(app);
        assertTrue(started.toString(), started.contains(RetrieveAdService.class.getName()) && started.contains(RecordImprService.class.getName()));

        // The alarm's PendingIntent holds the intent that will restart the service, and it is
        // marked with the died flag.
        Intent restart = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(restart.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false));
        service.destroy();
        // Destroying the service must unregister its screen-off receiver.
        assertFalse(listens(app, Intent.ACTION_SCREEN_OFF));
        // The alarm's own intent, with start id 2, is enough to register the receiver again.
        Robolectric.buildService(LockscreenService.class, restart).create().startCommand(0, 2);
        waitFor(() -> listens(app, Intent.ACTION_SCREEN_OFF));
        assertTrue(listens(app, Intent.ACTION_SCREEN_OFF));
    }

    @Test
    public void bootAndOwnReplaceRestartItRemovalDropsOtherAppsAndOptOutStopsIt() throws Exception {
        Application app = LockscreenOptIn.optIn("user-broadcasts");
        // Clears the queue so the assertion below sees only the start caused by boot.
        startedServices(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        LockscreenOptIn.settle();
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the system hands package events to the manifest receiver
        new AdendaReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(LockscreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        AdDatabase db = AdDatabase.getInstance(app);
        // Adds an opt-in row for another package next to the row created by optIn.
        db.optInDao.insert(new OptIn(null, "OTHER_APP", "com.other.app", "Other", "u9", "", ""));
        new AdendaReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app")));
        waitFor(() -> db.optInDao.queryBuilder().where(OptInDao.Properties.appPackageProperty.eq("com.other.app")).count() == 0);
        assertEquals(0, db.optInDao.queryBuilder().where(OptInDao.Properties.appPackageProperty.eq("com.other.app")).count());
        // A total of one shows that the removal deleted only the other package's row and kept this
        // app's own row.
        assertEquals(1, db.optInDao.count());

        LockscreenOptIn.runService(app);
        // The opt-out names this app's package as the app that is opting out.
        app.sendBroadcast(new Intent("com.adenda.OPT_OUT").putExtra("broadcast_app_package_param", app.getPackageName()));
        waitFor(() -> !LockScreenHelper.isEnabled(app));
        assertFalse(LockScreenHelper.isEnabled(app));
        // Clears the queue so that a service start caused by the next boot would be visible.
        startedServices(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        LockscreenOptIn.settle();
        // After opting out, boot starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void contentFetchedBeforeTheProcessDiedLaunchesWithItsParams() throws Exception {
        StubServer.start();
        Application app = LockscreenOptIn.optIn("user-restart");
        // The instance is kept so that the test can destroy it directly and simulate the process
        // dying.
        LockscreenService service = LockscreenOptIn.runService(app);
        // This first screen-off uses up the ad already fetched; the custom row and the fetch that
        // follow queue new content for after the restart.
        LockScreenAppActivityTest.screenOffWithNewContent(app);
        AppComponent.getInstance(app).customContentDao.insert(new CustomContent(null, "Tip of the day", 0, "ic_item_unlock",
                null, 1, LockscreenOptIn.APP_ID, "https://site.example/deals", "cc-restart", false));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        RetrieveAdServiceTest.fetch();
        LockscreenOptIn.settle();
        // the process dies; its restart alarm brings the service back with a new receiver
        service.onDestroy();
        Robolectric.buildService(LockscreenService.class, new Intent(app, LockscreenService.class)
                .putExtra("ALARM_RESTART_SERVICE_DIED", true)).create().startCommand(0, 2);
        waitFor(() -> listens(app, Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The params may be absent, so null is compared instead of letting the test fail on a
        // NullPointerException.
        Bundle params = shadowOf(app).getNextStartedActivity().getBundleExtra("custom_content_params");
        assertEquals("cc-restart", params == null ? null : params.getString("custom_content_identifier"));
    }
}
