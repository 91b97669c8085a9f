/*
 * Holds one comic as a list entry: the parsed Comic, its rendered thumbnail, and a title and
 * integer id read from the comic when it is built. The id comes from ComicsMgr.getComicModelKey,
 * so looking an entry up by id uses the same key as the render caches.
 */
package air.mobi.xy3d.comics.data;

import air.mobi.xy3d.comics.comics.ComicsMgr;

import android.graphics.Bitmap;

/**
 * A comic in a list. The id is the comic's model key (ComicsMgr.getComicModelKey), the key the render caches use.
 */
public class Item implements IItem {
    private String title;
    private Bitmap bitmap;
    private Comic data;
    private int id;

    public Item(Comic comic, Bitmap bitmap) {
        this.data = comic;
        this.bitmap = bitmap;
        this.title = comic.getM_name();
        // Computed only here; setData does not refresh title or id, so after swapping the comic
        // call setTitle and setId as well.
        this.id = ComicsMgr.getComicModelKey(comic);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Comic getData() {
        return data;
    }

    @Override
    public void setData(Comic data) {
        this.data = data;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }
}
