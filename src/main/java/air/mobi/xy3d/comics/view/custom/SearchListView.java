package air.mobi.xy3d.comics.view.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Frame around the search screen's ListView; pulling up at the end of the list loads the next
 * page. The screen sets no pull-down listener, so there is no pull-down.
 */
public class SearchListView extends PullLoadLayout {

    public SearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
