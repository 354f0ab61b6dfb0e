/*
 * Maps AccessRecord entities to rows of the ACCESS_RECORD table for greenDAO: static methods
 * create and drop the table, bindValues writes an entity into a statement, and readKey and
 * readEntity turn cursor columns back into keys and entities. These methods share one column
 * order, id at 0, name at 1 and last access time at 2, matching the Properties ordinals. After an
 * insert, updateKeyAfterInsert stores the generated row id on the entity.
 */
package sdk.adenda.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

import unnamed.AccessRecord;

/**
 * DAO for table "ACCESS_RECORD".
*/
public class AccessRecordDao extends AbstractDao<AccessRecord, Long> {

	public static final String TABLENAME = "ACCESS_RECORD";

	/**
	 * Properties of entity AccessRecord.
	 */
	public static class Properties {
		/**
		 * Property ordinals are zero-based and match cursor column positions; statement bind
		 * indexes are one higher.
		 */
		public static final Property idProperty = new Property(0, Long.class, "id", true, "_id");
		public static final Property nameProperty = new Property(1, String.class, "name", false, "NAME");
		public static final Property lastAccessedProperty = new Property(2,
				Date.class, "last_accessed", false, "LAST_ACCESSED");
	}

	public AccessRecordDao(DaoConfig config, AbstractDaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// NAME is UNIQUE, so a plain insert with an existing name is rejected; LAST_ACCESSED holds
		// milliseconds since the epoch.
		db.execSQL("CREATE TABLE " + constraint + "'ACCESS_RECORD' ("
				+ "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "'NAME' TEXT UNIQUE ," + "'LAST_ACCESSED' INTEGER);");
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ACCESS_RECORD'";
		db.execSQL(sql);
	}

	protected void bindValues(SQLiteStatement stmt, AccessRecord entity) {
		// Clearing first keeps values from a previously bound entity out of this statement; fields
		// left unbound below are written as NULL.
		stmt.clearBindings();
 
		Long id = entity.getId();
		if (id != null) {
			// A null id leaves parameter 1 unbound, letting SQLite assign the next AUTOINCREMENT
			// key.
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

	public AccessRecord readEntity(Cursor cursor, int offset) {
		AccessRecord entity = new AccessRecord( //
				cursor.isNull(offset + 0) ? null
						: cursor.getLong(offset + 0), // id
						cursor.isNull(offset + 1) ? null
								: cursor.getString(offset + 1), // name
								!cursor.isNull(offset + 2) ? new Date(
										cursor.getLong(offset + 2)) : null// lastAccessed
				);
		return entity;
	}

	public Long getKey(AccessRecord entity) {
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	protected Long updateKeyAfterInsert(AccessRecord entity, long rowId) {
		entity.setId(rowId);
		return rowId;
	}

	@Override
	protected void readEntity(Cursor cursor, AccessRecord entity, int offset) {
		// The name and last access time are fixed when a AccessRecord is made
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}
}
