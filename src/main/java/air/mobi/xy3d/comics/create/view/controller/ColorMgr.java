/*
 * Singleton behind the color picker. It binds the color bar, its scroll view and the up and down
 * arrow buttons of the current activity, and builds one SelectItemView per color option. Each
 * option shows its own bitmap or, failing that, a filled circle whose color is parsed from the
 * texture name. Selecting an option moves the highlight, passes the item to
 * AvatarDataMgr.updateColor and redraws the avatar. clear empties and hides the bar, showBar
 * reveals it, and release drops the instance so the next getInstance binds to the activity current
 * then.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.SelectItemView;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.create2.ColorScrollView;
import air.mobi.xy3d.comics.log.LogHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

@SuppressLint("NewApi")
public class ColorMgr {

	private static final String TAG = ColorMgr.class.getSimpleName();

	private static ColorMgr instance;

	private ColorScrollView colorScrollView;
	private LinearLayout colorContainer;
	private RelativeLayout colorView;

	private ImageButton upButton;
	private ImageButton downButton;

	private View.OnClickListener scrollClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both arrow buttons share this listener and are told apart by view id.
			switch (v.getId()) {
			case R.id.upButton:
				colorScrollView.arrowScroll(View.FOCUS_UP);
				break;
			case R.id.downButton:
				colorScrollView.arrowScroll(View.FOCUS_DOWN);
				break;
			}

		}
	};

	private Shape circleShape;
	private ShapeDrawable borderDrawable;

	private SelectItemView mSelectItemView;

	/**
	 * Attached to every color view that addView creates.
	 */
	SelectItemView.ItemSelectListener itemSelectListener = new SelectItemView.ItemSelectListener() {

		@Override
		public void onClick(int resid, SelectItemView item) {
			if (mSelectItemView != null) {
				mSelectItemView.setState(false);
			}
			mSelectItemView = item;
			mSelectItemView.setState(true);

			SelectItem selectItem = (SelectItem) item.getSelectItem();
			// The avatar is redrawn on every selection, including a click on the item that is
			// already selected.
			AvatarDataMgr.getInstance().updateColor(selectItem);

			AvatarMgr.getInstance().draw(false, 19);

		}
	};

	private ColorMgr() {

		Activity activity = CommicApplication.getsCurrentActivity();
		colorView = (RelativeLayout) activity.findViewById(R.id.colorBar);
		colorContainer = (LinearLayout) activity.findViewById(R.id.colorContainer);
		colorScrollView = (ColorScrollView) activity.findViewById(R.id.colorScrollView);
		upButton = (ImageButton) CommicApplication.getsCurrentActivity().findViewById(R.id.upButton);
		downButton = (ImageButton) CommicApplication.getsCurrentActivity().findViewById(R.id.downButton);
		upButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.up));
		downButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.up));
		// both buttons share the same arrow image; the up button shows it rotated by 180 degrees
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.up);
		Matrix matrix = new Matrix();
		matrix.postRotate(180,bitmap.getWidth()/2,bitmap.getHeight()/2);
		upButton.setScaleType(ImageView.ScaleType.MATRIX);
		upButton.setImageMatrix(matrix);
		upButton.setOnClickListener(scrollClickListener);
		downButton.setOnClickListener(scrollClickListener);
		upButton.setVisibility(View.INVISIBLE);

		// Color cells take a seventh of the avatar size. Example: a 700x980 avatar gives 100x140
		// cells and a circle 100 pixels across.
		CommicApplication.ColorItemHeight = CommicApplication.AvatarHeight / 7;
		CommicApplication.ColorItemWidth = CommicApplication.AvatarWidth / 7;
		int drawableSize = Math.min(CommicApplication.ColorItemHeight, CommicApplication.ColorItemWidth);

		circleShape = new OvalShape();
		borderDrawable = new ShapeDrawable(circleShape);
		borderDrawable.setIntrinsicHeight(drawableSize);
		borderDrawable.setIntrinsicWidth(drawableSize);
		Paint borderPaint = borderDrawable.getPaint();
		borderPaint.setStyle(Paint.Style.STROKE);
		// A 1-pixel gray ring that addView lays over white swatches.
		borderPaint.setStrokeWidth(1);
		borderPaint.setColor(Color.GRAY);

		colorScrollView.setOnScrollChangedListener(new ColorScrollView.ScrollChangedListener() {

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				// The up arrow hides while the view is scrolled less than 20 pixels from the top.
				if (t < 20)
					upButton.setVisibility(View.INVISIBLE);
				else
					upButton.setVisibility(View.VISIBLE);

				// distance is how far the visible bottom sits from the content's bottom, and
				// within 30 pixels either way the down arrow hides. Example: content 1000, view
				// 300, t 690 gives -10, so it hides.
				int distance = t - colorContainer.getHeight() + colorScrollView.getHeight();
				if (distance < 30 && distance > -30)
					downButton.setVisibility(View.INVISIBLE);
				else
					downButton.setVisibility(View.VISIBLE);
			}
		});

	}

	public synchronized static ColorMgr getInstance() {
		if (instance == null) {
			instance = new ColorMgr();
		}
		return instance;
	}

	public void addView(SelectItem selectItem) {
		// Recomputed here in case the avatar size was still zero when the constructor ran.
		if (CommicApplication.ColorItemHeight == 0 || CommicApplication.ColorItemWidth == 0) {
			CommicApplication.ColorItemHeight = CommicApplication.AvatarHeight / 7;
			CommicApplication.ColorItemWidth = CommicApplication.AvatarWidth / 7;
		}
		Context context = CommicApplication.getContext();

		SelectItemView selectItemView = new SelectItemView(context);

		int drawableSize = Math.min(CommicApplication.ColorItemHeight, CommicApplication.ColorItemWidth);

		Bitmap bitmap = selectItem.getBitmap();

		if (bitmap == null) {
			// texture name holds the color as hex after a two-character prefix
			String name = selectItem.getTexName();
			// Example: a hex tail FF8800 parses to 0xFF8800. A tail that is not hex makes
			// Integer.parseInt throw NumberFormatException.
			int color = Integer.parseInt(name.substring(2, name.length()), 16);
			LogHelper.d(TAG, "iValue: " + color);
			LogHelper.i(TAG, "CommicApplication.ColorItemHeight: " + CommicApplication.ColorItemHeight);
			LogHelper.i(TAG, "CommicApplication.ColorItemWidth: " + CommicApplication.ColorItemWidth);

			// Forcing the alpha byte to full makes a six-digit RGB value an opaque ARGB color.
			color = 0xff000000 | color;
			ShapeDrawable Idrawable = new ShapeDrawable(circleShape);
			Idrawable.setIntrinsicHeight(drawableSize);
			Idrawable.setIntrinsicWidth(drawableSize);
			Paint mPaint = Idrawable.getPaint();
			mPaint.setColor(color);

			// white circles get a gray border so they stay visible
			LayerDrawable drawable;
			// -1 is 0xFFFFFFFF, opaque white, the only color that gets the border layer.
			if (color == -1) {
				drawable = new LayerDrawable(new Drawable[] { Idrawable, borderDrawable });
			} else {
				drawable = new LayerDrawable(new Drawable[] { Idrawable });
			}
			selectItemView.setResource(drawable, selectItem);

		} else {
			selectItemView.setResource(bitmap, selectItem);
		}

		selectItemView.setBackgroundColor(Color.TRANSPARENT);
		selectItemView.setListener(itemSelectListener);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(drawableSize, drawableSize);
		// 5 dp converted to pixels, for example 15 pixels at density 3.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, CommicApplication.getContext().getResources().getDisplayMetrics());
		params.setMargins(margin, margin, margin, margin);
		selectItemView.setParams(params, SelectItemView.SelectPosition.CENTER);

		colorContainer.addView(selectItemView);
	}

	public void showBar() {
		colorView.setVisibility(View.VISIBLE);
	}

	public void clear() {
		colorContainer.removeAllViews();
		colorView.setVisibility(View.INVISIBLE);
	}

	public void release() {
		// Only the static reference is cleared; the views and listeners keep their state, and the
		// next getInstance builds a fresh ColorMgr.
		instance = null;
	}

	
}
