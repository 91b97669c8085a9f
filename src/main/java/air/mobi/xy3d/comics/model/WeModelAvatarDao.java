/*
 * Maps WeModelAvatar objects to a six-column SQLite table for greenDAO's AbstractDao. Writes go
 * through bindValues and reads go through readEntity or readKey, all tied to one column order from
 * the Properties ordinals and the CREATE TABLE list. updateKeyAfterInsert then gives a newly
 * inserted entity its row id.
 */
package air.mobi.xy3d.comics.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table WE_MODEL_AVATAR.
 */
public class WeModelAvatarDao extends AbstractDao<WeModelAvatar, Long> {

    /**
     * createTable and dropTable repeat this name literally in their SQL.
     */
    public static final String TABLENAME = "WE_MODEL_AVATAR";

    /**
     * Properties of entity WeModelAvatar.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the cursor offset for reads, and ordinal plus one is the statement
         * parameter in bindValues. Id is the sole primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Idx = new Property(1, String.class, "idx", false, "IDX");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * MainID, SubID and Version are Integer and stored in INTEGER columns.
         */
        public final static Property MainID = new Property(3, Integer.class, "mainID", false, "MAIN_ID");
        public final static Property SubID = new Property(4, Integer.class, "subID", false, "SUB_ID");
        public final static Property Version = new Property(5, Integer.class, "version", false, "VERSION");
    };

    public WeModelAvatarDao(DaoConfig config) {
        super(config);
    }

    public WeModelAvatarDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, calling this on an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY aliases SQLite's rowid, so a NULL id on insert is filled in
        // automatically.
        db.execSQL("CREATE TABLE " + constraint + "'WE_MODEL_AVATAR' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'IDX' TEXT," + // 1: idx
                "'NAME' TEXT," + // 2: name
                "'MAIN_ID' INTEGER," + // 3: mainID
                "'SUB_ID' INTEGER," + // 4: subID
                "'VERSION' INTEGER);"); // 5: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WE_MODEL_AVATAR'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WeModelAvatar entity) {
        // Without this reset, a null field would leave the previous entity's value bound instead
        // of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String idx = entity.getIdx();
        if (idx != null) {
            stmt.bindString(2, idx);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Integer mainID = entity.getMainID();
        if (mainID != null) {
            // Integer fields widen to long for bindLong and come back through getInt.
            stmt.bindLong(4, mainID);
        }
 
        Integer subID = entity.getSubID();
        if (subID != null) {
            stmt.bindLong(5, subID);
        }
 
        Integer version = entity.getVersion();
        if (version != null) {
            // version has ordinal 5 and so binds to parameter 6, the last column.
            stmt.bindLong(6, version);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WeModelAvatar readEntity(Cursor cursor, int offset) {
        // isNull guards keep a NULL column as null instead of a number.
        WeModelAvatar entity = new WeModelAvatar( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idx
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // mainID
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // subID
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // version
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WeModelAvatar entity, int offset) {
        // Refreshes an existing entity in place, overwriting every field, with null for each NULL
        // column.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdx(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMainID(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSubID(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setVersion(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WeModelAvatar entity, long rowId) {
        // Writes the SQLite row id from the insert into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(WeModelAvatar entity) {
        // Gives null for a null entity or a null id.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
