/*
 * Maps WeModelComic objects to a five-column SQLite table for greenDAO's AbstractDao. bindValues
 * writes an entity's fields into a statement, readEntity and readKey rebuild them from a cursor,
 * and updateKeyAfterInsert stores the new row id. All of these share one column order, set by the
 * Properties ordinals and the CREATE TABLE list.
 */
package air.mobi.xy3d.comics.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table WE_MODEL_COMIC.
 */
public class WeModelComicDao extends AbstractDao<WeModelComic, Long> {

    /**
     * The schema SQL below repeats this name literally.
     */
    public static final String TABLENAME = "WE_MODEL_COMIC";

    /**
     * Properties of entity WeModelComic.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals are cursor offsets for reads and one less than the bind parameter index. Id is
         * the only primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Idx = new Property(1, String.class, "idx", false, "IDX");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Version = new Property(3, Integer.class, "version", false, "VERSION");
        /**
         * Size, like Version, is an Integer stored as INTEGER.
         */
        public final static Property Size = new Property(4, Integer.class, "size", false, "SIZE");
    };

    public WeModelComicDao(DaoConfig config) {
        super(config);
    }

    public WeModelComicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // false makes execSQL throw when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' aliases SQLite's rowid, so inserting with a NULL id assigns one.
        db.execSQL("CREATE TABLE " + constraint + "'WE_MODEL_COMIC' (" + //
                "'_id' INTEGER PRIMARY KEY," + // 0: id
                "'IDX' TEXT," + // 1: idx
                "'NAME' TEXT," + // 2: name
                "'VERSION' INTEGER," + // 3: version
                "'SIZE' INTEGER);"); // 4: size
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WE_MODEL_COMIC'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WeModelComic entity) {
        // Resets parameters so each null field below ends up bound as NULL.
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
 
        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(4, version);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            // size has ordinal 4 and binds at parameter 5, the widened int going through bindLong.
            stmt.bindLong(5, size);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset places this entity's columns inside a possibly wider cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WeModelComic readEntity(Cursor cursor, int offset) {
        // isNull checks keep NULL columns as null in the boxed fields.
        WeModelComic entity = new WeModelComic( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idx
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // version
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // size
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WeModelComic entity, int offset) {
        // Overwrites every field of the given entity from the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdx(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVersion(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setSize(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WeModelComic entity, long rowId) {
        // Gives the inserted entity the row id SQLite returned.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(WeModelComic entity) {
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
