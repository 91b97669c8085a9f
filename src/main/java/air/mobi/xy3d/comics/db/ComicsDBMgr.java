/*
 * Keeps the app's resources as rows of nienie_main_table and routes all callers through one lazily
 * created singleton. Most reads and writes call ComicsDBHelper while holding DBLock, so those
 * calls never overlap. On first run, copyAll turns the bundled indexnew.json into rows and then
 * fills in their blobs from assets. After a download batch, copyTempTable moves rows whose id ends
 * in "_temp" into place under the plain id, and deleteTempFile discards those rows instead.
 */
package air.mobi.xy3d.comics.db;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.init.ResourceWrapper;
import air.mobi.xy3d.comics.log.LogHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ComicsDBMgr {

    private static ComicsDBMgr instance;
    private final String TAG = ComicsDBMgr.class.getSimpleName();
    /**
     * Monitor held around helper calls by most public methods; writeTempUpdate locks the instance
     * instead, and clean and writeUpdateIndex take no lock at all.
     */
    private Object DBLock = new Object();
    private ComicsDBHelper mDbHelper;
    /**
     * Created together with this singleton; its constructor registers it on the default EventBus,
     * so it receives download events from then on.
     */
    private ComicsDBUpdateMgr mDbUpdateMgr;
    
    private ComicsDBMgr() {
        mDbHelper = new ComicsDBHelper(CommicApplication.getContext());
        mDbUpdateMgr = new ComicsDBUpdateMgr();
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and each build a
     * manager with its own helper.
     */
    public static synchronized ComicsDBMgr getInstance() {
        if (null == instance) {
            instance = new ComicsDBMgr();
        }

        return instance;
    }

    /**
     * Each main-row wrapper passes true as the helper's last argument, while writeTempUpdate
     * passes false to the same helper calls.
     */
    public void insert(String resourceId, byte[] data, int version, String md5) {
        synchronized (DBLock) {
            mDbHelper.insert(resourceId, data, version, md5, true);
        }
    }
    
    public void insertByMore(List<DBItem> beans){
      synchronized (DBLock) {
        mDbHelper.insertByMore(beans);
      }
    }

    public void update(String resourceId, byte[] data, int version, String md5) {
        synchronized (DBLock) {
            mDbHelper.update(resourceId, data, version, md5, true);
        }
    }

    public DBItem query(String id) {
        synchronized (DBLock) {
            return mDbHelper.query(id, true);
        }
    }

    public int getVersion(String id) {
        synchronized (DBLock) {
            return mDbHelper.getVer(id,true);
        }
    }

    /**
     * Element 0 is a map of id to version and element 1 a map of id to md5, which is how
     * calculateSizeToUpdate casts them.
     */
    public ArrayList<Object> getAllVerMd5() {
        synchronized (DBLock) {
            return mDbHelper.getAllVerMd5();
        }
    }
    
    public String getMD5(String id) {
        synchronized (DBLock) {
            return mDbHelper.getMD5(id, true);
        }
    }

    public byte[] getResource(String id) {
        synchronized (DBLock) {
            return mDbHelper.getResource(id, true);
        }
    }

    /**
     * Seeds the database from bundled assets in two passes. First, indexnew.json becomes one row
     * per entry with no data. Then every other asset is read into the resource column of its
     * existing row. Rows that already hold a blob are skipped, so running this again only fills
     * the gaps. It returns false when the index fails to parse or any asset read throws
     * IOException.
     */
    public boolean copyAll() {
        String basepath = "resource/";
        boolean isSucess = true;
        try {
            HashMap<String, String> idMap = ResourceWrapper.getInstance().getAllFile();
            Iterator<String> iter = idMap.keySet().iterator();
            

            while (iter.hasNext()) {
                String fid = iter.next();
                // Only the index is handled in this pass, so every row exists before the second
                // pass updates it; db.update changes nothing for an asset that has no row.
                if (fid.equalsIgnoreCase("indexnew.json")) {
                    boolean isflag = false;
                    String fpath = basepath + idMap.get(fid);
                    InputStream is = CommicApplication.getContext().getAssets().open(fpath);
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    isflag = addFileInfo(buffer);
                    if (!isflag) {
                        isSucess = false;
                        break;
                    }
                }
            }
            
            if(isSucess)
            {
               // The whole fill runs as one transaction under DBLock, so the row updates commit
               // together.
               synchronized (DBLock) {
               SQLiteDatabase db = mDbHelper.getWritableDatabase();
               db.beginTransaction();
               
               iter = idMap.keySet().iterator();
               while (iter.hasNext()) {
                  String fid = iter.next();
                  if (fid.equalsIgnoreCase("indexnew.json")){
                     continue;
                  }
                  Cursor cur = db.query(false, "nienie_main_table", new String[]{"resource"}, 
                                 "resource_id =? ",  new String[] { fid}, null, null, null, null);

                  byte[] resourceBytes = null;
                  if (cur.moveToNext()) {
                      int index = cur.getColumnIndex("resource");
                      resourceBytes = cur.getBlob(index);
                  }
                  
                  
                  // A non-null blob means this asset was copied before. The cursor is closed on
                  // both branches before moving on.
                  if (resourceBytes != null){
                     cur.close();
                     continue;
                  }
                  
                  cur.close();
                  String fpath = basepath + idMap.get(fid);
                  InputStream is = CommicApplication.getContext().getAssets().open(fpath);
                  byte[] buffer = new byte[is.available()];
                  is.read(buffer);
                  is.close();
              
                  ContentValues initalVal = new ContentValues();
                  if(buffer != null && buffer.length > 0){
                      initalVal.put("resource", buffer);
                  }
                  
                  db.update("nienie_main_table", initalVal, "resource_id =? ", new String[]{fid});  
               }
              
                db.setTransactionSuccessful();
                db.endTransaction();
               }
            }
            
            
        } catch (IOException e) {
            isSucess = false;
        }

        return isSucess;
    }

    /**
     * Parses the index, an object that maps each resource id to an object with string fields ver
     * and md5. For example, {"x":{"ver":"2","md5":"m"}} becomes DBItem("x", null, 2, "m", true).
     * All items go to insertByMore in a single call. A JSONException returns false. A ver that is
     * not a number throws NumberFormatException, which neither this method nor copyAll catches.
     */
    private boolean addFileInfo(byte[] buffer) {
        LogHelper.d(TAG, "addFileInfo");
        // Decoded with the platform default charset.
        String json = new String(buffer);
        List<DBItem> beans = new ArrayList<DBItem>();
        try {
            JSONObject firstJson = new JSONObject(json);
            Iterator<String> keys = firstJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                LogHelper.d(TAG, "addFileInfo key = " + key);
                JSONObject json2 = firstJson.getJSONObject(key);
                String fver = json2.getString("ver");
                int ver = Integer.valueOf(fver);
                String md5 = json2.getString("md5");
                DBItem bean = new DBItem(key, null, ver, md5, true);
                beans.add(bean);
            }
            // An empty index still counts as success and inserts nothing.
            if(beans.size() > 0 ){
                insertByMore(beans);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void clean() {
        mDbHelper.clean();
    }

    public ComicsDBUpdateMgr getDbUpdateMgr() {
        return mDbUpdateMgr;
    }

    /**
     * write update resource data to temp table
     */
    public   synchronized boolean writeTempUpdate( String id, int ver, String md5, byte[] data) {
     
      // Stores a downloaded resource only when the MD5 of its bytes matches, ignoring case, the
      // md5 the helper returns for the id with the false flag. On a match, the data, ver and md5
      // are written with that flag and the method returns true. A mismatch only logs a warning and
      // returns false.
      boolean result = false;
      // A null array takes the else branch, logs a warning and returns false.
      if( data != null && data.length >= 0){
         String dataMd5 = Util.getDataMD5String(data);
         String originalDataMd5 = mDbHelper.getMD5(id, false);
         if (!dataMd5.equalsIgnoreCase(originalDataMd5)) {
            LogHelper.w(TAG, id + " error md5 " + dataMd5 + " *** " + originalDataMd5);
         } else {
            mDbHelper.update(id, data, ver, md5, false);
            result = true;
         }
          
      }else{
         LogHelper.w(TAG, id+" update data is null!");
      }
      
      return result;
   }
    
    /**
     * write update index to temp table
     */
    public boolean writeUpdateIndex(ArrayList<HashMap<String, String>> updateList){
       // Turns each map from calculateSizeToUpdate, keyed idx, ver and md5, into a data-less
       // DBItem flagged false and inserts them all in one helper batch. A ver that is not an
       // integer throws NumberFormatException; there is no path that returns false.
       Iterator< HashMap<String, String>> ite = updateList.iterator();
       List<DBItem> beans = new ArrayList<DBItem>();
       LogHelper.e(TAG, "writeUpdateIndex startTime"+System.currentTimeMillis());
       while(ite.hasNext()){
          HashMap<String, String> item = ite.next();
          DBItem bean = new DBItem(item.get("idx"), null, Integer.valueOf( item.get("ver")),  item.get("md5"), false);
          beans.add(bean);
       }
       mDbHelper.insertByMore(beans);
       LogHelper.e(TAG, "writeUpdateIndex endTime"+System.currentTimeMillis());
      return true;
    }

    /**
     * copy from temp table to main table
     */
    public boolean copyTempTable(Map<String, String> updateMap) {
        // Replaces the main row of each key in updateMap with the row stored under key + "_temp".
        // It deletes the main rows, reads the temp rows, inserts them back under the plain key,
        // then deletes the temp rows and closes the database. Only the map's keys are used.
        // updateMap must not be empty: on an empty buffer, deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException, which the SQLException catch does not cover.
        boolean copied = true;
        try{
           synchronized (DBLock) {   
              SQLiteDatabase db = mDbHelper.getWritableDatabase();
               LogHelper.e("tempcopy","copyTempTable start"+System.currentTimeMillis());
               
               Set<String> keys = updateMap.keySet();
               Iterator<String> iter2 = keys.iterator();
               List<String> key_1 = new ArrayList<String>();
               while(iter2.hasNext()){
                  key_1.add(iter2.next());
               }
               StringBuffer id_buf = new StringBuffer();
               int key_1_size = key_1.size();
               for(int i = 0 ; i < key_1_size;i++ ){
                  LogHelper.e("tempcopy", "copyTempTable key_1.get(i)"+key_1.get(i));
                  // sqlEscapeString quotes each id and doubles any inner quote, so keys a and b
                  // give 'a','b', and the trailing comma is then dropped.
                  id_buf.append(DatabaseUtils.sqlEscapeString(key_1.get(i))+",");
               }
               id_buf.deleteCharAt(id_buf.length() -1);
               String sql_1 = "DELETE FROM nienie_main_table WHERE resource_id IN (" +  id_buf.toString() + ")";
               LogHelper.e("tempcopy", "copyTempTable sql_1"+sql_1);
               db.beginTransaction();
               try {
               // The main rows are deleted inside the same transaction as the inserts, so a
               // failure before setTransactionSuccessful rolls the deletion back too. A key with
               // no temp row loses its main row and gets no row back.
               db.execSQL(sql_1);
               

               List<DBItem> all_items = new ArrayList<DBItem>();
               Iterator<String> iter = key_1.iterator();
               while( iter.hasNext()){
                  String key = iter.next();
                  Cursor cur = db.query(false, "nienie_main_table", new String[]{"resource","resource_ver","resource_md5"}, 
                    "resource_id =? ",  new String[] { key+"_temp"}, null, null, null, null);
                  byte[] resourceBytes = null;
                  int ver;
                  String   md5;
                  DBItem bean = null;
                  if (cur.moveToNext()) {
                      int index = cur.getColumnIndex("resource");
                      resourceBytes = cur.getBlob(index);
                      
                      int index_1 = cur.getColumnIndex("resource_ver");
                      ver = cur.getInt(index_1);
                      
                      int index_2 = cur.getColumnIndex("resource_md5");
                      md5 = cur.getString(index_2);
                      
                      // The temp row's data, version and md5 are kept, but its id becomes the
                      // plain key.
                      bean = new DBItem(key, resourceBytes, ver, md5);
                      all_items.add(bean);
                  }
                  
                  cur.close();
                  
               }
               
               {
                  if(all_items.size() > 0 ){
                     long result = -1;
                     String sqlstr = "insert into nienie_main_table (resource_id,resource,resource_md5,resource_ver) values (?,?,?,?);";
                     SQLiteStatement stat = db.compileStatement(sqlstr);
                      // Nested inside the outer transaction. Android commits nothing until the
                      // outermost endTransaction, and an inner transaction that ends without
                      // success makes the outer one roll back.
                      db.beginTransaction();
                      try {
         
                         Iterator<DBItem> ite = all_items.iterator();
                         while (ite.hasNext()) {
                            DBItem bean = ite.next();
                            // clearBindings resets all four parameters, so a null field skipped
                            // below is inserted as NULL rather than as the previous item's value.
                            stat.clearBindings();
                            if (bean.resourceId != null){
                               stat.bindString(1, bean.resourceId);
                            }
                            if (bean.data != null){
                               stat.bindBlob(2, bean.data);
                            }
                            if (bean.md5 != null){
                               stat.bindString(3, bean.md5);
                            }
                            stat.bindLong(4, bean.version);
                            result = stat.executeInsert();
                            // executeInsert reports failure as -1. This path and a caught
                            // SQLException make this method return false.
                            if (result < 0) {
                                LogHelper.e(TAG, "insertDataByMore result < 0 error return");
                                return false;
                            }
                        }
                        
                        
                        db.setTransactionSuccessful();
                      } finally {
                         db.endTransaction();
                         stat.close();
                      }
                         
                     }
               
               }
               db.setTransactionSuccessful();
               } finally {
                  db.endTransaction();
               }
               
               

              {
                 
            
                 // The temp rows are removed only after the copy has committed; a return false or
                 // a thrown exception above skips this step.
                 StringBuffer id_buf_2 = new StringBuffer();
                 for(int i = 0 ; i < key_1_size;i++ ){
                    id_buf_2.append(DatabaseUtils.sqlEscapeString(key_1.get(i)+"_temp")+",");
                 }
              id_buf_2.deleteCharAt(id_buf_2.length() - 1);
              String sql_2 = "DELETE FROM nienie_main_table WHERE resource_id IN (" +  id_buf_2.toString() + ")";
              LogHelper.e("tempcopy", "copyTempTable sql_2"+sql_2);
              db.execSQL(sql_2);
                 
              }
              
              db.close();
                
            }
        }catch(SQLException ex){
           ex.printStackTrace();
           copied = false;
        }
        
         // Reached both after success and after a caught SQLException, but not after the early
         // return false.
         File file =new File("Temp" + File.separator + "indexnew.json");
         FileHelper.getInstance().deleteFile(file);
  
        return copied;
    }
    
    /**
     * delete main table
     */
    public void deleteMainTable(){
       synchronized (DBLock) {   
          mDbHelper.deleteMainTable();
       }
    }
    
    /**
     * delete the temp rows of the given resources
     */
    public void deleteTempFile(Map<String, String> updateMap){
          // Deletes the row key + "_temp" for each key under DBLock and then closes the database.
          // Map values are ignored, and an empty map deletes nothing.
          Set<String> keys = updateMap.keySet();
          Iterator<String> iter2 = keys.iterator();
          synchronized (DBLock) {   
             SQLiteDatabase db = mDbHelper.getWritableDatabase();
             while(iter2.hasNext()){
                String key = iter2.next();
                db.delete("nienie_main_table", "resource_id =? " , new String[]{key + "_temp"});
             }
             db.close();
          }
    }

}
