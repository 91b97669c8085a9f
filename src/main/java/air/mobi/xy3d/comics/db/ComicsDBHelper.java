/*
 * Caches versioned binary resources with their MD5 in one SQLite table keyed by resource id.
 * Entries flagged as not main go into that same table under the id plus a "_temp" suffix. insert,
 * insertByMore, update, query, getMD5, getVer and getResource each add that suffix themselves,
 * while delete, getAllVerMd5 and the table drop methods work on raw ids or whole tables. Inserts
 * never overwrite: an id already present is skipped, so update is the way to change a stored row
 * in place. Most read methods close the database when done, and the next get...Database call on
 * the helper opens it again.
 */
package air.mobi.xy3d.comics.db;

import air.mobi.xy3d.comics.log.LogHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ComicsDBHelper extends SQLiteOpenHelper {

	private final String TAG = ComicsDBHelper.class.getSimpleName();
	private static final String DB_NAME = "nienie.db";
	/**
	 * Raising DB_VERSION makes onUpgrade drop and recreate the main table, discarding every cached
	 * entry, temp-suffixed ones included.
	 */
	private static final int DB_VERSION = 1;
	public static final String DB_TABLE_MAIN_NAME = "nienie_main_table";
	/**
	 * Only createTmepTable, deleteTempTable and the first log line of insert use this name; temp
	 * entries themselves are stored in the main table.
	 */
	public static final String DB_TABLE_TEMP_NAME = "nienie_temp_table";
    public static final String DB_MAIN_RESOURCE_ID = "resource_id";
	public static final String DB_MAIN_RESOURCE_VERSION = "resource_ver";
	public static final String DB_MAIN_RESOURCE_MD5 = "resource_md5";
	public static final String DB_MAIN_RESOURCE = "resource";

	
	public static final String DB_MAIN_RESOURCE_ID_INDEX = DB_MAIN_RESOURCE_ID + "_index";
	
	/**
	 * Key column name, "resource_id_temp", of the separate table built by createTmepTable.
	 */
	public static final String DB_MAIN_RESOURCE_ID_TEMP = DB_MAIN_RESOURCE_ID + "_temp";
		
	public ComicsDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/*create table*/
		final String DB_TABLE_MAIN_CREATE = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_MAIN_NAME + " ("
				+ DB_MAIN_RESOURCE_ID  + " TEXT PRIMARY KEY , "
				+ DB_MAIN_RESOURCE + " BLOB, "
				+ DB_MAIN_RESOURCE_MD5 + " TEXT, "
				+ DB_MAIN_RESOURCE_VERSION + " INTEGER)";
		
		// resource_id is the primary key, so each stored id, suffixed or not, has at most one row;
		// the lookups below rely on this when they read only the first cursor row.
		db.execSQL(DB_TABLE_MAIN_CREATE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the main table is dropped; a temp table made by createTmepTable survives the
		// upgrade.
		String sql = "DROP TABLE IF EXISTS " + DB_TABLE_MAIN_NAME;
		LogHelper.e(TAG, "onUpgrade drop table");
		db.execSQL(sql);
		onCreate(db);
	}
	
	/**
	 * Adds a row unless the possibly suffixed id already exists, in which case the stored data,
	 * version and md5 are left untouched. SQL errors are logged and swallowed, so the caller gets
	 * no signal of failure.
	 */
	public void insert(String resourceId,byte[] data, int version, String md5, boolean isMainTable) {
		String tableName;
		// tableName only feeds the first log line; the statement below always targets the main
		// table.
		if (isMainTable) {
			tableName = DB_TABLE_MAIN_NAME;
		} else {
			tableName = DB_TABLE_TEMP_NAME;
		}
		LogHelper.d(TAG, "insert: " + resourceId + " table: " + tableName + " md5: " + md5);
		
		// temp entries are kept in the main table under a suffixed id
		if (!isMainTable) {
			resourceId += "_temp";
		}
		
		String resourceColumn = DB_MAIN_RESOURCE_ID;
		String tableName_Main = DB_TABLE_MAIN_NAME;
		
		// Column order here is id, resource, version, md5, matching args; insertByMore uses a
		// different order, so keep each statement paired with its own bindings.
		String sqlstr = "insert into " + tableName_Main + " (" + DB_MAIN_RESOURCE_ID +",resource,resource_ver,resource_md5) values (?,?,?,?);";
		Object[] args = new Object[] { resourceId, data, version, md5 };
		
		SQLiteDatabase db = getWritableDatabase();
		try {
			Cursor cs = db.query(false, tableName_Main, new String[] { DB_MAIN_RESOURCE,
					DB_MAIN_RESOURCE_VERSION, DB_MAIN_RESOURCE_MD5 }, resourceColumn + " =? ",
					new String[] { resourceId }, null, null, null, null);
			if (cs.moveToFirst()) {
				LogHelper.d(TAG, "insert: cursor.moveToFirst()" + resourceId + " table: " + tableName_Main + " md5: " + md5);
				cs.close();
				return;
			}else {
				LogHelper.d(TAG, "insert: else" + resourceId + " table: " + tableName_Main + " md5: " + md5);
				cs.close();
				db.execSQL(sqlstr, args);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			LogHelper.e(TAG, "insert " + resourceId + " table: " + tableName_Main + " error! ");
		}
		LogHelper.d(TAG, "insert: " + resourceId + " table: " + tableName_Main + " md5: " + md5);
	}
	
	/**
	 * Batch form of insert: it first filters out ids already stored, then writes the rest in one
	 * transaction through one reused compiled statement. Ids repeated within beanList all pass the
	 * filter, because every lookup runs before any insert.
	 */
	public void insertByMore(List<DBItem> beanList) {
		LogHelper.d(TAG, "insertByMore timeStart =" + System.currentTimeMillis());	
		List<DBItem> beanPushList = new ArrayList<DBItem>();
		long result = -1;
		SQLiteDatabase db = getWritableDatabase();		
		String tableName_Main = DB_TABLE_MAIN_NAME;
		
		String resourceColumn = DB_MAIN_RESOURCE_ID;
		for (DBItem bean : beanList) {
			// This rewrites the caller's DBItem, so after the call a temp bean's resourceId
			// carries the suffix; passing the same bean again turns "a" into "a_temp" and then
			// "a_temp_temp".
			if (!bean.isMainTable) {
				bean.resourceId += "_temp";
			}
			LogHelper.d(TAG, "insertByMore: bean.resourceId =" + bean.resourceId);
			
			Cursor cs = db.query(false, tableName_Main, new String[] { DB_MAIN_RESOURCE,
					DB_MAIN_RESOURCE_VERSION, DB_MAIN_RESOURCE_MD5 }, resourceColumn + " =? ",
					new String[] { bean.resourceId }, null, null, null, null);
			if (cs.moveToFirst()) {
				//already stored
				cs.close();
				continue;
			}else {
				//not stored yet
				cs.close();
				beanPushList.add(bean);
			}
		}
		
		// Nothing new to write, so return before compiling a statement or opening a transaction.
		if (beanPushList.size()<=0) {
			LogHelper.d(TAG, "insertByMore timeEnd =" + System.currentTimeMillis());	
			return;
		}
		
		String sqlstr = "insert into " + tableName_Main + " (" + DB_MAIN_RESOURCE_ID +",resource,resource_md5,resource_ver) values (?,?,?,?);";
		SQLiteStatement stat = db.compileStatement(sqlstr);
		
		db.beginTransaction();
		try {
		for (DBItem bean : beanPushList) {
			LogHelper.d(TAG, "insertByMore: " + bean.resourceId + " table: " + tableName_Main + " md5: " + bean.md5);
			// clearBindings resets every parameter to NULL, so a null id, data or md5 is stored as
			// NULL instead of keeping the previous bean's value.
			stat.clearBindings();
			if (null != bean.resourceId) 	stat.bindString(1, bean.resourceId);
			if (null != bean.data) 			stat.bindBlob(2, bean.data);
			if (null != bean.md5) 			stat.bindString(3, bean.md5);
			stat.bindLong(4, bean.version);
			result = stat.executeInsert();
			// Returning here skips setTransactionSuccessful, so the endTransaction in the finally
			// block rolls back every row inserted earlier in this batch.
			if (result < 0) {
				LogHelper.e(TAG, "insertDataByMore result < 0 error return");
				return;
			}
		}
		
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			stat.close();
		}
		LogHelper.d(TAG, "insertByMore timeEnd =" + System.currentTimeMillis());	
	}
	
	/**
	 * Overwrites only the fields supplied: data with at least one byte, version above 0, and
	 * non-empty md5. For example, update("a", null, 3, "", true) changes just the version of row
	 * "a". An id with no row matches nothing and inserts nothing.
	 */
	public void update(String resourceId, byte[] data, int version, String md5, boolean isMainTable) {
		if (!isMainTable) {
			resourceId += "_temp";
		}
		LogHelper.d(TAG, "update resourceId: " + resourceId + "***" + (data == null) + "***" + (data == null ? 0 : data.length));
		
		String resourceColumn = DB_MAIN_RESOURCE_ID;
		String tableName = DB_TABLE_MAIN_NAME;
	
		ContentValues contentValues = new ContentValues();
		if (data != null && data.length > 0) {
			contentValues.put(DB_MAIN_RESOURCE, data);
		}
		if (version > 0) {
			contentValues.put(DB_MAIN_RESOURCE_VERSION, version);
		}
		if (!TextUtils.isEmpty(md5)) {
			contentValues.put(DB_MAIN_RESOURCE_MD5, md5);
		}

		// If no field qualified, contentValues is empty and SQLiteDatabase.update throws
		// IllegalArgumentException, which this catch swallows along with any other failure.
		try {
		
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				db.update(tableName, contentValues, resourceColumn + " =? ",new String[] { resourceId });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the row as a DBItem whose resourceId is the suffixed key for temp lookups, or null
	 * when the id is absent or the lookup throws.
	 */
	public DBItem query(String resourceId, boolean isMainTable) {
		if (!isMainTable) {
			resourceId += "_temp";
		}
		DBItem dbItem = null;
		String resourceColumn = DB_MAIN_RESOURCE_ID;
		String tableName = DB_TABLE_MAIN_NAME;
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(false, tableName, new String[] { DB_MAIN_RESOURCE,
					DB_MAIN_RESOURCE_VERSION, DB_MAIN_RESOURCE_MD5 }, resourceColumn + " =? ",
					new String[] { resourceId }, null, null, null, null);

			if (cursor.moveToNext()) {
				int resourceColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE);
				int VersionColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE_VERSION);
				int MD5ColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE_MD5);
				dbItem = new DBItem(resourceId, cursor.getBlob(resourceColumnIndex), cursor.getInt(VersionColumnIndex),
						cursor.getString(MD5ColumnIndex));
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogHelper.d(TAG, "query resourceId: " + resourceId + " is exist: " + (dbItem != null));
		
		return dbItem;
	}
	
	
	/**
	 * Returns the stored md5, or null when no row has this id; unlike query, exceptions are not
	 * caught here.
	 */
	public String getMD5(String resourceId, boolean isMainTable) {
		if (!isMainTable) {
			resourceId += "_temp";
		}	
		
		String md5 = null;
		String resourceColumn = DB_MAIN_RESOURCE_ID;
		String tableName = DB_TABLE_MAIN_NAME;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(false, tableName, new String[] {DB_MAIN_RESOURCE_MD5 }, resourceColumn + " =? ",
				new String[] { resourceId }, null, null, null, null);

		if (cursor.moveToNext()) {
			int MD5ColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE_MD5);
			md5 = cursor.getString(MD5ColumnIndex);
		}
		cursor.close();
		db.close();
		
		LogHelper.d(TAG, "getMD5: " + resourceId + " table: " + tableName + " md5: " + md5);
		return md5;
	}
	
	/**
	 * Returns the stored version, or -1 when no row has this id; exceptions propagate to the
	 * caller.
	 */
	public int getVer(String resourceId, boolean isMainTable) {
		if (!isMainTable) {
			resourceId += "_temp";
		}	
		
		int ver = -1;
		String resourceColumn = DB_MAIN_RESOURCE_ID;
		String tableName = DB_TABLE_MAIN_NAME;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(false, tableName, new String[] {DB_MAIN_RESOURCE_VERSION }, resourceColumn + " =? ",
				new String[] { resourceId }, null, null, null, null);

		if (cursor.moveToNext()) {
			int VersionColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE_VERSION);
			ver = cursor.getInt(VersionColumnIndex);
		}
		cursor.close();
		db.close();
		
		return ver;
	}
	
	/**
	 * Reads every row, temp-suffixed ones included, into two maps keyed by stored id. Element 0
	 * maps id to version as Integer and element 1 maps id to md5 as String, both in cursor order.
	 * Callers must cast each element back to its map type. An empty table yields two empty maps.
	 */
	public ArrayList<Object> getAllVerMd5() {
		String tableName = DB_TABLE_MAIN_NAME;
		
		LinkedHashMap<String, Integer> verList = new LinkedHashMap<String, Integer>();
		LinkedHashMap<String, String> md5List = new LinkedHashMap<String, String>();
		ArrayList<Object> result = null;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(false, tableName, new String[] {DB_MAIN_RESOURCE_ID, DB_MAIN_RESOURCE_VERSION, DB_MAIN_RESOURCE_MD5 }, null,
				null, null, null, null, null);
		
		int keyColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE_ID);
		int versionColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE_VERSION);
		int md5ColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE_MD5);
		
		while (cursor.moveToNext()) {
			String key = cursor.getString(keyColumnIndex);
			int ver = cursor.getInt(versionColumnIndex);
			verList.put(key, ver);
			
			String md5 = cursor.getString(md5ColumnIndex);
			md5List.put(key, md5);
		}

		cursor.close();
		db.close();
		result = new ArrayList<Object>();
		result.add(0, verList);
		result.add(1, md5List);
		return result;
	}
	
	/**
	 * Returns only the blob, or null when the id is absent or the lookup throws.
	 */
	public byte[] getResource(String resourceId, boolean isMainTable) {
		if (!isMainTable) {
			resourceId += "_temp";
		}	
		
		byte[] resource = null;
		String resourceColumn = DB_MAIN_RESOURCE_ID;
		String tableName = DB_TABLE_MAIN_NAME;
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(false, tableName, new String[] {DB_MAIN_RESOURCE }, resourceColumn + " =? ",
					new String[] { resourceId }, null, null, null, null);

			if (cursor.moveToNext()) {
				int resourceColumnIndex = cursor.getColumnIndex(DB_MAIN_RESOURCE);
				resource = cursor.getBlob(resourceColumnIndex);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LogHelper.d(TAG, "getResource: " + resourceId + " is exist: " + (resource != null));
		return resource;
	
	}

	/**
	 * Creates a table shaped like the main one but keyed by resource_id_temp; a failure to create
	 * it is printed and ignored, and the database is closed either way.
	 */
	public void createTmepTable() {
		LogHelper.i(TAG, " createTmepTable ");
		SQLiteDatabase db = getWritableDatabase();
		String DB_TABLE_TEMP_CREATE = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_TEMP_NAME + " ("
				+ DB_MAIN_RESOURCE_ID_TEMP  + " TEXT PRIMARY KEY , "
				+ DB_MAIN_RESOURCE + " BLOB, "
				+ DB_MAIN_RESOURCE_MD5 + " TEXT, "
				+ DB_MAIN_RESOURCE_VERSION + " INTEGER)";
		
		try {
			db.execSQL(DB_TABLE_TEMP_CREATE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		db.close();
	}

	/**
	 * Drops the separate temp table; rows stored under "_temp" ids in the main table are not
	 * affected.
	 */
	public void deleteTempTable() {
		SQLiteDatabase db = getWritableDatabase();
		String sql = " DROP TABLE IF EXISTS " + DB_TABLE_TEMP_NAME;
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * Empties the cache by dropping and recreating the main table, which removes temp-suffixed
	 * rows too.
	 */
	public void deleteMainTable() {
		SQLiteDatabase db = getWritableDatabase();
		String sql = " DROP TABLE IF EXISTS " + DB_TABLE_MAIN_NAME;
		db.execSQL(sql);
		
		// This schema must stay in step with onCreate, or a table rebuilt here would differ from a
		// freshly created one.
		sql = "CREATE TABLE IF NOT EXISTS " + DB_TABLE_MAIN_NAME + " ("
				+ DB_MAIN_RESOURCE_ID  + " TEXT PRIMARY KEY , "
				+ DB_MAIN_RESOURCE + " BLOB, "
				+ DB_MAIN_RESOURCE_MD5 + " TEXT, "
				+ DB_MAIN_RESOURCE_VERSION + " INTEGER)";
		
		db.execSQL(sql);
		db.close();
	}
	
	public void clean() {
    }

	/**
	 * Removes the row whose key equals resourceId exactly; no suffix is added, so deleting a temp
	 * entry needs the caller to pass the id ending in "_temp".
	 */
	public void delete(String resourceId){
        LogHelper.d(TAG, "delete resourceId: " + resourceId);
        String tableName = DB_TABLE_MAIN_NAME;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
		db.delete(tableName, DB_MAIN_RESOURCE_ID + " =? ", new String[] { resourceId });
		db.setTransactionSuccessful();
		db.endTransaction();
        db.close();
    }
}
