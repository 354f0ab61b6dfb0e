/*
 * Maps AppSequence entities, each holding an id and an optional active app index, to rows of the
 * APP_SEQUENCE table for greenDAO. Static methods create and drop the table; bindValues, readKey
 * and the two readEntity methods share one column order, id at position 0 and active app index at
 * 1, matching the Properties ordinals. When an entity is inserted without an id,
 * updateKeyAfterInsert copies the generated row id back onto it.
 */
package sdk.adenda.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import unnamed.AppSequence;

/**
 * DAO for table "APP_SEQUENCE".
 */
public class AppSequenceDao extends AbstractDao<AppSequence, Long> {

    public static final String TABLENAME = "APP_SEQUENCE";

    /**
     * Properties of entity AppSequence.
     */
    public static class Properties {
        public static final Property idProperty = new Property(0, Long.class, "id", true, "_id");
        public static final Property activeAppIndexProperty = new Property(1, Integer.class, "active_app_index", false, "ACTIVE_APP_INDEX");
    }

    public AppSequenceDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase  db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'APP_SEQUENCE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ACTIVE_APP_INDEX' INTEGER);"); // 1: activeAppIndex
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'APP_SEQUENCE'";
        db.execSQL(sql);
    }

    protected void bindValues(SQLiteStatement stmt, AppSequence entity) {
        // Resetting bindings stops a reused statement from keeping the previous entity's values; a
        // null field is then written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer activeAppIndex = entity.getActiveAppIndex();
        if (activeAppIndex != null) {
            // The Integer is unboxed and widened to long for binding, and SQLite stores it as
            // INTEGER.
            stmt.bindLong(2, activeAppIndex);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public AppSequence readEntity(Cursor cursor, int offset) {
        // The offset lets the entity's columns start anywhere in a wider row; with offset 3, the
        // id comes from column 3 and the index from column 4.
        AppSequence entity = new AppSequence( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // activeAppIndex
        );
        return entity;
    }

    public Long getKey(AppSequence entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    protected Long updateKeyAfterInsert(AppSequence entity, long rowId) {
        // Setting the id here lets later updates and deletes of this entity find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected void readEntity(Cursor cursor, AppSequence entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setActiveAppIndex(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
