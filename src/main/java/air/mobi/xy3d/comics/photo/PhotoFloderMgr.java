package air.mobi.xy3d.comics.photo;

import air.mobi.xy3d.comics.data.Photo;
import air.mobi.xy3d.comics.data.PhotoFloder;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the device's images from MediaStore and groups them by folder.
 */
public class PhotoFloderMgr {

    /**
     * Folder name to folder, newest photo first within each folder; folders come in the order of
     * their newest photo. Every folder holds at least one photo. Runs a query, so call it off the
     * main thread.
     */
    public static Map<String, PhotoFloder> getPhotos(Context context) {
        Map<String, PhotoFloder> floders = new LinkedHashMap<String, PhotoFloder>();
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return floders;
        }
        try {
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            while (cursor.moveToNext()) {
                String name = cursor.getString(bucketIndex);
                PhotoFloder floder = floders.get(name);
                if (floder == null) {
                    floder = new PhotoFloder(name);
                    floders.put(name, floder);
                }
                floder.getPhotoList().add(new Photo(cursor.getInt(idIndex), cursor.getString(dataIndex)));
            }
        } finally {
            cursor.close();
        }
        return floders;
    }
}
