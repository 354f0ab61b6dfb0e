package sdk.adenda.calls;

import android.app.IntentService;
import android.content.Intent;

import java.util.HashSet;

import sdk.adenda.lockscreen.LockscreenAdManager;
import unnamed.AdRequest;
import unnamed.AdRetriever;

/**
 * Fetches an ad while a call goes on and caches it for the end of the call.
 */
public class RetrieveCallAdService extends IntentService {

    public RetrieveCallAdService() {
        super(RetrieveCallAdService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new LockscreenAdManager(this) {
            @Override
            protected void onAdReceived(AdRequest ad) {
                AdRetriever.setCallAd(getApplicationContext(), ad);
            }
        }.requestAd(new HashSet<String>(), new HashSet<String>(), -1);
    }
}
