/*
 * Maps UserReward entities to the five-column USER_REWARDS table for greenDAO: a key, two ids, a
 * currency name and an earned total. Property ordinals, column order in createTable, bind indexes
 * (ordinal plus one) and cursor offsets (offset plus ordinal) must stay aligned, so changing a
 * column means editing all four places. After insert, the row id SQLite assigns is copied back
 * into the entity.
 */
package sdk.adenda.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.AbstractDaoSession;
import unnamed.UserReward;

/**
 * DAO for table USER_REWARDS.
 */
public class UserRewardsDao extends AbstractDao<UserReward, Long> {

    public static final String TABLENAME = "USER_REWARDS";

    /**
     * Properties of entity UserReward, one per column.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored under "_id".
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property appId = new Property(1, String.class, "appid", false, "APPID");
        public final static Property userId = new Property(2, String.class, "userid", false, "USERID");
        public final static Property virtualCurrencyName = new Property(3, String.class,
                "virtualcurrencyname", false, "VIRTUALCURRENCYNAME");
        /**
         * Held as a Long and stored in an INTEGER column, so totals above the int range still fit.
         */
        public final static Property totalAmountEarned = new Property(4, Long.class, "totalamountearned", false,
                "TOTALAMOUNTEARNED");

    }

    public UserRewardsDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true makes the call a no-op when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'USER_REWARDS' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'APPID' TEXT," + // 1: appId
                "'USERID' TEXT," + // 2: userId
                "'VIRTUALCURRENCYNAME' TEXT," + // 3: virtualCurrencyName
                "'TOTALAMOUNTEARNED' INTEGER);"); // 4: totalAmountEarned
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_REWARDS'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserReward entity) {
        // The statement is reused between entities; clearing stops a null field from keeping the
        // previous entity's value.
        stmt.clearBindings();

        // A null id stays unbound so AUTOINCREMENT assigns the key; for example, appId has ordinal
        // 1 and binds at index 2.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(2, appId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }

        String virtualCurrencyName = entity.getVirtualCurrencyName();
        if (virtualCurrencyName != null) {
            stmt.bindString(4, virtualCurrencyName);
        }

        Long totalAmountEarned = entity.getTotalAmountEarned();
        if (totalAmountEarned != null) {
            stmt.bindLong(5, totalAmountEarned);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public UserReward readEntity(Cursor cursor, int offset) {
        // isNull is checked before each read because getLong would turn a NULL total or id into 0.
        UserReward entity = new UserReward(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // appId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // virtualCurrencyName
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // totalAmountEarned
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(UserReward entity, long rowId) {
        // Stores the assigned row id on the entity so later updates and deletes find the same row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(UserReward entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected void readEntity(Cursor cursor, UserReward entity, int offset) {
        // Refills an existing instance in place with the same offsets and null checks as the
        // constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVirtualCurrencyName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTotalAmountEarned(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
