/*
 * Maps TrackingEntry entities to the three-column TRACKING_ENTRY table (key, url, type) for
 * greenDAO. Property ordinals, column order in createTable, bind indexes and cursor offsets must
 * agree, so adding a column means changing each of them. The row id that SQLite assigns on insert
 * is copied back into the entity.
 */
package sdk.adenda.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import unnamed.TrackingEntry;

/**
 * DAO for table TRACKING_ENTRY.
 */
public class TrackingEntryDao extends AbstractDao<TrackingEntry, Long> {

    public static final String TABLENAME = "TRACKING_ENTRY";

    /**
     * Properties of entity TrackingEntry.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored under "_id".
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property url = new Property(1, String.class, "url", false, "URL");
        public final static Property type = new Property(2, Integer.class, "type", false, "TYPE");
    }

    public TrackingEntryDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true makes the call a no-op when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'TRACKING_ENTRY' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'URL' TEXT," + // 1: url
                "'TYPE' INTEGER);"); // 2: type
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TRACKING_ENTRY'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, TrackingEntry entity) {
        // Cleared first so a null field binds NULL rather than a value left from the previous
        // entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, letting AUTOINCREMENT pick the key; bind index is ordinal plus
        // one.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }

        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor position of the first column of this entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public TrackingEntry readEntity(Cursor cursor, int offset) {
        // isNull is checked first because getLong or getInt would read NULL as 0.
        TrackingEntry entity = new TrackingEntry(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // type
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(TrackingEntry entity, long rowId) {
        // Stores the assigned row id on the entity so it can be updated or deleted later.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(TrackingEntry entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected void readEntity(Cursor cursor, TrackingEntry entity, int offset) {
        // Refills an existing instance in place with the same offsets as the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
