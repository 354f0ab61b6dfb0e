package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import de.greenrobot.dao.internal.DaoConfig;
import sdk.adenda.database2.CustomContentDao;
import sdk.adenda.database2.TrackingEntryDao;
import sdk.adenda.database2.UserRewardsDao;
import sdk.adenda.lockscreen.RecordImprService;

/**
 * This app's own lock screen data, in its private database: the custom content it supplies, the
 * rewards its users earned, and the tracking URLs waiting to be sent (sent by RecordImprService).
 */
public class AppComponent {
    private static final String DB_NAME = "sdk.adenda.content.db";
    private static AppComponent instance;

    private final Context context;
    private final SQLiteDatabase db;
    public final CustomContentDao customContentDao;
    public final UserRewardsDao userRewardsDao;
    public final TrackingEntryDao pendingImpressionDao;

    private AppComponent(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
        CustomContentDao.createTable(db, true);
        UserRewardsDao.createTable(db, true);
        TrackingEntryDao.createTable(db, true);
        customContentDao = new CustomContentDao(new DaoConfig(db, CustomContentDao.class), null);
        userRewardsDao = new UserRewardsDao(new DaoConfig(db, UserRewardsDao.class), null);
        pendingImpressionDao = new TrackingEntryDao(new DaoConfig(db, TrackingEntryDao.class), null);
    }

    public static synchronized AppComponent getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || !instance.db.isOpen() || !app.getDatabasePath(DB_NAME).getPath().equals(instance.db.getPath())) {
            instance = new AppComponent(app, app.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
        }
        return instance;
    }

    /**
     * Queues impression URLs as reward URLs (type 0). Null or empty URLs are skipped.
     */
    public void recordImpressions(ArrayList<String> impressionUrls) {
        if (impressionUrls == null) {
            return;
        }
        for (String url : impressionUrls) {
            if (url != null && !url.isEmpty()) {
                pendingImpressionDao.insert(new TrackingEntry(null, url, 0));
            }
        }
    }

    /**
     * Queues the URLs and has RecordImprService send everything queued. False when there was
     * nothing to queue.
     */
    public boolean flushPending(ArrayList<String> impressionUrls) {
        recordImpressions(impressionUrls);
        context.startService(new Intent(context, RecordImprService.class));
        return impressionUrls != null && !impressionUrls.isEmpty();
    }

    /**
     * Queues a click tracker; type 1 only needs to reach its URL.
     */
    public void sendClick(String url, int type) {
        if (url == null || url.isEmpty()) {
            return;
        }
        pendingImpressionDao.insert(new TrackingEntry(null, url, type));
        context.startService(new Intent(context, RecordImprService.class));
    }
}
