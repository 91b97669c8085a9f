package air.mobi.xy3d.comics.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Frame around a profile's PersonalGridView (the child with id gridview). Pull-down is the
 * grid's own refresh header; pull-up at the end of the grid comes from PullLoadLayout.
 */
public class PersonalRefreshGridView extends PullLoadLayout {

    private PersonalGridView mGridView;

    public PersonalRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGridView = (PersonalGridView) getChildAt(0);
    }

    /**
     * The title bar over the grid: the grid fades it in as the profile header scrolls away.
     */
    public void setTitleView(RelativeLayout titleView) {
        mGridView.setTitleLayout(titleView);
    }

    @Override
    public void setOnPullDownLoadListener(final OnPullDownLoadListener listener) {
        mGridView.setOnLoadStartListener(new PersonalGridView.OnLoadStartListener() {
            @Override
            public void onLoadStart() {
                listener.onPullDownLoad();
            }
        });
    }

    @Override
    public void setPullDownLoadingFinished() {
        mGridView.finishLoading();
    }

    /**
     * Closes the grid's refresh header at once, without animation.
     */
    public void cancelLoading() {
        mGridView.cancelLoading();
    }
}
