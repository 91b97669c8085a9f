/*
 * A ViewPager that watches vertical finger movement as it passes through. Each move up or down
 * sets the scroll direction in WeComicsDrawMgr, refreshes the current adapter and drives
 * ScrollAnimateController. While TransitionHelper reports the screen as locked, the pager neither
 * intercepts nor handles touches, so paging stops. Tracking is skipped while the RenderMgr change
 * tag is set.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.comics.WeComicsDrawMgr;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.ScrollAnimateController;
import air.mobi.xy3d.comics.view.adapter.SubListAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	
	private int mActivePointerId = -1;
	/**
	 * Last seen finger Y in screen coordinates, or -1 when no gesture is active.
	 */
	private float mPosition = -1;

	public CustomViewPager(Context context) {
		super(context);
	}
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void scrollTo(int x, int y){
		super.scrollTo(x, y);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// While the tag is set, events go straight to the pager and the tracked pointer is not
		// updated.
		if (RenderMgr.getInstance().isChangeTag())
			return super.dispatchTouchEvent(ev);
		
	    switch (ev.getActionMasked()) {
	        case MotionEvent.ACTION_DOWN: 
	        {
	            mActivePointerId = ev.getPointerId(0);
	            // Adding the pager's screen offset makes positions comparable even if the pager
	            // moves during the gesture.
	            mPosition = ev.getY() + getAbsoluteY();
	            break; 
	        }
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP: 
	        {
	        	mActivePointerId = -1;
	        	mPosition = -1;
	            break;  
	        }
	        case MotionEvent.ACTION_MOVE: 
	        {
	            // After UP or CANCEL the id is -1, and findPointerIndex returns -1 for it, so
	            // moves are ignored until the next DOWN.
	            int index = ev.findPointerIndex(mActivePointerId);
	            if(index >= 0){
	                int y = (int) ev.getY(index) + getAbsoluteY();
	                // The finger moving up, with Y going down, counts as scrolling down.
	                if(y < mPosition){
	                	WeComicsDrawMgr.getInstance().setIsScrollDown(true);	
	                	SubListAdapter comicsAdapter = WeComicsDrawMgr.getInstance().getCurrentAdapter();
						if(comicsAdapter != null){
							comicsAdapter.refreshComics(false);
						}
						ScrollAnimateController.getInstance().scrollDown(y, (int)mPosition);
	                } else if(y > mPosition){
	                	WeComicsDrawMgr.getInstance().setIsScrollDown(false);
	                	SubListAdapter comicsAdapter = WeComicsDrawMgr.getInstance().getCurrentAdapter();
						if(comicsAdapter != null){
							comicsAdapter.refreshComics(false);
						}
						ScrollAnimateController.getInstance().scrollUp(y, (int)mPosition);
	                }
	                // 始终与上次的值比较
	                mPosition = y;
	            }
	            break;
	        }
	    }
		return super.dispatchTouchEvent(ev);
	}
	
	private int getAbsoluteY(){
		int [] position = new int [2];
		getLocationOnScreen(position);
		return position[1];
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false while locked means the pager does not consume the touch, so the swipe
		// does not change the page.
		if(TransitionHelper.isLockScreen())
			return false;
		else
			return super.onTouchEvent(event);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(TransitionHelper.isLockScreen())
			return false;
		else
			return super.onInterceptTouchEvent(event);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}
	
}
