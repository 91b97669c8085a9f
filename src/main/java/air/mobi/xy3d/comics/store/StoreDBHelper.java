/*
 * Keeps the store's downloaded content in a local SQLite database with two tables: an items table
 * with one row per owned pack, keyed by "accountId/itemId", and a detail table holding each
 * unpacked file as a blob, keyed by "itemId/filename". Inserts use insert-or-replace, so writing
 * the same key twice leaves one row with the latest values. Readers decode blobs straight into
 * Bitmap objects, and the list queries pick rows with a "prefix/%" LIKE pattern on the key. Item
 * keys carry the current player's account id, read from WePlayerMgr on each call, so item rows are
 * per account while detail rows are not separated by account.
 */
package air.mobi.xy3d.comics.store;

import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class StoreDBHelper extends SQLiteOpenHelper {

	// database有改動，版本一定要加一
	public static final String DATABASE_NAME = "store.db";
	/**
	 * Passed to the super constructor; when it is higher than the version stored on the device,
	 * onUpgrade runs and drops both tables.
	 */
	public static final int DATABASE_VERSION = 1;

	// items table
	public static final String ITEMS_TABLE_NAME = "items";
	public static final String ITEMS_COLUMN_ID = "id";
	public static final String ITEMS_COLUMN_ICON = "icon";
	public static final String ITEMS_COLUMN_TITLE = "title";
	public static final String ITEMS_COLUMN_VERSION = "version";
	public static final String ITEMS_COLUMN_FILECOUNT = "filecount";
	public static final String ITEMS_COLUMN_NIENIEID = "nienieID";

	// item detail table
	public static final String ITEM_DETAIL_TABLE_NAME = "itemDetails";
	public static final String ITEM_DETAIL_COLUMN_ID = "id";
	public static final String ITEM_DETAIL_COLUMN_TITLE = "filename";
	public static final String ITEM_DETAIL_COLUMN_RESOURCE = "resource";

	public StoreDBHelper(Context context) {
		// Nothing is opened here: the framework creates or upgrades the file on the first
		// getWritableDatabase or getReadableDatabase call, which every method below makes.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id column holds the composite "accountId/itemId" string, e.g. "42/7", so the same
		// item can have one row per account.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + ITEMS_TABLE_NAME
				+ " (id VARCHAR PRIMARY KEY , icon TEXT, title TEXT, filecount INTEGER,version INTEGER)");
		// Detail ids look like "7/icon" or "7/1.png", and resource holds the raw file bytes.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + ITEM_DETAIL_TABLE_NAME + " (id VARCHAR PRIMARY KEY , resource BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading discards every stored pack and file instead of migrating them, so callers then
		// see empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + ITEMS_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ITEM_DETAIL_TABLE_NAME);
		onCreate(db);
	}

	// items table create
	public void insertItemInItemsTable(int item_id, String itemIcon, String itemTitle, int version, int fileCount) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		// The key is built the same way in the update, delete and single-item search methods, so a
		// row written under one account is not found under another.
		String idString = WePlayerMgr.getUserPlayer().getAccountId() + "/" + item_id;
		contentValues.put(ITEMS_COLUMN_ID, idString);
		contentValues.put(ITEMS_COLUMN_ICON, itemIcon);
		contentValues.put(ITEMS_COLUMN_TITLE, itemTitle);
		contentValues.put(ITEMS_COLUMN_VERSION, version);
		contentValues.put(ITEMS_COLUMN_FILECOUNT, fileCount);
		// A duplicate key (an update of an item already owned) replaces the existing row.
		db.insertWithOnConflict(ITEMS_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// items detail table create
	public void insertItemInItemDetailTable(String id, byte[] resource) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// id must already be the full "itemId/filename" key; this method adds no prefix.
		contentValues.put(ITEM_DETAIL_COLUMN_ID, id);
		contentValues.put(ITEM_DETAIL_COLUMN_RESOURCE, resource);
		// A file kept from a deleted copy of the pack is replaced, as in the items table.
		db.insertWithOnConflict(ITEM_DETAIL_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// items table delete
	public Integer deleteItemInItemsTable(Integer item_id) {
		// Removes only the current account's row for the item, and the item's files stay in the
		// detail table. Returns the number of rows deleted, 0 or 1 because id is the primary key.
		String deleteId = WePlayerMgr.getUserPlayer().getAccountId() + "/" + item_id;
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(ITEMS_TABLE_NAME, ITEMS_COLUMN_ID + " = ? ", new String[] { deleteId });
	}

	// items detail table delete
	public Integer deleteItemInItemDetailTable(Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The pattern "7/%" removes every file of item 7, icon included, but none of item 70,
		// since the slash must directly follow the digits; the number of removed rows is returned.
		return db.delete(ITEM_DETAIL_TABLE_NAME, ITEM_DETAIL_COLUMN_ID + " like ? ",
				new String[] { Integer.toString(id) + "/%" });
	}

	// items table update
	public void updateItemInItemsTable(int item_id, String itemIcon, String itemTitle, int version) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		String idString = WePlayerMgr.getUserPlayer().getAccountId() + "/" + item_id;
		contentValues.put(ITEMS_COLUMN_ID, idString);
		contentValues.put(ITEMS_COLUMN_ICON, itemIcon);
		contentValues.put(ITEMS_COLUMN_TITLE, itemTitle);
		contentValues.put(ITEMS_COLUMN_VERSION, version);
		// filecount keeps its stored value, and if no row has this key, update changes nothing and
		// creates no row, unlike the insert method.
		db.update(ITEMS_TABLE_NAME, contentValues, ITEMS_COLUMN_ID + " = ? ", new String[] { idString });
	}

	// items detail table update
	public void updateItemInItemDetailTable(String id, byte[] resource) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// Same insert-or-replace as insertItemInItemDetailTable, so an existing file's bytes are
		// overwritten.
		contentValues.put(ITEM_DETAIL_COLUMN_ID, id);
		contentValues.put(ITEM_DETAIL_COLUMN_RESOURCE, resource);
		// A file the former version did not have is added.
		db.insertWithOnConflict(ITEM_DETAIL_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// get item resource by item id from store.db.itemsdetail
	public ArrayList<Bitmap> searchtAllResourceOfAItemInItemDetailTable(int itemId) {
		// Returns null rather than an empty list when the item has no stored files, so callers
		// must check for null.
		ArrayList<Bitmap> array_list = new ArrayList<Bitmap>();
		SQLiteDatabase db = this.getReadableDatabase();
		// itemId is an int, so only digits and a possible minus sign enter the literal pattern; it
		// matches every file of the item, the "icon" row as well as the numbered images, in an
		// order the query does not fix.
		Cursor res = db.rawQuery("select * from " + ITEM_DETAIL_TABLE_NAME + " where " + ITEM_DETAIL_COLUMN_ID + " like '"
				+ itemId + "/%'", null);
		if (res.moveToFirst()) {
			while (res.isAfterLast() == false) {
				ByteArrayInputStream buf = new ByteArrayInputStream(res.getBlob(res.getColumnIndex(ITEM_DETAIL_COLUMN_RESOURCE)));
				// decodeStream yields null for bytes it cannot decode, and that null is still
				// added, so the list may hold null entries.
				Bitmap mbp = BitmapFactory.decodeStream(buf);
				array_list.add(mbp);
				res.moveToNext();
			}
		} else {
			res.close();
			return null;
		}
		res.close();
		return array_list;
	}

	// get item resource by detail id from store.db.itemsdetail
	public Bitmap searchItemInItemDetailTable(String searchID) {
		// Stays null both when no row has this key and when the blob cannot be decoded.
		Bitmap bm = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + ITEM_DETAIL_TABLE_NAME + " where " + ITEM_DETAIL_COLUMN_ID + "=?",
				new String[] { String.valueOf(searchID) });
		if (res.moveToFirst()) {
			ByteArrayInputStream buf = new ByteArrayInputStream(res.getBlob(res.getColumnIndex(ITEM_DETAIL_COLUMN_RESOURCE)));
			bm = BitmapFactory.decodeStream(buf);
			LogHelper.d("sqlite debug", "has return bm");
		}
		res.close();
		return bm;
	}

	// get item info by item id from store.db.items
	public StoreInventoryData searchItemInItemsTable(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		StoreInventoryData data = null;

		String idString = WePlayerMgr.getUserPlayer().getAccountId() + "/" + id;

		Cursor res = db.rawQuery("select * from " + ITEMS_TABLE_NAME + " where " + ITEMS_COLUMN_ID + " = ?",
				new String[] { idString });
		// Null is returned when the current account has no row for this item.
		if (res.moveToFirst()) {
			data = new StoreInventoryData();

			String tempId = res.getString(res.getColumnIndex(ITEMS_COLUMN_ID));
			// The key's second part is the item id: "42/7" split on "/" gives ["42", "7"], so
			// itemId is 7.
			int itemId = Integer.valueOf(tempId.split("[/]")[1]);
			data.setItem_id(itemId);
			data.setTitle(res.getString(res.getColumnIndex(ITEMS_COLUMN_TITLE)));
			data.setIcon(res.getString(res.getColumnIndex(ITEMS_COLUMN_ICON)));
			data.setVersion(res.getInt(res.getColumnIndex(ITEMS_COLUMN_VERSION)));
			data.setCount(res.getInt(res.getColumnIndex(ITEMS_COLUMN_FILECOUNT)));
		}
		res.close();
		return data;
	}

	// get all items info of the current user from store.db.items
	public ArrayList<StoreInventoryData> searchAllItemsInItemsTable() {
		ArrayList<StoreInventoryData> array_list = new ArrayList<StoreInventoryData>();
		SQLiteDatabase db = this.getReadableDatabase();
		String sqlString = "select * from " + ITEMS_TABLE_NAME + " where " + ITEMS_COLUMN_ID + " like ?";
		// Only keys that start with the current account id and a slash match; as in the other list
		// query, null is returned instead of an empty list when nothing matches.
		Cursor res = db.rawQuery(sqlString, new String[] { WePlayerMgr.getUserPlayer().getAccountId() + "/%" });
		if (res.moveToFirst()) {
			while (res.isAfterLast() == false) {
				StoreInventoryData data = new StoreInventoryData();

				String tempId = res.getString(res.getColumnIndex(ITEMS_COLUMN_ID));
				// Same split as in searchItemInItemsTable, taking the part after the slash.
				int itemId = Integer.valueOf(tempId.split("[/]")[1]);
				data.setItem_id(itemId);
				data.setTitle(res.getString(res.getColumnIndex(ITEMS_COLUMN_TITLE)));
				data.setIcon(res.getString(res.getColumnIndex(ITEMS_COLUMN_ICON)));
				data.setVersion(res.getInt(res.getColumnIndex(ITEMS_COLUMN_VERSION)));
				data.setCount(res.getInt(res.getColumnIndex(ITEMS_COLUMN_FILECOUNT)));
				array_list.add(data);
				res.moveToNext();
			}
		} else {
			res.close();
			return null;
		}
		res.close();
		return array_list;
	}

	// check whether a row with this id exists in the detail table
	public Boolean hasIconInDetailTable(String searchID) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + ITEM_DETAIL_TABLE_NAME + " where " + ITEM_DETAIL_COLUMN_ID + "=?",
				new String[] { String.valueOf(searchID) });
		// moveToFirst is true only when a row with exactly this key exists; StoreDBMgr uses this
		// for both the icon key and the first image key.
		boolean found = res.moveToFirst();
		res.close();
		return found;
	}

	public int numberOfItemsInItemDetailTable() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts every row across all items, and queryNumEntries' long result is narrowed to int.
		int numRows = (int) DatabaseUtils.queryNumEntries(db, ITEM_DETAIL_TABLE_NAME);
		return numRows;
	}

	public int numberOfItemsInItemsTable() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts the rows of all accounts, not only the current one.
		int numRows = (int) DatabaseUtils.queryNumEntries(db, ITEMS_TABLE_NAME);
		return numRows;
	}
}
