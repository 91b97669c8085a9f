/*
 * A compound LinearLayout that inflates view_follow_state and shows one of three follow states:
 * not yet followed, followed, or followed by both sides. initView loads the three icon bitmaps
 * once, and each state method then swaps the icon, text colour, label and background. Until a
 * caller invokes one of these methods the widget shows whatever the layout defines, and
 * getStateText lets callers read back the current label.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FollowStateView extends LinearLayout{

    private TextView mStateText;

    private ImageView mStateImage;

    private Bitmap mFollowBitmap;

    private Bitmap mFollowedBitmap;

    private Bitmap mDoubleBitmap;

    /**
     * Set to this instance in initView; the state methods change the background through it.
     */
    private FollowStateView mState;

    public FollowStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FollowStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public FollowStateView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {

        View.inflate(context, R.layout.view_follow_state, this);

        mStateText = (TextView) findViewById(R.id.search_follow_state_text);
        mStateImage =(ImageView)findViewById(R.id.search_follow_state_img);
        mFollowBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-follow.png");
        mFollowedBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-followed.png");
        mDoubleBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-double.png");
        mState = this;

    }

    /**
     * Returns the label currently shown, so callers can tell the current state by comparing it
     * with the state strings.
     */
    public String getStateText(){
        return mStateText.getText().toString();
    }

    public void followState(){
        mStateImage.setImageBitmap(mFollowBitmap);
        // 0xFFFFFFFF is fully opaque white in ARGB, used only for the not-yet-followed state.
        mStateText.setTextColor(0XFFFFFFFF);
        mStateText.setText(CommicApplication.getContext().getResources().getString(R.string.follow_ta));
        mState.setBackgroundDrawable(CommicApplication.getContext()
                .getResources()
                .getDrawable(R.drawable.bg_follow_ta));
    }

    /**
     * The followed and mutual states share the text colour and background and differ only in icon
     * and label.
     */
    public void followedState(){
        mStateImage.setImageBitmap(mFollowedBitmap);
        mStateText.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.per_text_color));
        mStateText.setText(CommicApplication.getContext().getResources().getString(R.string.followed));
        mState.setBackgroundDrawable(CommicApplication.getContext().getResources().getDrawable(R.drawable.bg_followed));
    }

    public void doubleState(){
        mStateImage.setImageBitmap(mDoubleBitmap);
        mStateText.setTextColor(CommicApplication.getContext().getResources().getColor(R.color.per_text_color));
        mStateText.setText(CommicApplication.getContext().getResources().getString(R.string.followed_each));
        mState.setBackgroundDrawable(CommicApplication.getContext().getResources().getDrawable(R.drawable.bg_followed));
    }

}
