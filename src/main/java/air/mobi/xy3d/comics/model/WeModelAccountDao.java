/*
 * Maps WeModelAccount objects to rows of one twelve-column SQLite table for the greenDAO
 * AbstractDao base class, which calls the hooks here. createTable and dropTable manage the schema,
 * and bindValues copies an entity into an insert or update statement. readEntity and readKey turn
 * a cursor row back into an entity or its key, and updateKeyAfterInsert writes the generated row
 * id back. Every hook depends on one shared column order, given by the Properties ordinals and the
 * CREATE TABLE list, so adding or moving a field means editing all of them together.
 */
package air.mobi.xy3d.comics.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table WE_MODEL_ACCOUNT.
 */
public class WeModelAccountDao extends AbstractDao<WeModelAccount, Long> {

    /**
     * The SQL in createTable and dropTable spells the table name out literally instead of reading
     * this constant, so a rename must touch all three.
     */
    public static final String TABLENAME = "WE_MODEL_ACCOUNT";

    /**
     * Properties of entity WeModelAccount.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the cursor offset the read methods use, and it is one less than the
         * statement parameter index in bindValues. Id is the only property flagged as primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Idx = new Property(1, String.class, "idx", false, "IDX");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * Version is the only Integer property besides the Long key; every other property is a
         * String stored as TEXT.
         */
        public final static Property Version = new Property(3, Integer.class, "version", false, "VERSION");
        public final static Property SnsString = new Property(4, String.class, "snsString", false, "SNS_STRING");
        public final static Property AvatarsString = new Property(5, String.class, "avatarsString", false, "AVATARS_STRING");
        public final static Property SnsFriendsString = new Property(6, String.class, "snsFriendsString", false, "SNS_FRIENDS_STRING");
        public final static Property SnsNameString = new Property(7, String.class, "snsNameString", false, "SNS_NAME_STRING");
        public final static Property BindString = new Property(8, String.class, "bindString", false, "BIND_STRING");
        public final static Property SnspwdString = new Property(9, String.class, "snspwdString", false, "SNSPWD_STRING");
        public final static Property FriendsNameString = new Property(10, String.class, "friendsNameString", false, "FRIENDS_NAME_STRING");
        public final static Property SnsKeyString = new Property(11, String.class, "snsKeyString", false, "SNS_KEY_STRING");
    };

    /**
     * Builds the DAO from the DaoConfig alone, with no owning session.
     */
    public WeModelAccountDao(DaoConfig config) {
        super(config);
    }

    /**
     * Also hands the owning DaoSession to AbstractDao.
     */
    public WeModelAccountDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this against a database that already has the table does
        // nothing; with false, SQLite rejects the statement and execSQL throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring '_id' as INTEGER PRIMARY KEY makes it SQLite's rowid alias, so a row inserted
        // with a NULL id gets a fresh id. Every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "'WE_MODEL_ACCOUNT' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'IDX' TEXT," + // 1: idx
                "'NAME' TEXT," + // 2: name
                "'VERSION' INTEGER," + // 3: version
                "'SNS_STRING' TEXT," + // 4: snsString
                "'AVATARS_STRING' TEXT," + // 5: avatarsString
                "'SNS_FRIENDS_STRING' TEXT," + // 6: snsFriendsString
                "'SNS_NAME_STRING' TEXT," + // 7: snsNameString
                "'BIND_STRING' TEXT," + // 8: bindString
                "'SNSPWD_STRING' TEXT," + // 9: snspwdString
                "'FRIENDS_NAME_STRING' TEXT," + // 10: friendsNameString
                "'SNS_KEY_STRING' TEXT);"); // 11: snsKeyString
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WE_MODEL_ACCOUNT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WeModelAccount entity) {
        // A null field binds nothing below, so clearing first is what makes that parameter NULL
        // rather than a value left over from an earlier entity bound to the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite picks the row id on insert.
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
 
        Integer version = entity.getVersion();
        if (version != null) {
            // The Integer widens to long for bindLong; readEntity narrows it back with getInt.
            stmt.bindLong(4, version);
        }
 
        String snsString = entity.getSnsString();
        if (snsString != null) {
            stmt.bindString(5, snsString);
        }
 
        String avatarsString = entity.getAvatarsString();
        if (avatarsString != null) {
            stmt.bindString(6, avatarsString);
        }
 
        String snsFriendsString = entity.getSnsFriendsString();
        if (snsFriendsString != null) {
            stmt.bindString(7, snsFriendsString);
        }
 
        String snsNameString = entity.getSnsNameString();
        if (snsNameString != null) {
            stmt.bindString(8, snsNameString);
        }
 
        String bindString = entity.getBindString();
        if (bindString != null) {
            stmt.bindString(9, bindString);
        }
 
        String snspwdString = entity.getSnspwdString();
        if (snspwdString != null) {
            stmt.bindString(10, snspwdString);
        }
 
        String friendsNameString = entity.getFriendsNameString();
        if (friendsNameString != null) {
            stmt.bindString(11, friendsNameString);
        }
 
        String snsKeyString = entity.getSnsKeyString();
        if (snsKeyString != null) {
            // Parameter index is ordinal plus one: snsKeyString has ordinal 11 and is bound at 12,
            // the twelfth column in CREATE TABLE.
            stmt.bindString(12, snsKeyString);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the entity can be read
        // from a wider row such as a join. A NULL key column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WeModelAccount readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, because getLong and getInt cannot return null
        // and would hide a NULL column as a number.
        WeModelAccount entity = new WeModelAccount( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idx
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // version
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // snsString
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // avatarsString
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // snsFriendsString
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // snsNameString
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // bindString
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // snspwdString
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // friendsNameString
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // snsKeyString
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WeModelAccount entity, int offset) {
        // Overwrites every field of an existing entity from the row, setting null where a column
        // is NULL, so no earlier value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdx(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVersion(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSnsString(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAvatarsString(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSnsFriendsString(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSnsNameString(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setBindString(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSnspwdString(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFriendsNameString(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSnsKeyString(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WeModelAccount entity, long rowId) {
        // Stores the row id returned by the insert in the entity, so an entity inserted with a
        // null id now carries its key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(WeModelAccount entity) {
        // A null entity, or one whose id is still null, yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Reports to AbstractDao that entities of this type can be updated.
        return true;
    }

}
