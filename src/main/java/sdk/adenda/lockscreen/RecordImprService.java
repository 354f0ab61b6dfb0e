/*
 * Records impressions through AppComponent, then runs this service, which sends pending rewards
 * when the device has a network and a non-negative network type.
 */
package sdk.adenda.lockscreen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import sdk.adenda.modules.AdUtils;
import unnamed.AppComponent;

public class RecordImprService extends IntentService {
    private WeakReference<LockscreenAdManager> adManager;
    // held while the rewards are sent: the weak reference alone lets the collector take it
    private LockscreenAdManager manager;

    public RecordImprService() {
        super(RecordImprService.class.getSimpleName());
        // Intents are redelivered if the process dies before they are handled.
        setIntentRedelivery(true);
    }

    /**
     * Null extras pass straight to recordImpressions; the service is started through the
     * application context.
     */
    protected static void queueImpressions(Context context, ArrayList<String> extraImpressions) {
        AppComponent plugin = AppComponent.getInstance(context);
        plugin.recordImpressions(extraImpressions);

        Intent intent =
                new Intent(context.getApplicationContext(), RecordImprService.class);
        context.startService(intent);
    }

    public void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            adManager.clear();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set up LockscreenAdManager
        adManager = new WeakReference<LockscreenAdManager>(manager = new LockscreenAdManager(this));

        if (LockScreenHelper.hasNetwork(this)) {
            boolean serverReachable = AdUtils.getNetworkType(getApplicationContext()) >= 0;
            if (serverReachable) {
                if (adManager != null && adManager.get() != null) {
                    adManager.get().sendPendingRewards();
                }
            }
        }
    }
}
