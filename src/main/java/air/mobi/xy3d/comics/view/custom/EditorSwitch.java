/*
 * A two-position switch built from an inflated layout that holds a left button, a right button and
 * a thumb view. Pressing the inactive side slides the thumb by its own width with a translate
 * animation. The stored state flips only when that animation ends, and the registered listener is
 * then told the new state. The clickability of the two buttons follows the state, so only the
 * opposite side can be pressed, and a flag set while animating drops any further clicks.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditorSwitch extends RelativeLayout implements View.OnClickListener {
    private Context mContext;

    /** layout组件 */
    private Button mLeftButton;
    private Button mRightButton;
    private TextView mThumbView;

    /** 其他属性 */
    private String mLeftString;
    private String mRightString;
    private Drawable mThumbDrawable = null;
    private Drawable mBackgroundDrawable = null;

    /** 状态定义 */
    private int mState = STATE_LEFT;
    /**
     * Left is 1 and right is 0; getState and the listener report these values.
     */
    public static int STATE_LEFT = 1;
    public static int STATE_RIGHT = 0;
    /**
     * True from the start to the end of a switch animation; onClick ignores presses while it is
     * set.
     */
    private boolean mIsAnimating = false;

    private OnStateChangedListener mListener;

    public interface OnStateChangedListener {
        void onStateChangedListener(int state);
    }
    /**
     * 构造
     * @param context
     */
    public EditorSwitch(Context context) {
        super(context);
        mContext = context;
        initUI();
    }

    public EditorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // initUI runs first so the buttons and thumb exist before the attribute values are applied
        // to them.
        initUI();
        // 实例化TypedArray
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.EditorSwitch);
        try {
            // 从TypedArray中获取
            mLeftString = mTypedArray.getString(0);
            mRightString = mTypedArray.getString(1);
            mThumbDrawable = mTypedArray.getDrawable(2);
            mBackgroundDrawable = mTypedArray.getDrawable(3);
        } catch (Exception e) {

        } finally {
            mTypedArray.recycle(); // TypedArray使用后要调用recycle方法，以实现缓存的重用
        }
        // 为组件赋值
        mLeftButton.setText(mLeftString);
        mRightButton.setText(mRightString);
        // Drawables are applied only when given; otherwise the layout's own thumb and background
        // remain.
        if (mThumbDrawable != null) {
            mThumbView.setBackgroundDrawable(mThumbDrawable);
        }
        if (mBackgroundDrawable != null) {
            setBackgroundDrawable(mBackgroundDrawable);
        }
    }

    /**
     * 初始化界面
     */
    private void initUI() {
        // Inflates into this layout itself (attach true), so the findViewById calls below search
        // this view's children.
        LayoutInflater.from(mContext).inflate(R.layout.custom_editor_switch, this, true);

        mLeftButton = (Button) findViewById(R.id.leftButton);
        mRightButton = (Button) findViewById(R.id.rightButton);
        mThumbView = (TextView) findViewById(R.id.thumbView);

        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);

        // The button for the current side is made unclickable, so a press can only come from the
        // other side.
        mLeftButton.setClickable(false);
        mState = STATE_LEFT;
    }

    /**
     * 返回当前状态
     */
    public int getState() {
      return mState;
    }
    /**
     * 状态监听器
     * @param listener
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
       mListener = listener;
      }
    /**
     * 初始化状态
     * @param state
     */
    public void setStartState(int state) {
        // Does nothing when already in the requested state. Otherwise it runs a short 30 ms
        // switch; mState changes only when that animation ends, so getState returns the old value
        // until then, and the listener fires just as it does for a click.
        if (state != mState) {
            mThumbView.startAnimation(getSwitchAnimation(30));
            if (state == STATE_LEFT) {
               mLeftButton.setClickable(false);
               mRightButton.setClickable(true);
             } else if (state == STATE_RIGHT) {
               mLeftButton.setClickable(true);
               mRightButton.setClickable(false);
             }
        }
     }

    /**
     * 设置开关是否可用
     * @param enabled
     */
     @Override
    public void setEnabled(boolean enabled) {
        mLeftButton.setEnabled(enabled);
        mRightButton.setEnabled(enabled);
        super.setEnabled(enabled);
     }

    /**
     * 点击事件监听器
     */
    public void onClick(View v) {
        // Both branches run the same animation, whose direction comes from mState, not from the
        // button. Because the button for the current side is unclickable, a press here always
        // means a move to the other side.
        switch (v.getId()) {
          case R.id.leftButton:
              if (!mIsAnimating) {
                  mLeftButton.setClickable(false);
                  mRightButton.setClickable(true);
                  mThumbView.startAnimation(getSwitchAnimation(150));
                }
                break;
          case R.id.rightButton:
                if (!mIsAnimating) {
                    mLeftButton.setClickable(true);
                    mRightButton.setClickable(false);
                    mThumbView.startAnimation(getSwitchAnimation(150));
                  }
                break;
            }
        }

    /**
     * 获取开关动画
     * @return
     */
    private Animation getSwitchAnimation(int time) {
        /** 示例：开 -> 关 */
        TranslateAnimation mAnim = null;
        // From the left, the thumb moves from 0 to 1 of its own width to the right, and fillAfter
        // keeps it there because its layout position never changes. Example: a 40 px wide thumb
        // ends drawn 40 px right of its layout spot.
        if (mState == STATE_LEFT) {
            mAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                  TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                  0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            mAnim.setDuration(time);
            mAnim.setFillAfter(true);
            mAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                 //执行时不允许点击
                 mIsAnimating = true;
                }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The state flips here, after the motion finishes, so listeners and getState never
                // see a half-finished switch.
                mState = STATE_RIGHT;
                if (mListener != null) {
                   mListener.onStateChangedListener(mState);
                 }
                mIsAnimating = false;
                }
            });
          /** 关 -> 开 */
         } else if (mState == STATE_RIGHT) {
           // From the right, the thumb runs back from a one-width offset to its layout position.
           mAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                 TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
           mAnim.setDuration(time);
           mAnim.setFillAfter(true);
           mAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
              // 执行时不允许点击
              mIsAnimating = true;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mState = STATE_LEFT;
                if (mListener != null) {
                     mListener.onStateChangedListener(mState);
                  }
                mIsAnimating = false;
              }
            });
        }
        return mAnim;
    }

}
