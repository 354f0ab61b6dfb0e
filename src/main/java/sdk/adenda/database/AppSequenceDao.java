package sdk.adenda.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import unnamed.DaoSession;
import unnamed.IdCount;
import unnamed.a_2;
import unnamed.as;
import unnamed.ba;

/**
 * DAO for table "APP_SEQUENCE".
 */
public class AppSequenceDao extends a_2 {

    /**
     * Properties of entity IdCount.
     */
    public static class AppSequenceProperties {
        public static final ba idProperty = new ba(0, Long.class, "id", true, "_id");
        public static final ba activeAppIndexProperty = new ba(1, Integer.class, "active_app_index", false, "ACTIVE_APP_INDEX");
    }

    public AppSequenceDao(as config, DaoSession daoSession) {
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

    @Override
    public Object a(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return assignKey((IdCount) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (IdCount) entity);
    }

    @Override
    public Object b(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object h(Object entity) {
        return getKey((IdCount) entity);
    }

    protected void bindValues(SQLiteStatement stmt, IdCount entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer activeAppIndex = entity.getCount();
        if (activeAppIndex != null) {
            stmt.bindLong(2, activeAppIndex);
        }
    }

    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    public IdCount readEntity(Cursor cursor, int offset) {
        IdCount entity = new IdCount( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // activeAppIndex
        );
        return entity;
    }

    public Long getKey(IdCount entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    protected Long assignKey(IdCount entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
}
