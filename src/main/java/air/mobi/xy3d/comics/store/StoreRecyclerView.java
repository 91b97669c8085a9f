package air.mobi.xy3d.comics.store;

import air.mobi.xy3d.comics.view.custom.PullLoadLayout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull-to-load frame around the store list's RecyclerView (the child with id recyclerView).
 */
public class StoreRecyclerView extends PullLoadLayout {

    public StoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
