package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The home screen's follow feed list. It brings its own pull header (list position 0): a
 * zero-height header that PersonalListView stretches while pulled, with the loading icon in its
 * middle. Rows start at list position 1.
 */
public class FollowListView extends PersonalListView {

    public FollowListView(Context context) {
        super(context);
        ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.square_head, this, false);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        params.height = 0;
        header.setLayoutParams(params);
        ImageView refreshImageView = (ImageView) header.findViewById(R.id.loadingImageView);
        refreshImageView.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-loading.png"));
        refreshImageView.setVisibility(View.GONE);
        addHeaderView(header, null, false);

        // There is no title bar above this list: the header stands in for it (height 0).
        setTitleLayout(header);
        setRefreshView(refreshImageView);
        setScrollView(header, 0);
    }
}
