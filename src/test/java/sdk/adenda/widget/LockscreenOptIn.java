package sdk.adenda.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import sdk.adenda.lockscreen.a_2;

/** Test support: the app configured as specialoffer_activity does it, and its user opted in. */
public final class LockscreenOptIn {
    public static final String APP_ID = "YOUR_ADENDA_APP_ID";

    public static Application optIn(final String userId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        a_2.b(app, APP_ID);
        a_2.c(app, "YOUR_ADENDA_APP_KEY");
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
}
