/*
 * Maps WeModelSnsUser objects to a seven-column SQLite table for greenDAO's AbstractDao.
 * bindValues copies fields into a statement, readEntity and readKey rebuild them from a cursor
 * row, and updateKeyAfterInsert puts the new row id back on the entity. These methods, the
 * Properties ordinals and the CREATE TABLE list must all keep the same column order.
 */
package air.mobi.xy3d.comics.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table WE_MODEL_SNS_USER.
 */
public class WeModelSnsUserDao extends AbstractDao<WeModelSnsUser, Long> {

    /**
     * createTable and dropTable repeat this name literally in their SQL.
     */
    public static final String TABLENAME = "WE_MODEL_SNS_USER";

    /**
     * Properties of entity WeModelSnsUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the cursor offset used by the read methods, and ordinal plus one is the
         * bind parameter. Id is the only primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Idx = new Property(1, String.class, "idx", false, "IDX");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Platform = new Property(3, String.class, "platform", false, "PLATFORM");
        public final static Property IconUrl = new Property(4, String.class, "iconUrl", false, "ICON_URL");
        /**
         * Sex and Version are Integer and stored in INTEGER columns; the other non-key fields are
         * TEXT.
         */
        public final static Property Sex = new Property(5, Integer.class, "sex", false, "SEX");
        public final static Property Version = new Property(6, Integer.class, "version", false, "VERSION");
    };

    /**
     * Builds the DAO without an owning session.
     */
    public WeModelSnsUserDao(DaoConfig config) {
        super(config);
    }

    /**
     * Also passes the owning DaoSession to AbstractDao.
     */
    public WeModelSnsUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, an existing table makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY is SQLite's rowid alias, so a NULL id on insert gets a fresh
        // value.
        db.execSQL("CREATE TABLE " + constraint + "'WE_MODEL_SNS_USER' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'IDX' TEXT," + // 1: idx
                "'NAME' TEXT," + // 2: name
                "'PLATFORM' TEXT," + // 3: platform
                "'ICON_URL' TEXT," + // 4: iconUrl
                "'SEX' INTEGER," + // 5: sex
                "'VERSION' INTEGER);"); // 6: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WE_MODEL_SNS_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WeModelSnsUser entity) {
        // Clearing makes each skipped null field bind as NULL rather than keep an earlier entity's
        // value.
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
 
        String platform = entity.getPlatform();
        if (platform != null) {
            stmt.bindString(4, platform);
        }
 
        String iconUrl = entity.getIconUrl();
        if (iconUrl != null) {
            stmt.bindString(5, iconUrl);
        }
 
        Integer sex = entity.getSex();
        if (sex != null) {
            // sex widens from int to long for bindLong; readEntity reads it back with getInt.
            stmt.bindLong(6, sex);
        }
 
        Integer version = entity.getVersion();
        if (version != null) {
            // version has ordinal 6 and binds at 7, the seventh column.
            stmt.bindLong(7, version);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL first column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WeModelSnsUser readEntity(Cursor cursor, int offset) {
        // isNull tests stop NULL columns from turning into 0 or another default.
        WeModelSnsUser entity = new WeModelSnsUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idx
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // platform
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // iconUrl
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sex
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // version
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WeModelSnsUser entity, int offset) {
        // Refreshes the given entity, writing null for each NULL column.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdx(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPlatform(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIconUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSex(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setVersion(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WeModelSnsUser entity, long rowId) {
        // Copies the insert's row id into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(WeModelSnsUser entity) {
        // Null entity or null id gives a null key.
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
