package unnamed;

import android.content.Context;

/**
 * The ad cached for the end of the next call (fetched by RetrieveCallAdService).
 */
public class AdRetriever {
    private static final String FILE = "sdk.adenda.callad";
    private static final String KEY = "call_ad_params";

    public static AdRequest getCallAd(Context context) {
        if (context == null) {
            return null;
        }
        return PrefsStore.open(context, FILE, Context.MODE_PRIVATE).get(KEY, AdRequest.class);
    }

    /**
     * Caches the call ad; null drops it.
     */
    public static void setCallAd(Context context, AdRequest ad) {
        PrefsStore store = PrefsStore.open(context, FILE, Context.MODE_PRIVATE);
        store.put(KEY, ad);
        store.commit();
    }
}
