/*
 * Robolectric tests that drive the lock screen from a fetched ad to the activity on screen. A stub
 * server supplies the ads, and the opt-in helper registers a user and runs the service.
 * screenOffWithNewContent runs one fetch, then turns the screen off on a locked, non-interactive
 * device and returns the activity launch that follows. The first test builds the activity from
 * that launch and sends further screen-off broadcasts to check reloads, the wake lock, the widget
 * reset and the rotation into HTML content. The second test inserts custom content rows one at a
 * time to see which fragment or activity each type yields. The static helpers are shared with
 * LockscreenServiceTest.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.adenda.widget.LockscreenOptIn.waitFor;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashSet;

import com.norlenex.makemoney3.AdLockscreen;

import sdk.adenda.lockscreen.content.HtmlFragment;
import sdk.adenda.lockscreen.content.ImageTextFragment;
import sdk.adenda.lockscreen.content.VideoFragment;
import sdk.adenda.lockscreen.content.WebPageFragment;
import sdk.adenda.widget.AdendaSlideToUnlock;
import sdk.adenda.widget.DateTimeFragment;
import sdk.adenda.widget.LockscreenOptIn;
import stubs.StubServer;
import unnamed.AppComponent;
import unnamed.CustomContent;

@RunWith(RobolectricTestRunner.class)
public class LockScreenAppActivityTest {

    /** A host app's page, named as custom content type 5. */
    public static class HostPage extends Fragment {
    }

    /** A host's unlock widget; it notes the thread that resets it. */
    public static class HostWidget extends AdendaSlideToUnlock {
        /**
         * Volatile because onReset may run on a thread other than the one that polls this field
         * through waitFor, and the write must be visible to that poll.
         */
        volatile Thread resetOn;

        public HostWidget(Context context) {
            super(context);
        }

        @Override
        public void onReset() {
            resetOn = Thread.currentThread();
        }
    }

    /** The service fetches the next content, the screen goes off on a locked device: the launch. */
    static Intent screenOffWithNewContent(Application app) throws Exception {
        // Turning the screen on, settling and draining the queue first means the launch returned
        // below can only come from this helper's own screen-off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        LockscreenOptIn.settle();
        // The empty body just consumes each activity start that Robolectric has recorded so far.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier launches
        }
        // Runs the fetch service once, synchronously, so new content is stored before the screen
        // goes off.
        RetrieveAdServiceTest.fetch();
        LockscreenOptIn.settle();
        // A locked keyguard and a non-interactive screen are the device state under which the test
        // expects the screen-off receiver to launch the lock screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // peekNextStartedActivity does not consume the launch, so the drain loop below still sees
        // it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        LockscreenOptIn.settle();
        Intent launch = null;
        // Keeps only the last of the launches; the result is null if none was started.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            launch = next;
        }
        return launch;
    }

    static Fragment content(LockScreenAppActivity activity) {
        // The fragment now in the custom content holder, or null when nothing has been placed
        // there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.custom_content_holder);
    }

    @Test
    public void screenOffShowsCreativeTitleAndClockThenHtmlAdOverTheKeyguard() throws Exception {
        StubServer.start();
        Application app = LockscreenOptIn.optIn("user-show");
        LockscreenOptIn.runService(app);

        Intent launch = screenOffWithNewContent(app);
        // setup() carries the activity through create, start and resume, so its window flags and
        // views are in their shown state.
        LockScreenAppActivity activity = Robolectric.buildActivity(LockScreenAppActivity.class, launch).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        ImageView creative = activity.findViewById(R.id.background_image_view);
        assertEquals(View.VISIBLE, creative.getVisibility());
        assertNotNull(creative.getDrawable());
        assertEquals("Sunrise Coffee: 2 for 1 this week", ((TextView) activity.findViewById(R.id.ad_text)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.date_time_fragment_holder) instanceof DateTimeFragment);

        // offline, the screen-off reload fails: the ad stays and the wake lock taken for it goes
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the network can be restored after the offline step and the later reloads
        // can reach the stub server.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Captured so that the wait can tell a wake lock created by the next screen-off apart from
        // one that existed before.
        PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Passes only once a newer wake lock exists and has already been released, meaning the
        // failed reload both acquired and dropped it.
        waitFor(() -> ShadowPowerManager.getLatestWakeLock() != before && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Sunrise Coffee: 2 for 1 this week", ((TextView) activity.findViewById(R.id.ad_text)).getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // the lock screen reloads at each screen-off; the server's third ad is an HTML one
        HostWidget widget = new HostWidget(activity);
        widget.setId(R.id.adenda_unlock_widget);
        activity.addContentView(widget, new ViewGroup.LayoutParams(1, 1));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // contentEquals is used because getText returns a CharSequence that may not be a String.
        waitFor(() -> "Harbor Ferries: book a crossing".contentEquals(((TextView) activity.findViewById(R.id.ad_text)).getText()));
        waitFor(() -> widget.resetOn != null);
        // The widget reset must run on the main looper's thread, even though the reload is
        // triggered by a broadcast.
        assertSame(Looper.getMainLooper().getThread(), widget.resetOn);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> content(activity) instanceof HtmlFragment);
        assertTrue(content(activity) instanceof HtmlFragment);
        assertEquals("Green Grocer", ((TextView) activity.findViewById(R.id.ad_text)).getText().toString());

        // two requests elsewhere bring the rotation back to the HTML ad: it takes the first one's place
        Fragment first = content(activity);
        // Each request goes through an anonymous manager subclass with empty sets and -1, which
        // moves the server's rotation on by one ad.
        for (int i = 0; i < 2; i++) {
            new LockscreenAdManager(app) { }.requestAd(new HashSet<String>(), new HashSet<String>(), -1);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Waits for a new fragment instance, since the HTML type alone cannot distinguish the new
        // content from the old.
        waitFor(() -> content(activity) != first);
        assertTrue(content(activity) instanceof HtmlFragment);
        // A single HtmlFragment among all the fragments shows that the new one replaced the first
        // rather than being stacked on it.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HtmlFragment).count());
    }

    @Test
    public void customContentTypesShowTheirFragmentOrHostActivity() throws Exception {
        StubServer.start();
        Application app = LockscreenOptIn.optIn("user-custom");
        LockscreenOptIn.runService(app);
        String appId = LockscreenOptIn.APP_ID;
        // The columns are the content type, the title or class name, the icon name, the URL and
        // the class expected to show the row.
        Object[][] contents = {
                {1, "Photo of the day", "ic_item_camera", null, ImageTextFragment.class},
                {3, null, null, "https://site.example/deals/page", WebPageFragment.class},
                {4, null, null, "https://site.example/deals/clip.mp4", VideoFragment.class},
                {5, HostPage.class.getName(), null, null, HostPage.class},
                {7, AdLockscreen.class.getName(), null, null, AdLockscreen.class},
        };
        for (Object[] c : contents) {
            // Each row gets the identifier "cc-" plus its type and the shared app id, and one row
            // is inserted for each pass of the loop.
            AppComponent.getInstance(app).customContentDao.insert(new CustomContent(null, (String) c[1], 0, (String) c[2],
                    (String) c[3], (Integer) c[0], appId, "https://site.example/deals", "cc-" + c[0], false));
            Intent launch = screenOffWithNewContent(app);
            // For this type the launch names the host activity itself, so no lock screen activity
            // is built.
            if (c[4] == AdLockscreen.class) {
                assertEquals(AdLockscreen.class.getName(), launch.getComponent().getClassName());
                continue;
            }
            ActivityController<LockScreenAppActivity> controller = Robolectric.buildActivity(LockScreenAppActivity.class, launch).setup();
            Fragment shown = content(controller.get());
            // The failure message carries the launch extras and the receiver status preferences,
            // which helps explain a mismatch.
            assertEquals(launch.getExtras() + " " + app.getSharedPreferences("sdk.adenda.receiverstatus", 0).getAll(), c[4], shown == null ? null : shown.getClass());
            // Waits for the service binding before the teardown, so that destroy unbinds a
            // connection that is already made.
            waitFor(() -> controller.get().serviceBound);
            // Tearing down and settling keeps one row's activity from affecting the next row's
            // launch.
            controller.pause().stop().destroy();
            LockscreenOptIn.settle();
        }

        // started with custom content and no ad params, the page fails to load: an ad takes its place
        Bundle page = new Bundle();
        // Only custom content params are given here; there are no ad params.
        page.putInt("custom_content_type", 3);
        page.putString("custom_content_url", "https://site.example/deals/gone");
        LockScreenAppActivity activity = Robolectric.buildActivity(LockScreenAppActivity.class,
                new Intent(app, LockScreenAppActivity.class).putExtra("custom_content_params", page)).setup().get();
        WebView web = (WebView) content(activity).getView();
        // Calls the page client's error callback directly, standing in for a failed load of the
        // page URL.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://site.example/deals/gone");
        TextView title = activity.findViewById(R.id.ad_text);
        // A non-empty ad title, with the activity still running, shows that an ad replaced the
        // page instead of the screen closing.
        waitFor(() -> title.getText().length() > 0);
        assertFalse(activity.isFinishing());
        assertTrue(title.getText().length() > 0);
    }
}
