/*
 * Checks the lock screen ad's click and reward paths against stub ad servers. The first test drags
 * the unlock glowpad to its navigate target on a custom content item. It then expects a helper
 * activity carrying the destination, the click tracker to reach the server on the next upload run,
 * and the destination to open once the keyguard is unlocked. The second test holds impressions
 * while offline and uploads them once online. It checks that the local reward total follows the
 * server and that a broadcast announces only the new reward.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sdk.adenda.widget.LockscreenOptIn.waitFor;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import sdk.adenda.database2.UserRewardsDao;
import sdk.adenda.modules.MultiprocessPreferences;
import sdk.adenda.widget.LockscreenOptIn;
import stubs.AdServer;
import stubs.StubServer;
import unnamed.AppComponent;
import unnamed.CustomContent;
import unnamed.UserReward;

@RunWith(RobolectricTestRunner.class)
public class ClickAndRewardTest {

    /** One run of the upload service, start to end. */
    private static void upload() {
        // Create, onHandleIntent and destroy are driven by hand, so each upload() is one complete
        // synchronous pass of the service.
        ServiceController<RecordImprService> service = Robolectric.buildService(RecordImprService.class).create();
        service.get().onHandleIntent(new Intent());
        service.destroy();
    }

    /** The first activity started from now on that matches. */
    private static Intent started(Application app, Predicate<Intent> wanted) throws Exception {
        // A one-slot array lets the lambda record the match.
        Intent[] found = {null};
        waitFor(() -> {
            // Drains started activities until one matches; the non-matching ones are discarded, so
            // a later call never sees them.
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                found[0] = wanted.test(next) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Keeps only the entries whose userId equals the given id, so hits sent for other users do not
     * count.
     */
    private static List<Map<String, String>> received(List<Map<String, String>> all, String userId) {
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> each : all) {
            if (userId.equals(each.get("userId"))) {
                mine.add(each);
            }
        }
        return mine;
    }

    @Test
    public void tappingTheAdSendsItsClickTrackerAndOpensItsDestinationOnceUnlocked() throws Exception {
        StubServer.start();
        Application app = LockscreenOptIn.optIn("user-click");
        LockscreenOptIn.runService(app);
        MultiprocessPreferences.reader(app).edit().putInt("layout_preference", 2).apply();
        String destination = "https://site.example/deals/tip";
        // Registers a browser for the exact destination VIEW intent so it resolves when that
        // intent is finally started.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Browse";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)), browser);
        // This item carries destination and "cc-click"; the uploaded click must carry "cc-click"
        // as custom_identifier.
        AppComponent.getInstance(app).customContentDao.insert(new CustomContent(null, "Tip of the day", 0, "ic_item_unlock",
                null, 0, LockscreenOptIn.APP_ID, destination, "cc-click", false));
        LockScreenAppActivity activity = Robolectric.buildActivity(LockScreenAppActivity.class,
                LockScreenAppActivityTest.screenOffWithNewContent(app)).setup().get();

        // the glowpad's handle dragged down to its "navigate" target: the click-through
        View glowpad = activity.findViewById(R.id.adenda_unlock_widget);
        // The drag runs from the centre straight down by three quarters of the smaller half-size.
        // For example, a 400x300 widget gives cx 200, cy 150 and r 112.5, so ACTION_UP lands at
        // (200, 262.5).
        float cx = glowpad.getWidth() / 2f, cy = glowpad.getHeight() / 2f, r = Math.min(cx, cy) * 0.75f;
        glowpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        glowpad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, cx, cy + r, 0));
        // The click-through starts a helper holding the destination VIEW intent as
        // action_uri_param, rather than opening the destination at once.
        Intent helper = started(app, i -> i.hasExtra("action_uri_param"));
        assertEquals(destination, ((Intent) helper.getParcelableExtra("action_uri_param")).getDataString());

        // One upload run sends the click, and afterwards no pending impression may remain.
        upload();
        List<Map<String, String>> clicks = received(AdServer.clicks(), "user-click");
        assertEquals(1, clicks.size());
        assertEquals("cc-click", clicks.get(0).get("custom_identifier"));
        assertEquals(0, AppComponent.getInstance(app).pendingImpressionDao.count());

        Robolectric.buildActivity(LockScreenHelperActivity.class, helper).setup();
        // The destination VIEW intent is expected only after the keyguard reports unlocked.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        assertEquals(destination, started(app, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
    }

    @Test
    public void shownAdsImpressionsReachTheServerWhenOnlineAndRewardsReachTheApp() throws Exception {
        StubServer.start();
        Application app = LockscreenOptIn.optIn("user-rewards");
        LockscreenOptIn.runService(app);
        Intent launch = LockScreenAppActivityTest.screenOffWithNewContent(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the upload below must keep the impression pending rather than
        // send it.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        LockScreenAppActivity activity = Robolectric.buildActivity(LockScreenAppActivity.class, launch).setup().get();
        upload();
        assertEquals(1, AppComponent.getInstance(app).pendingImpressionDao.count());
        assertTrue(received(AdServer.impressions(), "user-rewards").isEmpty());

        // Restoring the saved network info lets the next upload send the queued impression.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        upload();
        List<Map<String, String>> impressions = received(AdServer.impressions(), "user-rewards");
        assertEquals("101", impressions.get(0).get("cId"));
        assertTrue(impressions.get(0).containsKey("adendaDP"));
        assertEquals(0, AppComponent.getInstance(app).pendingImpressionDao.count());
        // The local reward row is looked up by user id; unique() expects at most one match.
        UserReward reward = AppComponent.getInstance(app).userRewardsDao.queryBuilder()
                .where(UserRewardsDao.Properties.userId.eq("user-rewards")).unique();
        assertEquals(5L, (long) reward.getTotalAmountEarned());

        // the next screen-off shows the next ad; its impression earns 10 more, which the app hears of
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off broadcast brings in the next ad; the test waits until its text replaces
        // the first.
        waitFor(() -> "Harbor Ferries: book a crossing".contentEquals(((TextView) activity.findViewById(R.id.ad_text)).getText()));
        upload();
        // 15 = 5 from the first impression + 10 from the second, and refresh then reloads the
        // cached reward entity so it reflects the new total.
        assertEquals(15, AdServer.rewardTotal(LockscreenOptIn.APP_ID, "user-rewards"));
        AppComponent.getInstance(app).userRewardsDao.refresh(reward);
        assertEquals(15L, (long) reward.getTotalAmountEarned());
        // A set folds repeated broadcasts of one amount; [10] means every reward broadcast carried
        // 10, never 5 or the total 15.
        Set<Long> heard = new HashSet<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.adenda.NEW_REWARD".equals(sent.getAction())) {
                heard.add(sent.getLongExtra("user_reward_broadcast_param", 0));
            }
        }
        assertEquals("[10]", heard.toString());
    }
}
