package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.custom.ComicViewMgr;

import android.support.v4.view.ViewPager;

/**
 * Keeps HomeviewNew's page positions in step with pager scrolling by reading and writing its
 * fields directly.
 */
public class HomeviewNew$ViewPagerChangerListener implements ViewPager.OnPageChangeListener {
	final HomeviewNew homeview;
	public HomeviewNew$ViewPagerChangerListener(HomeviewNew hn) {
		homeview = hn;
	}
	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			LogHelper.w("DEBUG1", "onPageScrollStateChanged: SCROLL_STATE_IDLE");
			RenderMgr.getInstance().setChangeTag(false);
			ComicViewMgr.getInstance().clearSelection(homeview.currentPosition);
			// When scrolling stops, the neighbour revealed during the drag is paused unless it
			// became the current page.
			if (homeview.previousPosition != homeview.currentPosition) {
				homeview.subViews.get(homeview.previousPosition).pause();
			}

			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			LogHelper.w("DEBUG1", "onPageScrollStateChanged: SCROLL_STATE_DRAGGING");
			RenderMgr.getInstance().setChangeTag(true);
			RenderMgr.getInstance().setIsScrolling(true);
			homeview.isDragging = true; 
			break;
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The first call only sets previousPosition to 0 and does nothing else.
		if (homeview.previousPosition == -1) {  //初次进入的时候，从这里进入
			homeview.previousPosition = 0;
		} else if (positionOffsetPixels != 0 && homeview.isDragging) {
			if (position == homeview.currentPosition) {  //手指向左滑动时，previousPosition = currentPosition+1
				homeview.previousPosition = homeview.currentPosition + 1;
			} else { //手指向右滑动时，previousPosition = currentPosition-1
				homeview.previousPosition = homeview.currentPosition - 1;
			}
			// Clamped to the range 0 to size-1. For example, with 5 pages, dragging beyond page 4
			// gives 5, which becomes 4.
			if (homeview.previousPosition >= homeview.subViews.size()) {
				homeview.previousPosition = homeview.subViews.size() - 1;
			} else if (homeview.previousPosition < 0) {
				homeview.previousPosition = 0;
			}
			
			// The revealed neighbour is shown, enabled and refreshed while the finger is still
			// moving.
			ComicViewMgr.getInstance().clearPreState();
			homeview.subViews.get(homeview.previousPosition).setShown(true);
			homeview.subViews.get(homeview.previousPosition).setEnabled(true);
			homeview.subViews.get(homeview.previousPosition).refreshComics();
			
			homeview.isDragging = false;
		}
	}
	@Override
	public void onPageSelected(int position) {
		// changing为true时是由changePager自身触发的，跳过
		if (!homeview.changing) {  
			homeview.changePager(position, true);
		}
	}
}
