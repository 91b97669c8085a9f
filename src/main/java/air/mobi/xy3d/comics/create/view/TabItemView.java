/*
 * Shows one tab cell: a vertical LinearLayout holding a single ColorFilterImageView whose bitmap
 * ResourceUtil looks up by the TabItem's name. Image size comes from the static
 * ViewController.tabItemWidth and tabHeight, and the first bitmap that loads fixes the width for
 * every later cell. Clicks go through performClick to one TabItemClickListener. setState switches
 * the highlight background and the image's own state together.
 */
package air.mobi.xy3d.comics.create.view;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.controller.ViewController;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.view.custom.ColorFilterImageView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class TabItemView extends LinearLayout {
	
	private static final String TAG = TabItemView.class.getSimpleName();
	private ColorFilterImageView mImage;
	
	private TabItem tabItem;

	public TabItemView(Context context) {
		super(context);
		init();
	}

	public TabItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TabItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private TabItemClickListener listener;
	

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		setClickable(true);
		
		// Half the item margin on each side, so two neighbouring tabs end up one full margin
		// apart.
		int margin = getResources().getDimensionPixelSize(R.dimen.activity_create_selectitem_margin_width)/2;

		setPadding(margin, 0, margin, 0);

		mImage = new ColorFilterImageView(getContext());
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Until some tab has measured a bitmap the shared width is zero, so the image keeps its
		// default params and setResource(TabItem) sizes it later.
		if (ViewController.tabItemWidth > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewController.tabItemWidth, ViewController.tabHeight);
			mImage.setLayoutParams(params);
		}
		addView(mImage);
	}

	
	/**
	 * Only sets the image from a resource id; name is logged, not shown, and tabItem is left
	 * unchanged, so getResource still returns the earlier item.
	 */
	public void setResource(int resid, String name) {
		LogHelper.d(TAG, "imageId: " + resid);
		LogHelper.d(TAG, "text: " + name);
		mImage.setImageResource(resid);
	}
	
	public void setResource(TabItem tabItem) {
		LogHelper.d(TAG, "setResource tabitem id: " + tabItem.getId());
		this.tabItem = tabItem;
		Bitmap bitmap = ResourceUtil.getBarItemBitmap(tabItem.getName());
		// tabItem is already stored at this point, so a missing or recycled bitmap keeps the old
		// image while getResource reports the new item.
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		mImage.setImageBitmap(bitmap);
		
		// the first loaded tab image fixes the shared tab width from its aspect ratio
		if (ViewController.tabItemWidth <= 0) {
			float w = (float) bitmap.getHeight();
			float l = (float) bitmap.getWidth();
			// Height over width is inverted here on purpose: multi is width divided by height.
			// Example: a 200-wide, 100-high bitmap gives 2.0, so a tabHeight of 60 makes the
			// shared width 120.
			float multi = l / w;
			ViewController.tabItemWidth = (int) (ViewController.tabHeight * multi);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewController.tabItemWidth, ViewController.tabHeight);
			mImage.setLayoutParams(params);
		}
	}

	/**
	 * Overloads rather than overrides View.setOnClickListener; performClick calls only this
	 * listener.
	 */
	public void setOnClickListener(TabItemClickListener listener) {
		this.listener = listener;
	}
	
	
	@Override
	public boolean performClick() {
		if (listener != null) {
			listener.onClick(this);
		}
		// The listener runs before the default click handling, so selection logic runs even when
		// no View.OnClickListener is set.
		return super.performClick();
	}
	
	public TabItem getResource(){
		return tabItem;
	}

	public void setState(boolean active) {

		if (active) {
			setBackgroundColor(getResources().getColor(R.color.theme_main1));
		} else {
			// Color 0 is fully transparent, which removes the highlight.
			setBackgroundColor(0);
		}
		
		mImage.setState(active);

	}
	
	
	public interface TabItemClickListener {
		public void onClick(TabItemView view);
	}

}
