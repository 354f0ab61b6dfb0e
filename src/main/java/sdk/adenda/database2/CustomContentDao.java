/*
 * Maps CustomContent entities to the ten-column CUSTOM_CONTENT table for greenDAO, which calls
 * these hooks to create the table and to bind and read rows. Property ordinals, column order in
 * createTable, bind indexes (ordinal plus one) and cursor offsets (offset plus ordinal) must all
 * agree; changing one column means changing all four places. The _id key is filled in from SQLite
 * after insert through updateKeyAfterInsert.
 */
package sdk.adenda.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.AbstractDaoSession;
import unnamed.CustomContent;

/**
 * DAO for table CUSTOM_CONTENT.
 */
public class CustomContentDao extends AbstractDao<CustomContent, Long> {

    public static final String TABLENAME = "CUSTOM_CONTENT";

    /**
     * Properties of entity CustomContent, one per column.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key; it maps to "_id", the column name Android cursor adapters
         * expect.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property imgResId = new Property(2, Integer.class, "img_res_id", false, "IMG_RES_ID");
        public final static Property imgResName = new Property(3, String.class, "img_res_name", false, "IMG_RES_NAME");
        public final static Property imgUri = new Property(4, String.class, "img_uri", false, "IMG_URI");
        public final static Property displayType = new Property(5, Integer.class, "display_type", false, "DISPLAY_TYPE");
        public final static Property appId = new Property(6, String.class, "app_id", false, "APP_ID");
        public final static Property actionUri = new Property(7, String.class, "action_uri", false, "ACTION_URI");
        public final static Property customIdentifier = new Property(8, String.class, "custom_identifier", false, "CUSTOM_IDENTIFIER");
        /**
         * Stored as INTEGER 0 or 1, since SQLite has no boolean type.
         */
        public final static Property gtc = new Property(9, Boolean.class, "gtc", false, "GTC");

    }

    public CustomContentDao(DaoConfig config, AbstractDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true makes the call a no-op when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'CUSTOM_CONTENT' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TEXT' TEXT," + // 1: text
                "'IMG_RES_ID' INTEGER," + // 2: imgResId
                "'IMG_RES_NAME' TEXT," + // 3: imgResName
                "'IMG_URI' TEXT," + // 4: imgUri
                "'DISPLAY_TYPE' INTEGER," + // 5: displayType
                "'APP_ID' TEXT," + // 6: appId
                "'ACTION_URI' TEXT," + // 7: actionUri
                "'CUSTOM_IDENTIFIER' TEXT," + // 8: customIdentifier
                "'GTC' INTEGER);"); // 9: gtc
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CUSTOM_CONTENT'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, CustomContent entity) {
        // The statement is reused between entities; without clearing, a null field would keep the
        // previous entity's value instead of binding NULL.
        stmt.clearBindings();

        // SQLite bind indexes start at 1, so index equals ordinal plus one. A null id leaves the
        // parameter unbound, so the AUTOINCREMENT key is assigned on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }

        Integer imgResId = entity.getImgResId();
        if (imgResId != null) {
            stmt.bindLong(3, imgResId);
        }

        String imgResName = entity.getImgResName();
        if (imgResName != null) {
            stmt.bindString(4, imgResName);
        }

        String imgUri = entity.getImgUri();
        if (imgUri != null) {
            stmt.bindString(5, imgUri);
        }

        Integer displayType = entity.getDisplayType();
        if (displayType != null) {
            stmt.bindLong(6, displayType);
        }

        String appId = entity.getAppId();
        if (appId != null) {
            stmt.bindString(7, appId);
        }

        String actionUri = entity.getActionUri();
        if (actionUri != null) {
            stmt.bindString(8, actionUri);
        }

        String customIdentifier = entity.getCustomIdentifier();
        if (customIdentifier != null) {
            stmt.bindString(9, customIdentifier);
        }

        Boolean gtc = entity.getGtc();
        if (gtc != null) {
            // true binds as 1 and false as 0.
            stmt.bindLong(10, gtc ? 1L : 0L);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which can be past 0 when its
        // columns follow other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public CustomContent readEntity(Cursor cursor, int offset) {
        // Each nullable column is tested with isNull first, because getInt or getLong would turn
        // NULL into 0.
        CustomContent entity = new CustomContent(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // imgResId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imgResName
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // imgUri
                cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // displayType
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // appId
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // actionUri
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // customIdentifier
                cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // gtc
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(CustomContent entity, long rowId) {
        // Writes the SQLite row id back into the entity so later updates and deletes can address
        // the same row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(CustomContent entity) {
        // A null entity has no key, so null is returned instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Refills an existing instance in place, using the same offsets and null checks as the
     * constructor path above.
     */
    @Override
    protected void readEntity(Cursor cursor, CustomContent entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImgResId(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setImgResName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImgUri(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDisplayType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setAppId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setActionUri(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCustomIdentifier(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGtc(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Allows greenDAO to run updates on loaded entities of this table.
        return true;
    }
}
