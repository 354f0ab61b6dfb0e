/*
 * Stores OptIn entities, each an app identity plus user details, in the OPT_INS table through
 * greenDAO. Static methods create and drop the table; bindValues writes an entity's seven fields
 * into a statement, and readKey plus the two readEntity methods read them back from a cursor. All
 * of these rely on one column order, id at 0 through user date of birth at 6, matching the
 * Properties ordinals, so adding or reordering a column means changing every method together.
 * After insert, updateKeyAfterInsert stores the new row id on the entity.
 */
package sdk.adenda.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import unnamed.OptIn;

/**
 * DAO for table "OPT_INS".
 */
public class OptInDao extends AbstractDao<OptIn, Long> {

    public static final String TABLENAME = "OPT_INS";

    /**
     * Properties of entity OptIn.
     */
    public static class Properties {
        /**
         * Ordinal is the cursor column position relative to the offset; the bind index in
         * bindValues is the ordinal plus one, so APP_ID at ordinal 1 binds at 2.
         */
        public static final Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public static final Property appIdProperty = new Property(1, String.class, "app_id", false, "APP_ID");
        public static final Property appPackageProperty = new Property(2, String.class, "app_package", false, "APP_PACKAGE");
        public static final Property appNameProperty = new Property(3, String.class, "app_name", false, "APP_NAME");
        public static final Property userIdProperty = new Property(4, String.class, "user_id", false, "USER_ID");
        public static final Property userGenderProperty = new Property(5, String.class, "user_gender", false, "USER_GENDER");
        public static final Property userDobProperty = new Property(6, String.class, "user_dob", false, "USER_DOB");
    }

    public OptInDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase  db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // APP_ID and APP_PACKAGE are each UNIQUE, so a plain insert repeating either value is
        // rejected even when the other differs; SQLite still allows several rows with NULL in
        // these columns.
        db.execSQL("CREATE TABLE " + constraint + "'OPT_INS' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'APP_ID' TEXT UNIQUE ," + // 1: appId
                "'APP_PACKAGE' TEXT UNIQUE ," + // 2: appPackage
                "'APP_NAME' TEXT," + // 3: appName
                "'USER_ID' TEXT," + // 4: userId
                "'USER_GENDER' TEXT," + // 5: userGender
                "'USER_DOB' TEXT);"); // 6: userDob
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'OPT_INS'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, OptIn entity) {
        // Clearing first matters because statements are reused: any field skipped below as null is
        // then bound as NULL, not as the prior entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Without an id, SQLite picks the next AUTOINCREMENT key, later passed to
            // updateKeyAfterInsert.
            stmt.bindLong(1, id);
        }
 
        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(2, appId);
        }
 
        String appPackage = entity.getAppPackage();
        if (appPackage != null) {
            stmt.bindString(3, appPackage);
        }
 
        String appName = entity.getAppName();
        if (appName != null) {
            stmt.bindString(4, appName);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(5, userId);
        }
 
        String userGender = entity.getUserGender();
        if (userGender != null) {
            stmt.bindString(6, userGender);
        }
 
        String userDob = entity.getUserDob();
        if (userDob != null) {
            // USER_DOB is bound as text exactly as the entity holds it; no date conversion happens
            // here.
            stmt.bindString(7, userDob);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public OptIn readEntity(Cursor cursor, int offset) {
        // Columns are read in the same order as bindValues writes them; for offset 2, userDob
        // comes from column 8.
        OptIn entity = new OptIn( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // appId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // appPackage
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // appName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // userId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // userGender
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // userDob
        );
        return entity;
    }

    public Long getKey(OptIn entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    protected Long updateKeyAfterInsert(OptIn entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected void readEntity(Cursor cursor, OptIn entity, int offset) {
        // Overwrites every field of an existing entity, including fields the row holds as NULL,
        // unlike AccessRecordDao which refreshes only the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAppPackage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAppName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUserGender(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserDob(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
