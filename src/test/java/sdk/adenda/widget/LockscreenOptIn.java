package sdk.adenda.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import sdk.adenda.lockscreen.AdendaReceiver;
import sdk.adenda.lockscreen.LockscreenService;
import sdk.adenda.lockscreen.AdendaConfig;

/** Test support: the app configured as specialoffer_activity does it, and its user opted in. */
public final class LockscreenOptIn {
    public static final String APP_ID = "YOUR_ADENDA_APP_ID";

    public static Application optIn(final String userId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // each test has a new application; the process-wide LocalBroadcastManager must follow it
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AdendaConfig.setAppId(app, APP_ID);
        AdendaConfig.setAppKey(app, "YOUR_ADENDA_APP_KEY");
        final boolean[] done = {false};
        OptInHelper.optInInBackground(app, new OptInHelper.OptInCallback() {
            @Override
            protected String getVendorId() {
                return userId;
            }

            @Override
            protected void onOptInFinished() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return app;
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets started background tasks finish. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Whether the lock screen's runtime receiver is registered for the action. */
    public static boolean listens(Application app, String action) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof AdendaReceiver && w.intentFilter.hasAction(action)) {
                return true;
            }
        }
        return false;
    }

    /** The running service, held as the system holds it (its handler keeps only a weak reference). */
    private static LockscreenService running;

    /** Runs LockscreenService as the system does after the opt-in started it; binding reaches it. */
    public static LockscreenService runService(Application app) throws InterruptedException {
        LockscreenService service = running = Robolectric.buildService(LockscreenService.class, new Intent(app, LockscreenService.class)).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockscreenService.class), service.onBind(null));
        waitFor(() -> listens(app, Intent.ACTION_SCREEN_OFF) && shadowOf(app).peekNextStartedService() != null);
        while (shadowOf(app).getNextStartedService() != null) {
            // the fetch and upload the service started; tests run them themselves
        }
        return service;
    }
}
