package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Date;
import java.util.List;

import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.LazyList;
import sdk.adenda.database.AccessRecordDao;
import sdk.adenda.database.AppSequenceDao;
import sdk.adenda.database.DatabaseContext;
import sdk.adenda.database.OptInDao;
import sdk.adenda.lockscreen.LockscreenService;
import sdk.adenda.modules.MultiprocessPreferences;

/**
 * The lock screen SDK's database, in the app's own storage (DatabaseContext):
 * the opted-in apps (OPT_INS), which of them shows the lock screen (APP_SEQUENCE, an index into
 * the opted-in apps in row order) and the cached creatives (ACCESS_RECORD). Null without
 * external storage or the permission to use it.
 */
public class AdDatabase {
    private static final String DB_NAME = "adenda_ads";
    private static final long STALE_ENTRY_DURATION = 14 * 24 * 60 * 60L * 1000L;
    private static AdDatabase instance;

    private final Context context;
    private final SQLiteDatabase db;
    public final OptInDao optInDao;
    private final AppSequenceDao appSequenceDao;
    private final AccessRecordDao accessRecordDao;
    public final Store store = new Store();

    private AdDatabase(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
        OptInDao.createTable(db, true);
        AppSequenceDao.createTable(db, true);
        AccessRecordDao.createTable(db, true);
        optInDao = new OptInDao(new DaoConfig(db, OptInDao.class), null);
        appSequenceDao = new AppSequenceDao(new DaoConfig(db, AppSequenceDao.class), null);
        accessRecordDao = new AccessRecordDao(new DaoConfig(db, AccessRecordDao.class), null);
    }

    public static synchronized AdDatabase getInstance(Context context) {
        if (!DatabaseContext.isExternalStorageMounted() || !DatabaseContext.hasStoragePermissions(context)) {
            return null;
        }
        DatabaseContext dbContext = new DatabaseContext(context.getApplicationContext());
        String path = dbContext.getDatabasePath(DB_NAME).getAbsolutePath();
        if (instance == null || !instance.db.isOpen() || !path.equals(instance.db.getPath())) {
            SQLiteDatabase db = dbContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            if (db == null) {
                return null;
            }
            instance = new AdDatabase(context.getApplicationContext(), db);
        }
        return instance;
    }

    /**
     * Makes the opted-in app at this position (in row order) the one that shows the lock screen.
     */
    public void setCurrentIndex(int index) {
        appSequenceDao.insertOrReplace(new AppSequence(1L, index));
    }

    /**
     * The position of the app that shows the lock screen, or -1 when there is none.
     */
    public int getTriggerId() {
        AppSequence sequence = appSequenceDao.load(1L);
        return sequence == null || sequence.getActiveAppIndex() == null ? -1 : sequence.getActiveAppIndex();
    }

    public static String getAppIdForTrigger(Context context, int triggerId) {
        AdDatabase db = getInstance(context);
        if (db == null || triggerId < 0) {
            return null;
        }
        LazyList<OptIn> entries = db.optInDao.queryBuilder().listLazyUncached();
        String appId = triggerId < entries.size() ? entries.get(triggerId).getAppId() : null;
        entries.close();
        return appId;
    }

    /**
     * After entries are removed, the index moves back to the last opted-in app (-1 when none).
     */
    public void refresh() {
        int index = getTriggerId();
        int count = (int) optInDao.count();
        if (index >= count) {
            setCurrentIndex(count - 1);
        }
    }

    /**
     * Tells the opted-in apps their receiver priorities, the app showing the lock screen first.
     */
    public void notifyChanged() {
        LockscreenService.broadcastPriorities(context, getTriggerId());
    }

    /**
     * The number of cached creatives.
     */
    public int getPendingCount() {
        return (int) accessRecordDao.count();
    }

    /**
     * True when cached creatives are waiting to be shown.
     */
    public static boolean hasDisplayableAds(Context context) {
        AdDatabase db = getInstance(context);
        return db != null && db.getPendingCount() > 0;
    }

    /**
     * Brings the shown app's index and the apps' priorities up to date, off the calling thread.
     */
    public void scheduleSync() {
        LockscreenService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                refresh();
                notifyChanged();
            }
        });
    }

    public void onCallAdLaunched() {
        AdRetriever.setCallAd(context, null);
    }

    /**
     * Records that a cached file (a path under the SDK's files folder) was used now.
     */
    public static void recordCachedFile(Context context, String fileName) {
        AdDatabase db = getInstance(context);
        if (db == null || fileName == null) {
            return;
        }
        List<AccessRecord> records = db.accessRecordDao.queryBuilder()
                .where(AccessRecordDao.Properties.nameProperty.eq(fileName)).list();
        Long id = records.isEmpty() ? null : records.get(0).getId();
        db.accessRecordDao.insertOrReplace(new AccessRecord(id, fileName, new Date()));
    }

    /**
     * Deletes the cached files not used for 14 days, and their records.
     */
    public static void clearStaleEntries(Context context) {
        AdDatabase db = getInstance(context);
        if (db == null) {
            return;
        }
        List<AccessRecord> stale = db.accessRecordDao.queryBuilder()
                .where(AccessRecordDao.Properties.lastAccessedProperty.lt(new Date(System.currentTimeMillis() - STALE_ENTRY_DURATION))).list();
        for (AccessRecord record : stale) {
            new File(DatabaseContext.getFilesDirectory() + File.separator + record.getLabel()).delete();
        }
        db.accessRecordDao.deleteInTx(stale);
    }

    /**
     * Scheduling over the opted-in apps.
     */
    public class Store {
        public Ads getAds() {
            return new Ads();
        }

        /**
         * The interval the receivers retry with, also their priority.
         */
        public long getRetryInterval() {
            return MultiprocessPreferences.reader(context).getLong("retry_interval", 0);
        }
    }

    public class Ads {
        /**
         * The opted-in apps in row order. The caller closes the list.
         */
        public LazyList<OptIn> getEntries() {
            return optInDao.queryBuilder().listLazy();
        }
    }
}
