package air.mobi.xy3d.comics.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull-to-load frame around the square's RecyclerView (the child with id recyclerView).
 */
public class SquareRecyclerView extends PullLoadLayout {

    public SquareRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While disabled, no new pull starts (set while the banner inside the list is dragged).
     */
    public void setDisable(boolean disable) {
        mDisable = disable;
    }
}
