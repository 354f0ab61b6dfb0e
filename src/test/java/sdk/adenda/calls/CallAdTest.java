/*
 * Walks the call-ad flow in one test. After opting in and enabling call ads, it sends phone-state
 * broadcasts and asserts what the app starts in reply. An outgoing call going off-hook starts the
 * fetch service, which the test runs by hand to store an ad. Returning to idle starts
 * CallAdActivity and clears the stored ad; the activity shows the ad's image and caption, and a
 * tap opens a browser on the deal link. An incoming call shows the ad only if it was answered, and
 * a missed call leaves the fetched ad stored.
 */
package sdk.adenda.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import sdk.adenda.lockscreen.AdendaConfig;
import sdk.adenda.widget.LockscreenOptIn;
import stubs.StubServer;
import unnamed.AdRetriever;

@RunWith(RobolectricTestRunner.class)
public class CallAdTest {
    private Application app;

    /** The phone's call broadcast; the started services and activities it led to are returned. */
    private Intent callState(String state) {
        // The incoming number travels with the state, as in the platform's phone-state broadcast.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        // Idling runs the receivers. A started service is returned first, else a started activity,
        // and null means neither was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started != null ? started : shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void callAds() throws Exception {
        StubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = LockscreenOptIn.optIn("caller");
        AdendaConfig.setCallAdEnabled(app, true);
        // Reads the setting back from the call preferences to confirm it was stored under
        // call_ad_enabled.
        assertTrue(AdendaCallPreferences.getPreferences(app).getBoolean("call_ad_enabled", false));
        // Drains queued service starts so that callState below sees only what the calls themselves
        // start.
        while (shadowOf(app).getNextStartedService() != null) {
            // the opt-in's lock screen service
        }

        // an outgoing call fetches the call ad while it lasts
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
        // Off-hook after the outgoing-call broadcast must start the fetch service.
        Intent fetch = callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(RetrieveCallAdService.class.getName(), fetch.getComponent().getClassName());
        // Robolectric does not run the service's work by itself, so the test calls onHandleIntent
        // with the started intent.
        Robolectric.setupService(RetrieveCallAdService.class).onHandleIntent(fetch);
        assertNotNull(AdRetriever.getCallAd(app));

        // when it ends, the ad shows its creative; a tap opens the ad's destination
        Intent shown = callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(CallAdActivity.class.getName(), shown.getComponent().getClassName());
        // Showing the ad consumes it: the stored call ad is cleared once the activity is started.
        assertNull(AdRetriever.getCallAd(app));
        CallAdActivity activity = Robolectric.buildActivity(CallAdActivity.class, shown).setup().get();
        // The activity's content is one layout whose first child is the image and whose second
        // child is the caption.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((BitmapDrawable) ((ImageView) layout.getChildAt(0)).getDrawable()).getBitmap());
        assertEquals("Sunrise Coffee: 2 for 1 this week", ((TextView) layout.getChildAt(1)).getText().toString());
        // Registers a browser for https VIEW intents so the tap's link resolves to an activity.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        layout.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://site.example/deals/"));
        assertTrue(activity.isFinishing());

        // an incoming call: ringing fetches, the call answered and ended shows the ad
        fetch = callState(TelephonyManager.EXTRA_STATE_RINGING);
        Robolectric.setupService(RetrieveCallAdService.class).onHandleIntent(fetch);
        // Answering a ringing call starts nothing; the ad waits for the call to end.
        assertNull(callState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(CallAdActivity.class.getName(), callState(TelephonyManager.EXTRA_STATE_IDLE).getComponent().getClassName());

        // a missed call shows none
        fetch = callState(TelephonyManager.EXTRA_STATE_RINGING);
        Robolectric.setupService(RetrieveCallAdService.class).onHandleIntent(fetch);
        // Ringing straight to idle is a missed call: nothing is started, and the fetched ad stays
        // stored.
        assertNull(callState(TelephonyManager.EXTRA_STATE_IDLE));
        assertNotNull(AdRetriever.getCallAd(app));
    }
}
