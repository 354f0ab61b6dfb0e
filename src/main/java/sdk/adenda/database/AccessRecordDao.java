package sdk.adenda.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import unnamed.DaoSession;
import unnamed.SessionRecord;
import unnamed.a_2;
import unnamed.as;
import unnamed.ba;

/**
 * DAO for table "ACCESS_RECORD".
*/
public class AccessRecordDao extends a_2 {

	/**
	 * Properties of entity SessionRecord.
	 */
	public static class AccessRecordProperties {
		public static final ba idProperty = new ba(0, Long.class, "id", true, "_id");
		public static final ba nameProperty = new ba(1, String.class, "name", false, "NAME");
		public static final ba lastAccessedProperty = new ba(2,
				Date.class, "last_accessed", false, "LAST_ACCESSED");
	}

	public AccessRecordDao(as config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "'ACCESS_RECORD' ("
				+ "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "'NAME' TEXT UNIQUE ," + "'LAST_ACCESSED' INTEGER);");
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACCESS_RECORD'";
		db.execSQL(sql);
	}

	@Override
	public Object a(Cursor cursor, int offset) {
		return readEntity(cursor, offset);
	}

	@Override
	protected Object a(Object entity, long rowId) {
		return assignKey((SessionRecord) entity, rowId);
	}

	@Override
	protected void a(SQLiteStatement stmt, Object entity) {
		bindValues(stmt, (SessionRecord) entity);
	}

	@Override
	public Object b(Cursor cursor, int offset) {
		return readKey(cursor, offset);
	}

	@Override
	public Object h(Object entity) {
		return getKey((SessionRecord) entity);
	}

	protected void bindValues(SQLiteStatement stmt, SessionRecord entity) {
		stmt.clearBindings();
 
		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}
 
		String name = entity.getLabel();
		if (name != null) {
			stmt.bindString(2, name);
		}
 
		Date lastAccessed = entity.getTimestamp();
		if (lastAccessed != null) {
			stmt.bindLong(3, lastAccessed.getTime());
		}
	}

	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	public SessionRecord readEntity(Cursor cursor, int offset) {
		SessionRecord entity = new SessionRecord( //
				cursor.isNull(offset + 0) ? null
						: cursor.getLong(offset + 0), // id
						cursor.isNull(offset + 1) ? null
								: cursor.getString(offset + 1), // name
								!cursor.isNull(offset + 2) ? new Date(
										cursor.getLong(offset + 2)) : null// lastAccessed
				);
		return entity;
	}

	public Long getKey(SessionRecord entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	protected Long assignKey(SessionRecord entity, long rowId) {
		entity.setId(rowId);
		return rowId;
	}
}
