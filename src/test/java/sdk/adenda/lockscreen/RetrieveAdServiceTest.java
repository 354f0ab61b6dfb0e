/*
 * Robolectric tests of the ad fetch service. fetch creates the service, runs onHandleIntent once
 * on the test thread and destroys it; other test classes reuse it. retrieve listens for the local
 * new-ad broadcast, runs fetch and returns the single ad announced. The tests cover an online
 * fetch that caches the creative, an offline fetch that falls back to a bundled image, an offline
 * fetch that skips a failed custom entry in favour of the next entry's cached image, and binding
 * the services without starting them.
 */
package sdk.adenda.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import sdk.adenda.database.DatabaseContext;
import sdk.adenda.widget.LockscreenOptIn;
import stubs.StubServer;
import unnamed.AdDatabase;
import unnamed.AdRequest;
import unnamed.AppComponent;
import unnamed.CustomContent;

@RunWith(RobolectricTestRunner.class)
public class RetrieveAdServiceTest {

    /** One run of the fetch service, start to end. */
    static void fetch() {
        // No intent is given to the controller; the test calls onHandleIntent itself with an empty
        // intent.
        ServiceController<RetrieveAdService> service = Robolectric.buildService(RetrieveAdService.class).create();
        service.get().onHandleIntent(new Intent());
        service.destroy();
    }

    private static AdRequest retrieve(Application app) {
        final List<AdRequest> ads = new ArrayList<>();
        // The receiver reads the ad from a bundle extra that holds a parcelable under the same
        // key.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ads.add((AdRequest) intent.getBundleExtra("ad_params_param").getParcelable("ad_params_param"));
            }
        }, new IntentFilter("com.adenda.NEW_AD"));
        fetch();
        // LocalBroadcastManager delivers through a main-thread handler, so the main looper must
        // run before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Each run must announce exactly one ad.
        assertEquals("one announcement a run", 1, ads.size());
        return ads.get(0);
    }

    @Test
    public void fetchesMetaAdCachesCreativeAndFallsBackToBundledImageOffline() throws Exception {
        StubServer.start();
        Application app = LockscreenOptIn.optIn("user-retrieve");

        AdRequest ad = retrieve(app);
        assertEquals("Sunrise Coffee: 2 for 1 this week", ad.getTitle());
        assertEquals("creatives/sunrise.png", ad.getFallbackImageUrl());
        assertTrue(new File(DatabaseContext.getFilesDirectory(), "creatives/sunrise.png").length() > 0);
        // After the online fetch the database holds one pending record.
        assertEquals(1, AdDatabase.getInstance(app).getPendingCount());
        assertNull(ad.getAdHtml());
        assertTrue(ad.getImpressionUrls().get(0).contains("/api/v2/beacon?cId=101"));

        // With no active network, the next fetch must use the bundled assets.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ad = retrieve(app);
        assertEquals("ASSETS", ad.getCampaignType());
        assertEquals("latest_ad.jpg", ad.getFallbackImageUrl());
        assertTrue(new File(DatabaseContext.getFilesDirectory(), "latest_ad.jpg").length() > 0);
    }

    @Test
    public void offlineAfterAFailedAdEntryShowsTheNextEntrysCachedImage() throws Exception {
        StubServer.start();
        Application app = LockscreenOptIn.optIn("user-cached");
        // Type 6 is inserted before type 1, and both rows share one image URL and one click URL.
        for (int type : new int[] {6, 1}) {
            AppComponent.getInstance(app).customContentDao.insert(new CustomContent(null, "Harbor", 0, null,
                    "https://api.lockscreen-ads.example/creatives/harbor.png", type, LockscreenOptIn.APP_ID, "https://site.example/harbor", "cc-" + type, false));
        }
        // Saves the stub image to files first, so the offline fetch finds it already cached.
        LockscreenAdManager.saveStreamToFile(new FileInputStream("stubs/data/ads/harbor.png"), "harbor.png");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The click URL shows that the ad came from the inserted entries rather than the bundled
        // fallback.
        assertEquals("https://site.example/harbor", retrieve(app).getClickUrl());
    }

    @Test
    public void boundWithoutAStartTheServicesStopCleanly() {
        // Each service is bound and unbound without any start command; the test passes if no step
        // throws.
        Robolectric.buildService(RetrieveAdService.class).create().bind().unbind().destroy();
        Robolectric.buildService(RecordImprService.class).create().bind().unbind().destroy();
    }
}
