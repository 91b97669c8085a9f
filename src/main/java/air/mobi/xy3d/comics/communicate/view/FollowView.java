/*
 * Hooks up the button on the screen shown when the user follows nobody: it takes an already
 * inflated view, finds its empty_follow_btn button and opens the friend search when that button is
 * tapped.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.view.View;
import android.widget.Button;

/**
 * @描述 当用户没有关注任何人的时候显示这个界面，来提醒用户
 */
public class FollowView implements View.OnClickListener {
    private View mView;
    private Button mSearchBtn;

    /**
     * The passed view must contain a view with id empty_follow_btn, because init looks it up and
     * registers this object as its listener.
     */
    public FollowView(View view) {
        mView = view;
        init();
    }

    private void init() {
        mSearchBtn = (Button) mView.findViewById(R.id.empty_follow_btn);
        mSearchBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.empty_follow_btn:
            TransitionHelper.startSearchFriends();
            break;

        default:
            break;
        }
    }
}
