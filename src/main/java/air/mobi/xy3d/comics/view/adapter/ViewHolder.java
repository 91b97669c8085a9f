/*
 * Holds the widgets of one comic row together with its drawing state. The state flags are volatile
 * so that changes made on one thread are seen on others. setBusy marks the row for redraw only
 * when the busy state really flips. refresh lays out the row's root view again, while it still
 * exists, and asks the draw proxy to redraw.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.comics.WeComicsDrawMgr;
import air.mobi.xy3d.comics.data.Comic;
import air.mobi.xy3d.comics.view.custom.ComicImageView;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ViewHolder {

    public ComicImageView image;

    public Button         editBtn;

    public Button         sharePicBtn;

    public ProgressBar    progressBar;

    public TextView       title;

    public TextView       newShowTitle;

    public TextView       shareText;

    public LinearLayout   classificationLayout;

    public TextView       classificationText;

    public volatile int   comicKey;

    public volatile boolean isBusy       = true;

    public volatile boolean needRefresh  = true;

    public volatile Comic.ComicStatus comicStatus;

    /**
     * A weak reference, so the holder does not keep the row view alive by itself.
     */
    public WeakReference<View> root;

    public DrawComicProxy mDrawComicProxy;

    public ViewHolder(){
        mDrawComicProxy = new DrawComicProxy();
    }

    public void setBusy(boolean isBusy) {
        // Setting the same value again leaves needRefresh untouched.
        if (this.isBusy != isBusy) {
            this.isBusy = isBusy;
            this.needRefresh = true;
        }
    }

    public void refresh() {
        if (null != root && null != root.get()) {
            View view = root.get();
            // While the list scrolls, the layout and invalidate calls are skipped, but the proxy
            // is still asked to refresh.
            if (!WeComicsDrawMgr.getInstance().isScrolling()) {
                view.requestLayout();
                view.invalidate();
            }
            mDrawComicProxy.requireRefresh();
            // needRefresh is cleared only when the root view is still reachable. If the view is
            // gone, the flag stays true.
            needRefresh = false;
        }
    }

}
