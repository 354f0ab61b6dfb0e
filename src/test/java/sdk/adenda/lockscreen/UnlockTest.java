/*
 * Checks that each of the three lock screen layouts (layout preference 1, 2 and 3) unlocks by
 * starting LockScreenHelperActivity in helper mode 0. A plain unlock carries follow_action_param
 * false; a camera or search gesture carries true plus the intent to start in action_uri_param. The
 * helper sets FLAG_DISMISS_KEYGUARD and finishes once the shadow keyguard reports unlocked, then
 * starts any follow action. The test first opts a user in, runs the service, registers a camera
 * and a search launcher activity, and locks the keyguard; each section relocks it before the next
 * one.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.adenda.widget.LockscreenOptIn.waitFor;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import sdk.adenda.modules.MultiprocessPreferences;
import sdk.adenda.widget.LockscreenOptIn;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
    /**
     * The search activity is registered under this package, and the downward swipe's follow intent
     * must target it.
     */
    private static final String SEARCH = "com.google.android.googlequicksearchbox";

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, so only the position carries meaning, which is
        // all the glowpad checks use.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Shows the lock screen with the widget the layout preference names; the user acts on it. */
    private static LockScreenAppActivity show(Application app, int layout) {
        // The preference is written before the activity is built, so it is already in place when
        // setup runs the creation callbacks that pick the widget.
        MultiprocessPreferences.reader(app).edit().putInt("layout_preference", layout).apply();
        return Robolectric.buildActivity(LockScreenAppActivity.class, new Intent(app, LockScreenAppActivity.class)).setup().get();
    }

    /** The helper the lock screen started, and the action it follows once the keyguard is gone. */
    private static Intent helper(Application app) throws Exception {
        // The start can come from a background task, so this polls first; get then consumes the
        // start, so the next call sees only a later one.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent helper = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenHelperActivity.class.getName(), helper.getComponent().getClassName());
        // The default of -1 makes a missing mode extra fail rather than pass.
        assertEquals(0, helper.getIntExtra("helper_mode_param", -1));
        return helper;
    }

    /**
     * Sends a down at the centre of the decor view, five moves 20 ms apart, each a further fifth
     * of the way, and an up at 120 ms; for dy = -400 the moves land at y-80, y-160 and on to
     * y-400. Zero offsets make a tap.
     */
    private static void swipe(LockScreenAppActivity activity, float dx, float dy) {
        View root = activity.getWindow().getDecorView();
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            activity.onTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        activity.onTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void eachWidgetUnlocksThroughTheHelperAndStartsCameraAndSearch() throws Exception {
        Application app = LockscreenOptIn.optIn("user-unlock");
        LockscreenOptIn.runService(app);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The camera feature and a resolver for the capture intent must both exist for the camera
        // target to be offered.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "com.camera.Capture";
        pm.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        pm.addActivityIfNotPresent(new ComponentName(SEARCH, SEARCH + ".Search"));
        pm.addIntentFilterForActivity(new ComponentName(SEARCH, SEARCH + ".Search"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // A locked keyguard gives the helper something to wait for before it finishes.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        // slide to unlock: the thumb dragged to the right
        LockScreenAppActivity activity = show(app, 1);
        View slider = activity.findViewById(R.id.unlock_bar);
        long down = SystemClock.uptimeMillis();
        // Eleven events at the same event time: a down at half the bar's width, then moves in 5%
        // steps to its full width; no up is sent.
        for (int p = 50; p <= 100; p += 5) {
            slider.dispatchTouchEvent(MotionEvent.obtain(down, down, p == 50 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, slider.getWidth() * p / 100f, 10, 0));
        }
        Intent unlock = helper(app);
        // The default of true means a plain unlock passes only if the extra is present and false.
        assertFalse(unlock.getBooleanExtra("follow_action_param", true));
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());

        // the helper dismisses the keyguard and goes once it is gone
        LockScreenHelperActivity helperActivity = Robolectric.buildActivity(LockScreenHelperActivity.class, unlock).setup().get();
        assertTrue((helperActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        // Unlocking is what lets the waiting helper finish.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        waitFor(helperActivity::isFinishing);
        assertTrue(helperActivity.isFinishing());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        // glowpad: the handle dragged to the unlock target (right), then to the camera target (left)
        View glowpad = show(app, 2).findViewById(R.id.adenda_unlock_widget);
        // The targets lie on a circle of 0.75 of the smaller half-size; a 400x300 widget gives cx
        // 200, cy 150, r 112.5, so the right target is at x 312.5 and the left at 87.5.
        float cx = glowpad.getWidth() / 2f, cy = glowpad.getHeight() / 2f, r = Math.min(cx, cy) * 0.75f;
        touch(glowpad, MotionEvent.ACTION_DOWN, cx, cy);
        touch(glowpad, MotionEvent.ACTION_UP, cx + r, cy);
        assertFalse(helper(app).getBooleanExtra("follow_action_param", true));
        // A fresh lock screen is shown for the second drag, reusing cx, cy and r, so it relies on
        // the same widget size.
        glowpad = show(app, 2).findViewById(R.id.adenda_unlock_widget);
        touch(glowpad, MotionEvent.ACTION_DOWN, cx, cy);
        touch(glowpad, MotionEvent.ACTION_UP, cx - r, cy);
        Intent toCamera = helper(app);
        assertTrue(toCamera.getBooleanExtra("follow_action_param", false));
        Intent capture = toCamera.getParcelableExtra("action_uri_param");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The helper started with the camera intent launches the capture once the keyguard is
        // gone.
        Robolectric.buildActivity(LockScreenHelperActivity.class, toCamera).setup();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        // gesture: a swipe up unlocks, a swipe down opens search; a tap after it starts nothing
        activity = show(app, 3);
        // A drag of 40% of the height; the negative offset makes it upward.
        swipe(activity, 0, -activity.getWindow().getDecorView().getHeight() * 0.4f);
        assertFalse(helper(app).getBooleanExtra("follow_action_param", true));
        activity = show(app, 3);
        swipe(activity, 0, activity.getWindow().getDecorView().getHeight() * 0.4f);
        // Only one helper start is consumed below, so settling and finding nothing queued shows
        // this tap started nothing.
        swipe(activity, 0, 0);
        Intent search = helper(app).getParcelableExtra("action_uri_param");
        assertEquals(SEARCH, search.getComponent().getPackageName());
        LockscreenOptIn.settle();
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
