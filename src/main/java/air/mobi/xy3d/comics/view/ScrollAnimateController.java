/*
 * Keeps a comics screen's title bar and view pager in step with vertical scrolling, sliding the
 * title up out of sight and the pager up into its space, then back again. One shared instance,
 * reached through getInstance, holds the views and their current offsets between calls. Callers
 * hand it the pager, title layout, title text and indicator views through the setters, then feed
 * it finger positions through scrollUp and scrollDown. A page indicator of small colored bars is
 * built by initPagerIndicator and recolored by viewPagerSelected. Once the title is fully hidden
 * the indicator takes the title text's place.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.custom.CustomViewPager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Management the scrollView and listView animate
 *
 */
public class ScrollAnimateController {
	private static final String TAG = ScrollAnimateController.class.getSimpleName();
	/**
	 * Measured title height in pixels; 0 until the posted measurement runs, and the upper bound of
	 * both offsets below.
	 */
	private int mTitleHeight;
	/**
	 * Pager top margin as last tracked, kept between 0 and mTitleHeight.
	 */
	private int mViewPagerMarginTop;
	/**
	 * How far the title is pushed up, stored positive and applied as a negative top margin; 0
	 * shows the title, mTitleHeight hides it.
	 */
	private int mTitleMarginTop;
	
	private RelativeLayout mTitleLayout;
	private RelativeLayout mIndicatorLayout;
	private TextView mIndicatorText;
	private LinearLayout mIndicatorLinearLayout;
	private View mTitleText;
	private CustomViewPager mViewPager;
	
	private final int fSelectedColor = 0xffee0000;
	private final int fNormalColor = 0xffE6E6FA;
	private int mCurrentSelectIndex;
	
	/**
	 * Counter bounded to the range -1 to 1 by checkState.
	 */
	private int mScrollState = 0;
	private ScrollAnimateController() {
		
	}	
	
	/**
	 * The holder class is only loaded on the first call, so the instance is created lazily without
	 * locking.
	 */
	public static ScrollAnimateController getInstance(){
		return ScrollAnimateControllerHolder.instance;
	}
	
	private static class ScrollAnimateControllerHolder{
		private static ScrollAnimateController instance = new ScrollAnimateController();
	}
	
	public void setViewPager(CustomViewPager mViewPager) {
		this.mViewPager = mViewPager;
	}
		
	public void setTitleLayout(RelativeLayout mTitleLayout) {
		// A different layout means the stored height and offset belong to the old one, so they are
		// zeroed and the measurement below runs again.
		if(this.mTitleLayout != mTitleLayout){
			mTitleHeight = 0;
			mTitleMarginTop = 0;
		}
		this.mTitleLayout = mTitleLayout;
		// Height reads 0 before the first layout pass, so it is read in a posted runnable. Once a
		// non-zero height is stored for this layout, later calls skip this.
		if(mTitleHeight <=0){
			mTitleLayout.post(new Runnable() {
				
				public void run() {
					// Reads the field at run time, so a layout set after posting is the one
					// measured.
					mTitleHeight = ScrollAnimateController.this.mTitleLayout.getHeight();
					
					if(mViewPager!=null){
						// Starts the pager just below the full title height, so it does not sit
						// under the title.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mViewPager.getLayoutParams());
				        lp.topMargin = mTitleHeight;
						mViewPager.setLayoutParams(lp);
						mViewPagerMarginTop = mTitleHeight;
					}
				}
			});
		}
	}
	
	public void setIndicateLayout(RelativeLayout mIndicatorLayout,TextView mIndicatorText,LinearLayout mIndicatorLinearLayout) {
		this.mIndicatorLayout = mIndicatorLayout;
		this.mIndicatorText = mIndicatorText;
		this.mIndicatorLinearLayout = mIndicatorLinearLayout;
	}	
	
	public void setTitleTextView(View mTitleText){
		this.mTitleText = mTitleText;
	}
	
	public void scrollUp(int preY,int currentY){	
		LogHelper.i(TAG, "scrollUp preY: " + preY + " currentY: "+currentY);
		// Does nothing once the pager margin already equals the title height.
		if(mViewPagerMarginTop!=mTitleHeight){
			if (mViewPager != null) {
				int scroll = preY - currentY;
				// Moves under 10 pixels are ignored, and the return also skips the title step
				// below.
				if (scroll < 10)
					return;
				if (mViewPagerMarginTop < mTitleHeight) {
					mViewPagerMarginTop += (preY - currentY);
					// The pager margin is only written to the layout on reaching the full title
					// height; smaller steps only update the tracked value.
					if (mViewPagerMarginTop >= mTitleHeight) {
						mViewPagerMarginTop = mTitleHeight;
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								mViewPager.getLayoutParams());
						lp.topMargin = mViewPagerMarginTop;
						mViewPager.setLayoutParams(lp);
					}
				}
			}

			if (mTitleLayout != null) {
				if (mTitleMarginTop > 0) {
					int scroll = preY - currentY;
					if(scroll<10)
						return;
					// Brings the title back down by the finger distance, e.g. offset 80 and a 50
					// pixel move gives 30; below zero it clamps to 0 and the plain title text is
					// shown again.
					mTitleMarginTop -= (preY - currentY);
					if (mTitleMarginTop <= 0) {
						mTitleMarginTop = 0;
						setIndicateLayoutShow(false);
					}

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							mTitleLayout.getLayoutParams());
					lp.topMargin = (-mTitleMarginTop);
					mTitleLayout.setLayoutParams(lp);
				}
			}
		}
		
	}
	public void scrollDown(int preY,int currentY){	
		LogHelper.d(TAG, "scrollDown preY: " + preY + " currentY: "+currentY);
		// Does nothing once the pager margin has already reached 0.
		if(mViewPagerMarginTop!=0){
			if (mViewPager != null) {
				if (mViewPagerMarginTop > 0) {
					int scroll = currentY - preY;
					if (scroll < 10)
						return;
					// Example with a 120 pixel title: preY 200 and currentY 250 give 50, so the
					// pager margin goes 120 to 70 and the title offset 0 to 50, a top margin of
					// -50.
					mViewPagerMarginTop -= (currentY - preY);
					if (mViewPagerMarginTop <= 0) {
						mViewPagerMarginTop = 0;
					}
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							mViewPager.getLayoutParams());
					lp.topMargin = mViewPagerMarginTop;
					mViewPager.setLayoutParams(lp);
				}
			}

			if (mTitleLayout != null) {
				if (mTitleMarginTop < mTitleHeight) {
					int scroll = currentY - preY;
					if(scroll<10)
						return;
					mTitleMarginTop += (currentY - preY);
					// Once the title is fully pushed up, the indicator replaces the title text.
					if (mTitleMarginTop >= mTitleHeight) {
						mTitleMarginTop = mTitleHeight;
						setIndicateLayoutShow(true);
					}
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							mTitleLayout.getLayoutParams());
					lp.topMargin = (-mTitleMarginTop);
					mTitleLayout.setLayoutParams(lp);
				}
			}
		}
		

	}
	

	/**
	 * Each page gets one bar sized by RenderMgr.px(3) by RenderMgr.px(2) in the normal color, then
	 * page 0 is marked and the indicator hidden until the title scrolls away.
	 */
	public void initPagerIndicator(int count,String title){
		if(mIndicatorLinearLayout!=null)
			mIndicatorLinearLayout.removeAllViews();
		for(int i=1;i<=count;i++){
			View view = new View(CommicApplication.getContext());
			view.setBackgroundColor(fNormalColor);
			if(mIndicatorLinearLayout!=null){
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(RenderMgr.px(3), RenderMgr.px(2)));
				lp.leftMargin = RenderMgr.px(1);
				lp.rightMargin = RenderMgr.px(1);
				view.setLayoutParams(lp);
				mIndicatorLinearLayout.addView(view);
			}
		}
		setIndicateLayoutShow(false);
		// Resetting the index first makes viewPagerSelected clear child 0 and then select it
		// again.
		mCurrentSelectIndex = 0;
		viewPagerSelected(0, title);
	}
	public void viewPagerSelected(int position,String title){
		if(mIndicatorLinearLayout!=null){
			// Both indexes must be within the bars added by initPagerIndicator.
			mIndicatorLinearLayout.getChildAt(mCurrentSelectIndex).setBackgroundColor(fNormalColor);
			mIndicatorLinearLayout.getChildAt(position).setBackgroundColor(fSelectedColor);
		}
		if(mIndicatorText!=null){
			mIndicatorText.setText(title);
		}
		mCurrentSelectIndex = position;
	}
	
	private void setIndicateLayoutShow(boolean blShow){
		if(blShow){
			if(mIndicatorLayout!=null)
				mIndicatorLayout.setVisibility(View.VISIBLE);
			if(mTitleText!=null)
				mTitleText.setVisibility(View.INVISIBLE);
		}else{
			if(mIndicatorLayout!=null)
				mIndicatorLayout.setVisibility(View.INVISIBLE);
			if(mTitleText!=null)
				mTitleText.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Steps the counter toward 1 for up and -1 for down without passing either bound, and returns
	 * false only when it lands on 0.
	 */
	private boolean checkState(boolean blUp){
		if(blUp){
			if(mScrollState<1)
				mScrollState += 1;
		}else{
			if(mScrollState>-1){
				mScrollState -= 1;
			}		
				
		}
		if(mScrollState==0){
			return false;
		}
		return true;
	}
}
