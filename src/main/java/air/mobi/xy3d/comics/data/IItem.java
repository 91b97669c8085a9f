/*
 * Contract for an entry holding a title, an Android Bitmap, a Comic and an int id, each with a
 * getter and a setter.
 */
package air.mobi.xy3d.comics.data;

import android.graphics.Bitmap;

public interface IItem {
    String getTitle();

    void setTitle(String title);

    Bitmap getBitmap();

    void setBitmap(Bitmap bitmap);

    Comic getData();

    void setData(Comic data);

    public int getId();

    public void setId(int id);
}
