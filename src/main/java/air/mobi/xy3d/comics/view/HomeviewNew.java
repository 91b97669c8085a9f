/*
 * Builds and drives a paged home screen inside a given root view: each comic category from
 * ComicsMgr gets an inflated pager page, a SubView wrapping it and a radio button with the same
 * index, and a popup shows the main and second players. Page changes go through changePager, which
 * keeps pager and buttons in step while the changing flag blocks the callback it triggers.
 * currentPosition is the active page and previousPosition the neighbour a drag reveals; together
 * they decide which SubViews are shown, paused or enabled. The constructor fills every field
 * through initViews, which the other methods rely on.
 */
package air.mobi.xy3d.comics.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.adapter.ViewPagerAdapter;
import air.mobi.xy3d.comics.view.custom.ComicViewMgr;
import air.mobi.xy3d.comics.view.custom.CustomRadioGroup;
import air.mobi.xy3d.comics.view.custom.CustomViewPager;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class HomeviewNew implements View.OnClickListener {

	static final String logTag = HomeviewNew.class.getSimpleName();
	
	private View rootView;
	TitlePageIndicator pageIndicator;
	private RelativeLayout indicatorLayout;
	ImageView indicatorArrow;
	LayoutInflater inflater;
	LayoutInflater buttonInflater;
	CustomViewPager viewPager;
	private List<View> pageViews;
	private View[] categoryViews;
	String[] categoryNames;
	/**
	 * One sixth of the display width in pixels, e.g. 1080 / 6 = 180.
	 */
	private int categoryWidth;
	private View popupView;
	PopupWindow popupWindow;
	ImageView mainPlayerIcon;
	ImageView secPlayerIcon;
	TextView mainPlayerName;
	TextView secPlayerName;
	boolean ignoreChange;
	List<SubView> subViews;
	CustomRadioGroup categoryGroup;
	private TextView categoryButton;
	private TextView homeButton;
	private RelativeLayout peopleLayout;
	private ImageView leftArrow;
	private ImageView rightArrow;

	int initialPage = 0;
	int currentPosition = 0;
	/**
	 * -1 until the first onPageScrolled sets it to 0; afterwards the index of the neighbour page
	 * uncovered by the latest drag, clamped to the valid range.
	 */
	int previousPosition = -1;
	boolean changing = false;
	/**
	 * Set when a drag starts and cleared by the first onPageScrolled with a nonzero offset, so the
	 * neighbour is prepared once per drag.
	 */
	boolean isDragging = false;

	/**
	 * rootView must be set before initViews, which looks up every child view through it and also
	 * needs the current activity from CommicApplication.
	 */
	public HomeviewNew(View view) {
		rootView = view;
		initViews();
	}

	public void destory() {
		LogHelper.d(logTag, "destory");
		for (SubView v : subViews) {
			v.destory();
		}
		rootView = null;
	}

	/**
	 * Only the current page needs disabling, because onResume leaves every other SubView disabled.
	 */
	public void onPause() {
		LogHelper.d(logTag, "onPause");
		subViews.get(viewPager.getCurrentItem()).setEnabled(false);
	}

	/**
	 * Unlocks the screen, enables only the current SubView, refreshes its comics and reloads the
	 * popup's player icons and names.
	 */
	public void onResume() {
		LogHelper.d(logTag, "onResume");
		TransitionHelper.setLockScreen(false);
		for (int i = 0; i < subViews.size(); i++) {
			if (i != viewPager.getCurrentItem()) {
				subViews.get(i).setEnabled(false);
			} else {
				subViews.get(i).setEnabled(true);
			}
		}
		subViews.get(viewPager.getCurrentItem()).refreshComics(true); 

		
		// The check is on the user player's icon path; the main and second players' icons are then
		// loaded at 400x400 (initViews uses 100x100), and a null bitmap keeps the previous image.
		if(WePlayerMgr.getUserPlayer()!=null && WePlayerMgr.getUserPlayer().getUserIconPath()!=null){
			Bitmap mainPlayerIconBitmap = FileHelper.getInstance().getUserIconBitmap(WePlayerMgr.getMainPlayer(), 400, 400);
			if (mainPlayerIconBitmap != null) {
     			   mainPlayerIcon.setImageBitmap(mainPlayerIconBitmap);
     		}
			Bitmap secPlayerIconBitmap = FileHelper.getInstance().getUserIconBitmap(WePlayerMgr.getSecPlayer(), 400, 400);
			if (secPlayerIconBitmap != null) {
				secPlayerIcon.setImageBitmap(secPlayerIconBitmap);
			}
		}
		mainPlayerName.setText(WePlayerMgr.getMainPlayer().getName());
		secPlayerName.setText(WePlayerMgr.getSecPlayer().getName());
	
		

		ignoreChange = false;
	}

	/**
	 * Every per-category array and list is built in category order, so index i means the same
	 * category in categoryNames, categoryViews, pageViews, subViews and the button ids.
	 */
	private void initViews() {
		LogHelper.d(logTag, "init");
		
		List<String> categories = ComicsMgr.getInstance().getComicCategories(); 
		categoryNames = new String[categories.size()];
		
		for(int i = 0; i < categories.size(); i++){
			String temp_string = categories.get(i);
			categoryNames[i] = temp_string;
		}
		
		// 分类页的数量由ComicsMgr中存储的Category决定
		categoryViews = new View[categories.size()];
		categoryGroup = (CustomRadioGroup) rootView.findViewById(R.id.category_group);
		indicatorArrow = (ImageView) rootView.findViewById(R.id.indicatorArrow);
		indicatorLayout = (RelativeLayout)rootView.findViewById(R.id.indicatorLayout);
		pageIndicator = (TitlePageIndicator) rootView.findViewById(R.id.indicator);
		leftArrow = (ImageView)rootView.findViewById(R.id.leftArrow);
		rightArrow = (ImageView)rootView.findViewById(R.id.rightArrow);
		viewPager = (CustomViewPager) rootView.findViewById(R.id.gallery);
		categoryButton = (TextView)rootView.findViewById(R.id.category_button);
		homeButton = (TextView)rootView.findViewById(R.id.home_button);
		peopleLayout = (RelativeLayout)rootView.findViewById(R.id.people_layout);
		
		// When checkChangePeople is false the people layout is pushed down by one thirteenth of
		// the screen height, e.g. 1920 / 13 = 147 pixels with integer division.
		if(CommicApplication.checkChangePeople())
			peopleLayout.setVisibility(View.INVISIBLE);
		else
		{
			RelativeLayout.LayoutParams peopleParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			peopleParams.setMargins(0, CommicApplication.ScreenHeight/13, 0, 0);
			peopleLayout.setLayoutParams(peopleParams);
			peopleLayout.setVisibility(View.VISIBLE);
		}
		
		CommicApplication.getsCurrentActivity().getLayoutInflater();
		inflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
	
		//init all category subview
		for(int i = 0; i < ComicsMgr.getInstance().getComicCategories().size(); i++){
			categoryViews[i] = inflater.inflate(R.layout.category_view, null);
		}
		
		categoryButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);
		
		if(WePlayerMgr.getUserPlayer().isLocal())
			homeButton.setVisibility(View.VISIBLE);
		else
			homeButton.setVisibility(View.GONE);
		
		DisplayMetrics dm = new DisplayMetrics();
		CommicApplication.getsCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		categoryWidth = dm.widthPixels/6;
		
		pageIndicator.setSomeParam(indicatorLayout, leftArrow, rightArrow, CommicApplication.getsCurrentActivity());
		
		buttonInflater = LayoutInflater.from(CommicApplication.getsCurrentActivity());
		buildCategoryButtons();

		// Initial pager views
		pageViews = new ArrayList<View>();
		for (int i = 0; i < ComicsMgr.getInstance().getComicCategories().size(); i++) {
			pageViews.add(categoryViews[i]);
		}

		// Build pager adapter
		viewPager.setAdapter(new ViewPagerAdapter(pageViews));
		// The change listener is attached after selecting page 0, so that initial selection does
		// not reach changePager.
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPagerChangerListener(this));

		categoryGroup.setOnCheckedChangeListener(new CategoryCheckedChangeListener(this));
		
		if (popupWindow == null) {  
            LayoutInflater inflater = (LayoutInflater) CommicApplication.getContext().getSystemService(  
                    Context.LAYOUT_INFLATER_SERVICE);  
            popupView = (View) inflater.inflate(  
                    R.layout.home_people, null);  
            popupWindow = new PopupWindow(popupView,  
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        }  
        popupWindow.setFocusable(true);  
        popupWindow.setAnimationStyle(R.style.top_menu_dialog_share_anim);  
        // Opaque white; PopupWindow needs a background drawable for outside touches to dismiss it
        // on older platform versions.
        ColorDrawable cd = new ColorDrawable(0xffffffff);  
        popupWindow.setBackgroundDrawable(cd);
        popupWindow.setOutsideTouchable(true);  
        popupWindow.setOnDismissListener(new PopupDismissListener(this));
        mainPlayerIcon = (ImageView)(popupView.findViewById(R.id.main_player_icon));
        secPlayerIcon = (ImageView)(popupView.findViewById(R.id.sec_player_icon));
        mainPlayerName = (TextView)(popupView.findViewById(R.id.main_player_name));
        secPlayerName = (TextView)(popupView.findViewById(R.id.sec_player_name));
        LinearLayout imageContainer = (LinearLayout) popupView.findViewById(R.id.people_images_container);
        if(WePlayerMgr.getUserPlayer()!=null && WePlayerMgr.getUserPlayer().getUserIconPath()!=null){
        	Bitmap mainPlayerIconBitmap = FileHelper.getInstance().getUserIconBitmap(WePlayerMgr.getMainPlayer(), 100, 100);
           	if (mainPlayerIconBitmap != null) {
         			   mainPlayerIcon.setImageBitmap(mainPlayerIconBitmap);
         	}
           	Bitmap secPlayerIconBitmap = FileHelper.getInstance().getUserIconBitmap(WePlayerMgr.getSecPlayer(), 100, 100);
        	if (secPlayerIconBitmap != null) {
        		secPlayerIcon.setImageBitmap(secPlayerIconBitmap);
        	}
        }
        mainPlayerName.setText(WePlayerMgr.getMainPlayer().getName());
		secPlayerName.setText(WePlayerMgr.getSecPlayer().getName());
		imageContainer.setOnClickListener(new PeopleContainerClickListener(this));
		mainPlayerIcon.setOnClickListener(new MainPlayerIconClickListener(this));
		secPlayerIcon.setOnClickListener(new SecPlayerIconClickListener(this));
		
		// subViews is built last, so onPause, onResume, changePager and the pager listener can
		// only be used once initViews has returned.
		subViews = new ArrayList<SubView>();
		subViews.clear();
		for (int i = 0; i < categories.size(); i++) {
			subViews.add(new SubView(categoryViews[i], i));
		}
	}
	// 动态创建label按钮
	private void buildCategoryButtons() {
		// Clearing first lets this rebuild the row; each button's id is its category index, so a
		// checked id maps straight to a pager page.
		categoryGroup.removeAllViews();
		RadioButton zd = null;
		for (int i = 0; i < categoryNames.length; i++) {
			zd = (RadioButton) buttonInflater.inflate(
					R.layout.zd_circles_label_button, null);
			zd.setId(i);
			zd.setText(categoryNames[i]);
			int count = (int) zd.getPaint().measureText(categoryNames[i]);
			// Each button is as wide as its measured text plus RenderMgr.px(20) and fills the
			// group's height.
			zd.setLayoutParams(new ViewGroup.LayoutParams(
					count + RenderMgr.px(20), ViewGroup.LayoutParams.FILL_PARENT));
			// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 15sp.
			zd.setTextSize(2, 15);
			categoryGroup.addView(zd);
		}

		// Expects at least one category; the arrow's width is the first name's text width,
		// measured with the last button's paint.
		int widthOfIndicatorArrow = (int) zd.getPaint().measureText(
				categoryNames[0]);
		ViewGroup.LayoutParams lp = indicatorArrow.getLayoutParams();
		lp.width = widthOfIndicatorArrow;
		indicatorArrow.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_button:			
			// TransitionHelper.startSplash(1) runs whether or not the countdown timer is active; a
			// running timer only adds a combined error message first.
			if(CommicApplication.isInCountDownTimer()){
				CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.error_info_start_animation_running) + CommicApplication.getContext().getResources().getString(R.string.error_info_exist_failed));
			}
			TransitionHelper.startSplash(1);
			break;
		case R.id.category_button:
			// Shows the popup under the category button, fades the whole window to 70% opacity and
			// hides the people layout.
			popupWindow.showAsDropDown(categoryButton, 0, 0); 
			WindowManager.LayoutParams lp  = CommicApplication.getsCurrentActivity().getWindow().getAttributes();
            lp.alpha = 0.7f;
            CommicApplication.getsCurrentActivity().onWindowAttributesChanged(lp);
            peopleLayout.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	// 切换分类页，isGesture为true时由手指滑动触发，否则由tab点击触发
	void changePager(int position, boolean isGesture) {
		LogHelper.w("DEBUG1", "changePager: " + position + " isGesture: " + isGesture);
		// Skips only when both position and currentPosition are 0; for example changePager(2,
		// true) with currentPosition already 2 still runs every step.
		if (position != currentPosition || position != 0) {
			RenderMgr.getInstance().setIsScrolling(false);
			// The neighbour page is hidden and the old current page paused before the new one
			// starts; previousPosition must already be 0 or more, which the first onPageScrolled
			// ensures.
			subViews.get(previousPosition).setShown(false);
			subViews.get(currentPosition).pause();
			currentPosition = position;
			ComicViewMgr.getInstance().setInUse();
			ComicViewMgr.getInstance().setmCurrentSelect(position);
			ComicViewMgr.getInstance().selectChanged();
			//开始action动作
			subViews.get(position).start();
			subViews.get(position).refreshComics();
			// changing为true时，下面触发的回调不会再次切换
			changing = true;
			// A swipe has already moved the pager, so only the button needs syncing; a button
			// change needs the pager moved. Both calls report back synchronously, which is why
			// changing is cleared only after them.
			if (isGesture) {
				if (categoryGroup != null
						&& categoryGroup.getChildCount() > position) {
					categoryGroup.getChildAt(position).performClick();
				}
			} else {
				viewPager.setCurrentItem(position);
			}
			changing = false;
		}
	}


	public int getCurrentPosition() {
		
		return currentPosition;
	}

	/**
	 * Static nested listener that reaches the home view's fields through an explicit reference
	 * instead of an implicit outer instance.
	 */
	static class ViewPagerChangerListener implements ViewPager.OnPageChangeListener {
		final HomeviewNew homeview;
		public ViewPagerChangerListener(HomeviewNew hn) {
			homeview = hn;
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			// When scrolling settles, a neighbour that did not become current is paused: e.g.
			// current 2, a drag reveals 3 but springs back, so 3 is paused; if the swipe lands on
			// 3, changePager has already set current to 3 and nothing is paused.
			case ViewPager.SCROLL_STATE_IDLE:
				LogHelper.w("DEBUG1", "onPageScrollStateChanged: SCROLL_STATE_IDLE");
				RenderMgr.getInstance().setChangeTag(false);
				ComicViewMgr.getInstance().clearSelection(homeview.currentPosition);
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

		/**
		 * Works out which neighbour a drag reveals and prepares it once per drag. Example with
		 * five pages and current 2: a reported position of 2 means the next page is coming in, so
		 * previousPosition becomes 3; at current 4 that gives 5, clamped to 4.
		 */
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (homeview.previousPosition == -1) {  //初次进入的时候，从这里进入
				homeview.previousPosition = 0;
			} else if (positionOffsetPixels != 0 && homeview.isDragging) {
				if (position == homeview.currentPosition) {  //手指向左滑动时，previousPosition = currentPosition+1
					homeview.previousPosition = homeview.currentPosition + 1;
				} else { //手指向右滑动时，previousPosition = currentPosition-1
					homeview.previousPosition = homeview.currentPosition - 1;
				}
				if (homeview.previousPosition >= homeview.subViews.size()) {
					homeview.previousPosition = homeview.subViews.size() - 1;
				} else if (homeview.previousPosition < 0) {
					homeview.previousPosition = 0;
				}
			
				// After ComicViewMgr's previous state is cleared, the neighbour is shown, enabled
				// and refreshed; clearing isDragging makes later callbacks of the same drag skip
				// this block.
				ComicViewMgr.getInstance().clearPreState();
				homeview.subViews.get(homeview.previousPosition).setShown(true);
				homeview.subViews.get(homeview.previousPosition).setEnabled(true);
				homeview.subViews.get(homeview.previousPosition).refreshComics();
			
				homeview.isDragging = false;
			}
		}
		/**
		 * A user swipe reaches changePager with isGesture true, which then clicks the matching
		 * category button.
		 */
		@Override
		public void onPageSelected(int position) {
			// changing为true时是由changePager自身触发的，跳过
			if (!homeview.changing) {  
				homeview.changePager(position, true);
			}
		}
	}
}
