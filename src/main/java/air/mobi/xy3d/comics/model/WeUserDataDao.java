/*
 * Maps WeUserData objects to a thirteen-column SQLite table for greenDAO's AbstractDao. Schema
 * setup and removal go through createTable and dropTable, and bindValues moves entity fields into
 * a statement. readEntity and readKey rebuild an entity or its key from a cursor, and
 * updateKeyAfterInsert gives a new entity its row id. The Properties ordinals, the CREATE TABLE
 * column list, the bind indices and the cursor offsets all follow one order, so a new field must
 * go into every one at the same position.
 */
package air.mobi.xy3d.comics.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table WE_USER_DATA.
 */
public class WeUserDataDao extends AbstractDao<WeUserData, Long> {

    /**
     * The SQL in createTable and dropTable spells this name out literally, so a rename has to
     * change all three.
     */
    public static final String TABLENAME = "WE_USER_DATA";

    /**
     * Properties of entity WeUserData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds ordinal, type, field name, primary-key flag and column name. The
         * ordinal is the cursor offset for reads, and ordinal plus one is the parameter index for
         * binds. Id is the single primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Idx = new Property(1, String.class, "idx", false, "IDX");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Version = new Property(3, Integer.class, "version", false, "VERSION");
        public final static Property CurrentAccountID = new Property(4, String.class, "currentAccountID", false, "CURRENT_ACCOUNT_ID");
        public final static Property LeaderAccountID = new Property(5, String.class, "leaderAccountID", false, "LEADER_ACCOUNT_ID");
        public final static Property SupportAccountID = new Property(6, String.class, "supportAccountID", false, "SUPPORT_ACCOUNT_ID");
        public final static Property Token = new Property(7, String.class, "token", false, "TOKEN");
        /**
         * IconId and Version are the only Integer properties; the other non-key fields are Strings
         * stored as TEXT.
         */
        public final static Property IconId = new Property(8, Integer.class, "iconId", false, "ICON_ID");
        public final static Property LoginSNSString = new Property(9, String.class, "loginSNSString", false, "LOGIN_SNS_STRING");
        public final static Property WeiboAuthDicString = new Property(10, String.class, "weiboAuthDicString", false, "WEIBO_AUTH_DIC_STRING");
        public final static Property QqAuthDicString = new Property(11, String.class, "qqAuthDicString", false, "QQ_AUTH_DIC_STRING");
        public final static Property WeixinAuthDicString = new Property(12, String.class, "weixinAuthDicString", false, "WEIXIN_AUTH_DIC_STRING");
    };

    /**
     * Builds the DAO from its DaoConfig without an owning session.
     */
    public WeUserDataDao(DaoConfig config) {
        super(config);
    }

    /**
     * Also hands the owning DaoSession to AbstractDao.
     */
    public WeUserDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table leaves this call doing nothing; with false,
        // execSQL throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY aliases SQLite's rowid, so a row inserted with a NULL id
        // receives a fresh one. Every other column accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "'WE_USER_DATA' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'IDX' TEXT," + // 1: idx
                "'NAME' TEXT," + // 2: name
                "'VERSION' INTEGER," + // 3: version
                "'CURRENT_ACCOUNT_ID' TEXT," + // 4: currentAccountID
                "'LEADER_ACCOUNT_ID' TEXT," + // 5: leaderAccountID
                "'SUPPORT_ACCOUNT_ID' TEXT," + // 6: supportAccountID
                "'TOKEN' TEXT," + // 7: token
                "'ICON_ID' INTEGER," + // 8: iconId
                "'LOGIN_SNS_STRING' TEXT," + // 9: loginSNSString
                "'WEIBO_AUTH_DIC_STRING' TEXT," + // 10: weiboAuthDicString
                "'QQ_AUTH_DIC_STRING' TEXT," + // 11: qqAuthDicString
                "'WEIXIN_AUTH_DIC_STRING' TEXT);"); // 12: weixinAuthDicString
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WE_USER_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WeUserData entity) {
        // Each null field below binds nothing, so this reset is what leaves its parameter NULL
        // rather than holding the last entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL and lets SQLite assign the row id.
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
            // version widens to long for bindLong and is read back with getInt.
            stmt.bindLong(4, version);
        }
 
        String currentAccountID = entity.getCurrentAccountID();
        if (currentAccountID != null) {
            stmt.bindString(5, currentAccountID);
        }
 
        String leaderAccountID = entity.getLeaderAccountID();
        if (leaderAccountID != null) {
            stmt.bindString(6, leaderAccountID);
        }
 
        String supportAccountID = entity.getSupportAccountID();
        if (supportAccountID != null) {
            stmt.bindString(7, supportAccountID);
        }
 
        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(8, token);
        }
 
        Integer iconId = entity.getIconId();
        if (iconId != null) {
            // iconId, at ordinal 8, binds at parameter 9 and is widened to long.
            stmt.bindLong(9, iconId);
        }
 
        String loginSNSString = entity.getLoginSNSString();
        if (loginSNSString != null) {
            stmt.bindString(10, loginSNSString);
        }
 
        String weiboAuthDicString = entity.getWeiboAuthDicString();
        if (weiboAuthDicString != null) {
            stmt.bindString(11, weiboAuthDicString);
        }
 
        String qqAuthDicString = entity.getQqAuthDicString();
        if (qqAuthDicString != null) {
            stmt.bindString(12, qqAuthDicString);
        }
 
        String weixinAuthDicString = entity.getWeixinAuthDicString();
        if (weixinAuthDicString != null) {
            // weixinAuthDicString has ordinal 12 and binds at 13, the last of the thirteen
            // columns.
            stmt.bindString(13, weixinAuthDicString);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so it can be read from a
        // wider row such as a join. A NULL key column gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WeUserData readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, since getLong and getInt cannot return null and
        // would turn a NULL into a number.
        WeUserData entity = new WeUserData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idx
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // version
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // currentAccountID
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // leaderAccountID
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // supportAccountID
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // token
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // iconId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // loginSNSString
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // weiboAuthDicString
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // qqAuthDicString
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // weixinAuthDicString
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WeUserData entity, int offset) {
        // Overwrites every field of an existing entity from the row, setting null for NULL
        // columns, so no earlier value is kept.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdx(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVersion(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCurrentAccountID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLeaderAccountID(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSupportAccountID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setToken(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIconId(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setLoginSNSString(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setWeiboAuthDicString(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setQqAuthDicString(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setWeixinAuthDicString(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WeUserData entity, long rowId) {
        // Stores the row id returned by the insert in the entity, so an entity inserted with a
        // null id now holds its key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(WeUserData entity) {
        // A null entity, or one with a null id, yields a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells AbstractDao that entities of this type can be updated.
        return true;
    }

}
