/*
 * Draws a clickable tile for one selectable option: a vertical container holds an image above an
 * optional one-line caption, and a selection mark is layered on top in the same FrameLayout.
 * Callers size the tile with setParams, attach it to a row with addTo, bind the option with
 * setResource and toggle the mark with setState. performClick reads the mark's visibility to
 * decide whether a tap reaches the ItemSelectListener. The mark bitmap is static and shared by
 * every tile.
 */
package air.mobi.xy3d.comics.create.view;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.camera.AutoResizeTextView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.data.ISelectItem;
import air.mobi.xy3d.comics.helper.MultyScreenAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

public class SelectItemView extends FrameLayout
{
	private ImageView mImageView;

	private LinearLayout mImageContainer;

	private ImageView mSelectView;

	/**
	 * Shared by every tile so the corner mark is decoded once; init reloads it whenever it is null
	 * or has been recycled.
	 */
	private static Bitmap mChosenBitmap;

	private ItemSelectListener itemSelectListener;

	/**
	 * Id passed to the listener; only setImageResource sets it, so it stays 0 when the image came
	 * through setResource.
	 */
	private int mResId;

	private AutoResizeTextView mTextView;

	/**
	 * The option this tile represents, set by setResource or setSelectItem.
	 */
	private ISelectItem selectItem;

	private int mId;

	public enum SelectPosition
	{
		CENTER, RIGHT_BOTTOM, LEFT_TOP
	}

	public SelectItemView(Context context)
	{
		super(context);
		init();

	}

	public SelectItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();

	}

	public SelectItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setBackgroundColor(Color.WHITE);
		setClickable(true);

		mImageView = new ImageView(getContext());
		mImageView.setScaleType(ScaleType.FIT_CENTER);
		mImageContainer = new LinearLayout(getContext());
		mImageContainer.setOrientation(LinearLayout.VERTICAL);

		mTextView = new AutoResizeTextView(getContext());
		mTextView.setTextColor(Color.WHITE);
		mTextView.setBackgroundColor(Color.BLACK);
		mTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mTextView.setSingleLine(true);
		mTextView.setFocusable(true);
		mTextView.setFocusableInTouchMode(true);
		mTextView.setClickable(true);

		mTextView.setText("default");
		// The caption starts GONE, taking no space until setText shows it.
		mTextView.setVisibility(View.GONE);

		mImageContainer.addView(mImageView);
		mImageContainer.addView(mTextView);
		mSelectView = new ImageView(getContext());
		// the corner mark bitmap is shared by all instances
		if (mChosenBitmap == null || mChosenBitmap.isRecycled())
		{
			mChosenBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/cornerMark/chosen.png");
		}
		mSelectView.setImageBitmap(mChosenBitmap);
		mSelectView.setScaleType(ScaleType.FIT_XY);

		// One params object, wrap-content wide and match-parent high, is given to both children;
		// setParams later replaces both.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mImageContainer.setLayoutParams(layoutParams);
		mSelectView.setLayoutParams(layoutParams);
		mSelectView.setVisibility(View.INVISIBLE);
		addView(mImageContainer);
		addView(mSelectView);
	}

	public void setImagePara(int w, int h)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
		mImageView.setLayoutParams(layoutParams);
	}

	public void setImageResource(int res)
	{
		mImageView.setImageResource(res);
		mResId = res;
	}

	public void setSelectResource(int res)
	{
		mSelectView.setImageResource(res);
	}

	/**
	 * Shows the caption in the given colors and resets the container to wrap-content on both axes,
	 * which replaces any container size set earlier by setParams.
	 */
	public void setText(String text, int color, int bg)
	{
		mTextView.setText(text);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setTextColor(color);
		mTextView.setBackgroundColor(bg);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mImageContainer.setLayoutParams(layoutParams);
	}

	public void setTextParam(int h)
	{
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);

		mTextView.setLayoutParams(layoutParams);
	}

	/**
	 * A recycled bitmap is not drawn, since drawing one throws; the image is cleared instead. The
	 * item is stored in every case.
	 */
	public void setResource(Bitmap bm, ISelectItem item)
	{
		if (bm != null && !bm.isRecycled())
		{
			mImageView.setImageBitmap(bm);
		}
		else
		{
			mImageView.setImageBitmap(null);
		}

		selectItem = item;
	}

	/**
	 * A null drawable leaves the previous image showing, unlike the Bitmap overload, which clears
	 * it.
	 */
	public void setResource(Drawable drawable, ISelectItem item)
	{
		if (drawable != null)
		{
			mImageView.setImageDrawable(drawable);
		}

		selectItem = item;
	}

	public void setContainerBackgroundColor(int color)
	{
		mImageContainer.setBackgroundColor(color);
	}

	private boolean isMultySelect; //是否多选

	@Override
	public boolean performClick()
	{
		// In single-select mode, a tap on a tile whose mark is already visible is swallowed and
		// returns false. In multi-select mode, or on an unmarked tile, the listener runs before
		// normal click handling. The mark itself is changed only by setState.
		if (isMultySelect || mSelectView.getVisibility() != View.VISIBLE)
		{
			if (itemSelectListener != null)
			{
				itemSelectListener.onClick(mResId, this);
			}
			return super.performClick();
		}
		return false;
	}

	public void setState(boolean select)
	{
		if (select)
		{
			mSelectView.setVisibility(View.VISIBLE);

			// Focusing the caption lets its MARQUEE ellipsize scroll, since a marquee runs only on
			// a focused or selected TextView.
			mTextView.requestFocusFromTouch();
		}
		else
		{
			mSelectView.setVisibility(View.INVISIBLE);
		}

	}

	public static interface ItemSelectListener
	{
		public void onClick(int resId, SelectItemView view);
	}

	public void setListener(ItemSelectListener listener)
	{
		itemSelectListener = listener;
	}

	/**
	 * Margins default to the dimen resources (left and right from margin_width, top from
	 * margin_top) and are overridden for types 0, 1 and 2. Type 0 has no right margin, and any
	 * other type keeps the resource values. The bottom margin is always 0.
	 */
	public void addTo(LinearLayout layout, int type)
	{
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int w = getResources().getDimensionPixelSize(R.dimen.activity_create_selectitem_margin_width);
		int h = getResources().getDimensionPixelSize(R.dimen.activity_create_selectitem_margin_top);
		int b = getResources().getDimensionPixelSize(R.dimen.activity_create_selectitem_margin_width);
		switch (type)
		{
			case 0:
				w = MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE1;
				h = MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE1;
				b = 0;
				break;
			case 1:
				w = MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE1;
				h = MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE1;
				b = MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE1;
				break;
			case 2:
				w = MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE2;
				h = MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE2;
				b = MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE2;
				break;
		}
		llp.setMargins(w, h, b, 0);
		setLayoutParams(llp);
		layout.addView(this);
	}

	/**
	 * The mark size comes from height alone: height 120 gives a 60-pixel centered mark or a
	 * 30-pixel corner mark. Any other position falls back to bottom-right.
	 */
	public void setParams(int width, int height, SelectPosition postion)
	{
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

		setImagePara(width, height);

		mImageContainer.setLayoutParams(layoutParams);

		FrameLayout.LayoutParams selectLayoutParams = null;
		switch (postion)
		{
			case CENTER:
				selectLayoutParams = new FrameLayout.LayoutParams(height / 2, height / 2, Gravity.CENTER);
				break;
			case RIGHT_BOTTOM:
				selectLayoutParams = new FrameLayout.LayoutParams(height / 4, height / 4, Gravity.RIGHT | Gravity.BOTTOM);
				break;
			case LEFT_TOP:
				selectLayoutParams = new FrameLayout.LayoutParams(height / 4, height / 4, Gravity.LEFT | Gravity.TOP);
				break;
			default:
				selectLayoutParams = new FrameLayout.LayoutParams(height / 4, height / 4, Gravity.RIGHT | Gravity.BOTTOM);
				break;
		}

		mSelectView.setLayoutParams(selectLayoutParams);
	}

	/**
	 * Reads the size from layoutParams and attaches that same object to the container, so later
	 * changes to it affect the container. CENTER uses three quarters of the height (120 gives 90),
	 * and corners use a quarter of the width and height. A MATCH_PARENT or WRAP_CONTENT size
	 * divides to 0 for corner marks.
	 */
	public void setParams(FrameLayout.LayoutParams layoutParams, SelectPosition postion)
	{

		final int width = layoutParams.width;
		final int height = layoutParams.height;

		setImagePara(width, height);

		mImageContainer.setLayoutParams(layoutParams);
		FrameLayout.LayoutParams selectLayoutParams = null;
		switch (postion)
		{
			case CENTER:
				selectLayoutParams = new FrameLayout.LayoutParams(height * 3 / 4, height * 3 / 4, Gravity.CENTER);
				break;
			case RIGHT_BOTTOM:
				selectLayoutParams = new FrameLayout.LayoutParams(width / 4, height / 4, Gravity.RIGHT | Gravity.BOTTOM);
				break;
			case LEFT_TOP:
				selectLayoutParams = new FrameLayout.LayoutParams(width / 4, height / 4, Gravity.LEFT | Gravity.TOP);
				break;
			default:
				selectLayoutParams = new FrameLayout.LayoutParams(width / 4, height / 4, Gravity.RIGHT | Gravity.BOTTOM);
				break;
		}

		mSelectView.setLayoutParams(selectLayoutParams);
	}

	public void setImagePadding(int left, int top, int right, int bottom)
	{
		mImageView.setPadding(left, top, right, bottom);
	}

	public int getmId()
	{
		return mId;
	}

	public void setmId(int mId)
	{
		this.mId = mId;
	}

	public ISelectItem getSelectItem()
	{
		return selectItem;
	}

	public void setSelectItem(ISelectItem selectItem)
	{
		this.selectItem = selectItem;
	}

	public void setMultySelect(boolean isMultySelect)
	{
		this.isMultySelect = isMultySelect;
	}

	/**
	 * Exposes the inner image view, so callers can change the image without going through
	 * setResource.
	 */
	public ImageView getImage()
	{
		return mImageView;
	}

}
