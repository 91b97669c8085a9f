/*
 * Keeps a movable, scalable and rotatable edit box that is drawn on a Canvas. The box has a delete
 * corner, a zoom-and-rotate corner and up to three optional buttons, and it frames content that
 * subclasses draw. initParam sizes and centres the box once the subclass has set mEditWidth and
 * mEditHeight. After that, onTouchEvent turns touches into a drag, a one- or two-finger scale and
 * rotation, or a button press, and draw paints the current state. Every size or position change
 * updates the outer rect and the inset content rect, then calls onSizePositionChanged. Results are
 * passed out through ContainerLisitenr and OnClickListener.
 */
package air.mobi.xy3d.comics.edit;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.render.RenderConst;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;

abstract public class EditModel implements EditConstants {

	/**
	 * Button states share mMode with the gesture states below; the values 16–19 sit apart from
	 * 0–3, so one field can hold either kind.
	 */
	private static final int B_CENTER_BOTTOM = 19;
	private static final int B_DEL = 16;
	private static final int B_LEFT_BOTTOM = 18;
	private static final int B_RIGHT_TOP = 17;
	private static final int G_DRAG = 1;
	private static final int G_NONE = 0;
	private static final int G_ZOOM_ONE = 2;
	private static final int G_ZOOM_TWO = 3;

	/**
	 * Size of the outer box: the content size plus two thirds of an icon on each side, so the
	 * corner icons fit inside it. With content 200 and icon 60 it is 280.
	 */
	private float mRectFWidth;// inclue circle,but not include circle's half
	private float mRectFHeight;// incluede circle,but not include circle's half
	protected float mEditWidth;// not inclue circle
	protected float mEditHeight;// not include circle
	protected float x_scale;// not include circle's len
	protected float y_scale;// not include cicle's len
	/**
	 * Set by initParam. Until then it is -1, which would flip the sign of every touch coordinate,
	 * so initParam must run before touches arrive.
	 */
	protected float initZoom = -1f;
	/**
	 * Top-left corner of the outer box, in the same scaled space as touch points and before
	 * rotation.
	 */
	private float mRectX;
	private float mRectY;

	protected float mContentX;// relative to the container, but not time the initZoom
	protected float mContentY;
	protected float mContentWidth;
	protected float mContentHeight;

	private boolean mIsSelected = false;// true seleced,false unseleceed
	/**
	 * Clockwise rotation in degrees that draw applies around the box centre; the hit tests undo
	 * it.
	 */
	private float mDegree = 0.0F;

	/**
	 * Current touch state. It is set on ACTION_DOWN and reset to G_NONE on up or cancel, and while
	 * it holds a button state, draw dims that button.
	 */
	private int mMode = G_NONE;// gesture mode
	/**
	 * Pointer ids of the tracked fingers; -1 means none.
	 */
	private int mID1 = -1;
	private int mID2 = -1;
	private PointF mPointF1 = new PointF();
	private PointF mPointF2 = new PointF();
	/**
	 * Baselines for incremental updates: each move scales by the ratio to mDistance and rotates by
	 * the change from mGestureDegree, then stores the new values.
	 */
	private float mDistance = 0.0F;
	private float mGestureDegree = 0.0F;
	/**
	 * mTapPointF is the down point of the current touch; mFirstTapPointF and mTapTime record the
	 * previous tap for double-tap detection.
	 */
	private PointF mTapPointF = new PointF();
	private PointF mFirstTapPointF = new PointF();
	private long mTapTime = 0;

	private Bitmap mDelBitmap = null;
	private Bitmap mRightTopBitmap = null;
	private Bitmap mLeftBottomBitmap = null;
	private Bitmap mCenterBottomBitmap = null;
	private Bitmap mZoomBitmap = null;
	private float mIconSize = 100.0F;

	private float mDashWidth = 5.0F;
	/**
	 * Converted from 10 dip to pixels in the constructor. inConainter keeps the box only while
	 * more than this margin of it overlaps the canvas.
	 */
	private int mTolerance = 10;// include the icon and the image

	private Paint mIconPaint = null;
	private Paint mSelectRectPaint = null;
	private ColorMatrixColorFilter mColorMatrixColorFilter = null;

	private ContainerLisitenr mContainer;

	public EditModel() {
		// Icon size becomes 40 dip here and is later multiplied by the zoom in initParam.
		mIconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, CommicApplication.getContext()
				.getResources().getDisplayMetrics());
		mDashWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, CommicApplication.getContext()
				.getResources().getDisplayMetrics());
		mTolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTolerance, CommicApplication
				.getContext().getResources().getDisplayMetrics());

		mDelBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/paster/delete.png");
		mZoomBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/paster/zoom.png");

		mSelectRectPaint = new Paint();
		mSelectRectPaint.setColor(Color.WHITE);
		mSelectRectPaint.setStyle(Paint.Style.STROKE);
		mSelectRectPaint.setStrokeWidth(mDashWidth);
		mSelectRectPaint.setAntiAlias(true);
		// Dashes and gaps are each three stroke widths long.
		mSelectRectPaint.setPathEffect(new DashPathEffect(new float[] { mDashWidth * 3, mDashWidth * 3 }, 0));

		mIconPaint = new Paint();
		mIconPaint.setAntiAlias(true);
		mIconPaint.setFilterBitmap(true);

		// Pressed-state filter: it multiplies red, green and blue by 0.5 and keeps alpha, which
		// darkens the icon under the finger.
		mColorMatrixColorFilter = new ColorMatrixColorFilter(new float[] { 0.5f, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0,
				0.5f, 0, 0, 0, 0, 0, 1, 0 });
	}

	/**
	 * Expects mEditWidth and mEditHeight to be set and nonzero, since x_scale and y_scale divide
	 * by them. mIconSize is multiplied in place, so each further call scales the icons again.
	 * Example: with edit size 200×100, edit scale 1 and icon 60, the box is 280×180 at (drawX-140,
	 * drawY-90), and the content rect is 200×100, set 40 in from that corner.
	 */
	public final void initParam(float aZoom, float drawX, float drawY) {
		mIconSize *= aZoom;
		mRectFWidth = mEditWidth * RenderConst.getkEditScale() + mIconSize * 4.0f / 3;
		mRectFHeight = mEditHeight * RenderConst.getkEditScale() + mIconSize * 4.0f / 3;

		mRectX = drawX - mRectFWidth / 2;
		mRectY = drawY - mRectFHeight / 2;

		initZoom = aZoom;
		x_scale = (mRectFWidth - mIconSize * 4.0f / 3) / mEditWidth;
		y_scale = (mRectFHeight - mIconSize * 4.0f / 3) / mEditHeight;
		mContentX = mRectX + mIconSize * 2.0f / 3;
		mContentY = mRectY + mIconSize * 2.0f / 3;
		mContentWidth = mRectFWidth - mIconSize * 4.0f / 3;
		mContentHeight = mRectFHeight - mIconSize * 4.0f / 3;
		onSizePositionChanged();
	}

	public final void setContainer(ContainerLisitenr aContainer) {
		mContainer = aContainer;
	}

	public final ContainerLisitenr getContainer() {
		return mContainer;
	}

	public final void setIsSelected(boolean aIsSelected) {
		mIsSelected = aIsSelected;
	}

	/**
	 * Subclasses may return false to hide the model; draw honours this only while the model is
	 * selected.
	 */
	public boolean checkDraw() {
		return true;
	}

	public final void draw(Canvas canvas) {
		// Returns early only when checkDraw is false and the model is selected; an unselected
		// model is always drawn.
		if (!checkDraw() && mIsSelected) {// no draw
			return;
		}

		canvas.save();// matrix

		// Rotates about the outer box centre. save and restore keep the rotation from reaching
		// later drawing, and drawContent runs inside them so the content turns too.
		if (mDegree != 0.0F) {
			canvas.rotate(mDegree, mRectX + mRectFWidth / 2, mRectY + mRectFHeight / 2);
		}

		// The dashed frame runs through the icon centres, half an icon in from the outer box.
		if (mIsSelected) {
			// draw rect
			canvas.drawRect(mRectX + mIconSize / 2, mRectY + mIconSize / 2, mRectX + mRectFWidth - mIconSize / 2, mRectY
					+ mRectFHeight - mIconSize / 2, mSelectRectPaint);
			// draw del icon
			if (mMode == B_DEL) {
				// Each icon is darkened while mMode holds the button state that belongs to it.
				mIconPaint.setColorFilter(mColorMatrixColorFilter);
			} else {
				mIconPaint.setColorFilter(null);
			}
			canvas.drawBitmap(mDelBitmap, null,
					new RectF(mRectX, mRectY, mRectX + mIconSize, mRectY + mIconSize), mIconPaint);

			// This bitmap is drawn in the bottom-left corner, and the B_LEFT_BOTTOM state darkens
			// it.
			if (mRightTopBitmap != null) {
				if (mMode == B_LEFT_BOTTOM) {
					mIconPaint.setColorFilter(mColorMatrixColorFilter);
				} else {
					mIconPaint.setColorFilter(null);
				}
				canvas.drawBitmap(mRightTopBitmap, null, new RectF(mRectX, mRectY + mRectFHeight - mIconSize, mRectX
						+ mIconSize, mRectY + mRectFHeight), mIconPaint);
			}

			// This bitmap sits in the top-right corner and is matched by B_RIGHT_TOP.
			if (mLeftBottomBitmap != null) {
				if (mMode == B_RIGHT_TOP) {
					mIconPaint.setColorFilter(mColorMatrixColorFilter);
				} else {
					mIconPaint.setColorFilter(null);
				}
				canvas.drawBitmap(mLeftBottomBitmap, null, new RectF(mRectX + mRectFWidth - mIconSize, mRectY, mRectX
						+ mRectFWidth, mRectY + mIconSize), mIconPaint);
			}

			if (mCenterBottomBitmap != null) {
				if (mMode == B_CENTER_BOTTOM) {
					mIconPaint.setColorFilter(mColorMatrixColorFilter);
				} else {
					mIconPaint.setColorFilter(null);
				}
				// Centred horizontally on the box and vertically on its bottom edge, so half of
				// the icon hangs below the box.
				canvas.drawBitmap(mCenterBottomBitmap, null, new RectF((mRectX * 2 + mRectFWidth - mIconSize) / 2, mRectY
						+ mRectFHeight - mIconSize / 2, (mRectX * 2 + mRectFWidth + mIconSize) / 2, mRectY
						+ mRectFHeight + mIconSize / 2), mIconPaint);

			}
			// draw zoom and rotation icon
			if (mMode == G_ZOOM_ONE) {
				mIconPaint.setColorFilter(mColorMatrixColorFilter);
			} else {
				mIconPaint.setColorFilter(null);
			}
			// The zoom icon fills the bottom-right corner and is darkened during a one-finger
			// zoom.
			canvas.drawBitmap(mZoomBitmap, null, new RectF(mRectX + mRectFWidth - mIconSize, mRectY + mRectFHeight
					- mIconSize, mRectX + mRectFWidth, mRectY + mRectFHeight), mIconPaint);
		}

		drawContent(canvas);

		canvas.restore();
	}

	protected void drawContent(Canvas canvas) {

	}

	/**
	 * Touch points are multiplied by initZoom to reach the box's coordinate space. Returns true
	 * only when an ACTION_DOWN lands inside the box; every other event updates state and returns
	 * false.
	 */
	public final boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() * initZoom;
		float y = event.getY() * initZoom;

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (inRect(x, y)) {
				mID1 = event.getPointerId(0);
				mPointF1.set(x, y);
				mTapPointF.set(x, y);

				if (mIsSelected) {// selected
					// The order of these tests sets which corner wins where hit areas overlap:
					// zoom first, then delete, then the optional buttons, else drag. A corner
					// button is live when the bitmap that draw puts in that corner is set.
					if (inZoom(x, y)) {// rotation and zoom
						mMode = G_ZOOM_ONE;
						// One-finger zoom measures from the finger to the box centre. scaleContent
						// keeps that centre fixed, so later moves compare against the same point.
						mDistance = PointF.length(mPointF1.x - mRectX - mRectFWidth / 2, mPointF1.y - mRectY
								- mRectFHeight / 2);
						mGestureDegree = calDegree(mPointF1, new PointF(mRectX + mRectFWidth / 2, mRectY
								+ mRectFHeight / 2));
					} else if (inDel(x, y)) {
						mMode = B_DEL;
					} else if (mRightTopBitmap != null && inLeftBottom(x, y)) {
						mMode = B_LEFT_BOTTOM;
					} else if (mLeftBottomBitmap != null && inRightTop(x, y)) {
						mMode = B_RIGHT_TOP;
					} else if (mCenterBottomBitmap != null && inCenterBottom(x, y)) {
						mMode = B_CENTER_BOTTOM;
					} else {// drag
						mMode = G_DRAG;
					}
				} else {// not selected,drag
					mMode = G_DRAG;
				}

				return true;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			switch (mMode) {
			case G_DRAG: {
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (mID1 == event.getPointerId(i)) {
						// Moves the box by the finger's step since the last event: a finger going
						// from 100 to 110 with mRectX at 50 gives 60.
						setPosition(event.getX(i) * initZoom - mPointF1.x + mRectX, event.getY(i) * initZoom - mPointF1.y
								+ mRectY);
						mPointF1.set(event.getX(i) * initZoom, event.getY(i) * initZoom);
						break;
					}
				}

				break;
			}
			case G_ZOOM_ONE: {
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (mID1 == event.getPointerId(i)) {
						mPointF1.set(event.getX(i) * initZoom, event.getY(i) * initZoom);
						break;
					}
				}

				float distance = PointF.length(mPointF1.x - mRectX - mRectFWidth / 2,
						mPointF1.y - mRectY - mRectFHeight / 2);
				// Scales by the ratio of the new radius to the old one: going from 100 to 120
				// scales by 1.2.
				if (distance != mDistance) {
					float multiple = distance / mDistance;
					scaleContent(multiple);
					mDistance = distance;
				}

				float gestureDegree = calDegree(mPointF1, new PointF(mRectX + mRectFWidth / 2, mRectY + mRectFHeight
						/ 2));
				if (gestureDegree != mGestureDegree) {
					// calDegree grows counterclockwise on screen while Canvas.rotate turns
					// clockwise, hence the negated change.
					mDegree += (gestureDegree - mGestureDegree) * -1;
					mGestureDegree = gestureDegree;
				}
				break;
			}
			case G_ZOOM_TWO: {// gesture zoom and rotation
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (mID1 == event.getPointerId(i)) {
						mPointF1.set(event.getX(i) * initZoom, event.getY(i) * initZoom);
					} else if (mID2 == event.getPointerId(i)) {
						mPointF2.set(event.getX(i) * initZoom, event.getY(i) * initZoom);
					}
				}

				// Two-finger mode uses the distance and angle between the two fingers instead of
				// the box centre.
				float distance = PointF.length(mPointF2.x - mPointF1.x, mPointF2.y - mPointF1.y);
				if (distance != mDistance) {
					float multiple = distance / mDistance;
					scaleContent(multiple);
					mDistance = distance;
				}

				float gestureDegree = calDegree(mPointF1, mPointF2);
				if (gestureDegree != mGestureDegree) {
					mDegree += (gestureDegree - mGestureDegree) * -1;
					mGestureDegree = gestureDegree;
				}
				break;
			}
			case B_DEL: {
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (mID1 == event.getPointerId(i)) {
						mPointF1.set(event.getX(i) * initZoom, event.getY(i) * initZoom);
						break;
					}
				}

				// Sliding off the button drops to G_NONE, so the release triggers nothing.
				// B_CENTER_BOTTOM has no such case and fires on release wherever the finger ends.
				if (!inDel(mPointF1.x, mPointF1.y)) {// drag outer the rect
					mMode = G_NONE;
				}
				break;
			}

			case B_RIGHT_TOP: {
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (mID1 == event.getPointerId(i)) {
						mPointF1.set(event.getX(i) * initZoom, event.getY(i) * initZoom);
						break;
					}
				}

				if (!inRightTop(mPointF1.x, mPointF1.y)) {// drag outer the rect
					mMode = G_NONE;
				}
				break;
			}
			case B_LEFT_BOTTOM: {
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (mID1 == event.getPointerId(i)) {
						mPointF1.set(event.getX(i) * initZoom, event.getY(i) * initZoom);
						break;
					}
				}

				if (!inLeftBottom(mPointF1.x, mPointF1.y)) {// drag outer the rect
					mMode = G_NONE;
				}
				break;
			}

			default:
				break;
			}

			break;
		}

		case MotionEvent.ACTION_UP: {
			switch (mMode) {// contrary to the ACTION_DOWN

			// After a one-finger zoom the container is asked to redraw.
			case G_ZOOM_ONE: {
				mContainer.redraw();
				break;
			}

			case B_DEL: {
				mContainer.deleteEditModel();
				break;
			}

			case B_RIGHT_TOP: {
				if (mListener != null) {
					mListener.onRightTopButtonClick();
				}
				break;
			}

			case B_LEFT_BOTTOM: {
				if (mListener != null) {
					mListener.onLeftBottomButtonClick();
				}
				break;
			}

			case B_CENTER_BOTTOM: {
				if (mListener != null) {
					mListener.onCenterBottomClick();
				}
				break;
			}

			case G_DRAG: {
				x = event.getX() * initZoom;
				y = event.getY() * initZoom;
				// A tap is a release within 10 units of the down point. A double tap must also
				// land within 30 units of the previous tap and under 500 ms after it; otherwise
				// this tap becomes the reference for the next one.
				if (Math.abs(x - mTapPointF.x) <= 10 && Math.abs(y - mTapPointF.y) <= 10) {// tap
					if (Math.abs(x - mFirstTapPointF.x) <= 30 && Math.abs(y - mFirstTapPointF.y) <= 30
							&& System.currentTimeMillis() - mTapTime < 500) {// doubletap
						if (mListener != null) {
							mListener.onDoubleTapClick();
						}
					} else {
						mFirstTapPointF.set(x, y);
						mTapTime = System.currentTimeMillis();
					}
				}
				break;
			}
			default: {
			}
			}
			// Runs for every mode: a box left with too little overlap with the canvas is removed
			// through the quiet delete path.
			if (!inConainter()) {// delete the rect
				getContainer().deleteEditModelQuietly();
			}
			mMode = G_NONE;
			mID2 = -1;
			mID1 = -1;
			// thumbUp lets subclasses react to the end of a touch, on both release and cancel.
			thumbUp();
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			// Cancel only resets state; no button or tap action fires.
			mMode = G_NONE;
			mID2 = -1;
			mID1 = -1;
			thumbUp();
			break;
		}

		case MotionEvent.ACTION_POINTER_DOWN: {
			// A second finger starts two-finger zoom only while dragging, and only if it lands
			// inside the box.
			if (mMode == G_DRAG) {
				x = event.getX(event.getActionIndex()) * initZoom;
				y = event.getY(event.getActionIndex()) * initZoom;
				if (inRect(x, y)) {
					mID2 = event.getPointerId(event.getActionIndex());
					mPointF2.set(x, y);

					mDistance = PointF.length(mPointF2.x - mPointF1.x, mPointF2.y - mPointF1.y);

					// Orders the pair so mPointF1 is the left finger at the start. The angle
					// baseline is taken after the swap, so later moves use the same order.
					if (mPointF1.x > mPointF2.x) {// swap
						int tmpID = mID1;
						mID1 = mID2;
						mID2 = tmpID;

						PointF tmpPointF = mPointF1;
						mPointF1 = mPointF2;
						mPointF2 = tmpPointF;
					}

					mGestureDegree = calDegree(mPointF1, mPointF2);

					mMode = G_ZOOM_TWO;
				}
			}

			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {
			if (mMode == G_ZOOM_TWO) {
				// If the first finger lifts, the second takes over dragging from its last
				// position, so the next step has no jump. Any other pointer lifting leaves the
				// mode unchanged.
				int tmpID = event.getPointerId(event.getActionIndex());
				if (tmpID == mID1) {
					mMode = G_DRAG;

					mID1 = mID2;
					mID2 = -1;

					mPointF1.set(mPointF2);
				} else if (tmpID == mID2) {
					mMode = G_DRAG;
					mID2 = -1;
				}
			}
			break;
		}
		}
		return false;
	}

	protected void thumbUp() {

	}

	/**
	 * Called after every size or position change, including initParam.
	 */
	protected void onSizePositionChanged() {
	}

	/**
	 * Setting a bitmap both shows the button and enables its hit test; this one appears in the
	 * bottom-left corner.
	 */
	protected final void setRightTopBitmap(Bitmap aBitmap) {
		mRightTopBitmap = aBitmap;
	}

	/**
	 * Shown in the top-right corner.
	 */
	protected final void setLeftBottomBitmap(Bitmap aBitmap) {
		mLeftBottomBitmap = aBitmap;
	}

	/**
	 * Shown on the middle of the bottom edge.
	 */
	protected final void setCenterBottomBitmap(Bitmap aBitmap) {
		mCenterBottomBitmap = aBitmap;
	}

	/**
	 * Moves the box without resizing, so content size and the scales stay as they are.
	 */
	private void setPosition(float drawX, float drawY) {
		mRectX = drawX;
		mRectY = drawY;

		mContentX = mRectX + mIconSize * 2.0f / 3;
		mContentY = mRectY + mIconSize * 2.0f / 3;
		onSizePositionChanged();
	}

	/**
	 * Scales about the box centre, then clamps. If the content height drops below half the initial
	 * edit height, both sides snap to half size. If the outer height exceeds the canvas height, it
	 * is capped and the width follows the edit aspect ratio. With edit height 200, edit scale 1
	 * and icon 60, the smallest outer height is 100 + 80 = 180.
	 */
	private void scaleContent(float multipe) {
		float drawX = mRectX + mRectFWidth / 2;
		float drawY = mRectY + mRectFHeight / 2;

		mRectFWidth *= multipe;
		mRectFHeight *= multipe;

		if (mRectFHeight - mIconSize * 4.0f / 3 < mEditHeight * RenderConst.getkEditScale() / 2) {
			mRectFHeight = mEditHeight * RenderConst.getkEditScale() / 2 + mIconSize * 4.0f / 3;
			mRectFWidth = mEditWidth * RenderConst.getkEditScale() / 2 + mIconSize * 4.0f / 3;
		} else if (mRectFHeight > RenderConst.getkEditHeight()) {
			mRectFHeight = RenderConst.getkEditHeight();
			mRectFWidth = mRectFHeight * mEditWidth / mEditHeight;
		}

		mRectX = drawX - mRectFWidth / 2;
		mRectY = drawY - mRectFHeight / 2;

		x_scale = (mRectFWidth - mIconSize * 4.0f / 3) / mEditWidth;
		y_scale = (mRectFHeight - mIconSize * 4.0f / 3) / mEditHeight;

		mContentX = mRectX + mIconSize * 2.0f / 3;
		mContentY = mRectY + mIconSize * 2.0f / 3;
		mContentWidth = mRectFWidth - mIconSize * 4.0f / 3;
		mContentHeight = mRectFHeight - mIconSize * 4.0f / 3;

		onSizePositionChanged();
	}

	/**
	 * Rotates the four corners by mDegree, takes their bounding box, and reports false when the
	 * box is within mTolerance of lying fully past any canvas edge. With a tolerance of 20, a box
	 * whose rightmost corner is at x = 15 counts as gone.
	 */
	private boolean inConainter() {
		PointF tmpF1 = getRotatedPointF(mRectX, mRectY);
		PointF tmpF2 = getRotatedPointF(mRectX + mRectFWidth, mRectY);
		PointF tmpF3 = getRotatedPointF(mRectX + mRectFWidth, mRectY + mRectFHeight);
		PointF tmpF4 = getRotatedPointF(mRectX, mRectY + mRectFHeight);
		float maxX = Math.max(tmpF1.x, tmpF2.x);
		maxX = Math.max(maxX, tmpF3.x);
		maxX = Math.max(maxX, tmpF4.x);// right most
		float maxY = Math.max(tmpF1.y, tmpF2.y);
		maxY = Math.max(maxY, tmpF3.y);
		maxY = Math.max(maxY, tmpF4.y);// bottom most
		float minX = Math.min(tmpF1.x, tmpF2.x);
		minX = Math.min(minX, tmpF3.x);
		minX = Math.min(minX, tmpF4.x);// left most
		float minY = Math.min(tmpF1.y, tmpF2.y);
		minY = Math.min(minY, tmpF3.y);
		minY = Math.min(minY, tmpF4.y);// top most

		if (maxX <= mTolerance || minX >= RenderConst.getkEditWidth() - mTolerance || maxY <= mTolerance
				|| minY >= RenderConst.getkEditHeight() - mTolerance) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Angle of the vector from aPoint to bPoint, in 0–360, counterclockwise on screen. With aPoint
	 * at the origin, b at (1,-1) gives 45, (-1,-1) gives 135, (-1,1) gives 225 and (1,1) gives
	 * 315. asin gives the angle to the horizontal, and the branches move it into the right
	 * quadrant.
	 */
	private float calDegree(PointF aPoint, PointF bPoint) {
		float height = Math.abs(bPoint.y - aPoint.y);
		float bevel = PointF.length(bPoint.x - aPoint.x, bPoint.y - aPoint.y);
		float radian = (float) Math.asin(height / bevel);
		float degree = (float) (radian * 180f / Math.PI);
		if (bPoint.x <= aPoint.x) {
			if (bPoint.y <= aPoint.y) {
				degree = 180f - degree;
			} else {
				degree = 180f + degree;
			}
		} else {
			if (bPoint.y > aPoint.y) {
				degree = 360f - degree;
			}
		}
		return degree;
	}

	private boolean inRect(float drawX, float drawY) {// not the padding
		if (mDegree != 0.0F) {
			PointF tmp = getUnrotatePointF(drawX, drawY);
			drawX = tmp.x;
			drawY = tmp.y;
		}

		// Horizontally the box edges are used; vertically the band is widened by amounts tied to
		// the coordinates. With mRectY 100 and height 200, it spans 90 to 330.
		if (drawX < mRectX || drawX > mRectX + mRectFWidth || drawY < mRectY - mRectY / 10.0f
				|| drawY > (mRectY + mRectFHeight) * 11.0f / 10.0f) {
			return false;
		} else {
			return true;
		}
	}

	private boolean inDel(float drawX, float drawY) {
		if (mDegree != 0.0F) {
			PointF tmpF = getUnrotatePointF(drawX, drawY);
			drawX = tmpF.x;
			drawY = tmpF.y;
		}

		// Tests only the far edges of the top-left icon, so points above or left of the box also
		// pass; ACTION_DOWN checks inRect first.
		if (drawX > mRectX + mIconSize || drawY > mRectY + mIconSize) {
			return false;
		} else {
			return true;
		}
	}

	private boolean inZoom(float drawX, float drawY) {
		if (mDegree != 0.0F) {
			PointF tmpF = getUnrotatePointF(drawX, drawY);
			drawX = tmpF.x;
			drawY = tmpF.y;
		}

		// Bottom-right icon square, tested by its near edges only.
		if (drawX < mRectX + mRectFWidth - mIconSize || drawY < mRectY + mRectFHeight - mIconSize) {
			return false;
		} else {
			return true;
		}
	}

	private boolean inLeftBottom(float drawX, float drawY) {
		if (mDegree != 0.0F) {
			PointF tmpF = getUnrotatePointF(drawX, drawY);
			drawX = tmpF.x;
			drawY = tmpF.y;
		}

		// Bottom-left icon square.
		if (drawX > mRectX + mIconSize || drawY < mRectY + mRectFHeight - mIconSize) {
			return false;
		} else {
			return true;
		}
	}

	private boolean inRightTop(float drawX, float drawY) {
		if (mDegree != 0.0F) {
			PointF tmpF = getUnrotatePointF(drawX, drawY);
			drawX = tmpF.x;
			drawY = tmpF.y;
		}

		// Top-right icon square.
		if (drawX < mRectX + mRectFWidth - mIconSize || drawY > mRectY + mIconSize) {
			return false;
		} else {
			return true;
		}
	}

	private boolean inCenterBottom(float drawX, float drawY) {
		if (mDegree != 0.0F) {
			PointF tmpF = getUnrotatePointF(drawX, drawY);
			drawX = tmpF.x;
			drawY = tmpF.y;
		}

		// Both bounds scale with the coordinates. With the box at the origin, 280 wide and tall,
		// and icon 60, it accepts x up to about 181.8 and y from 242.
		if (drawX > ((mRectX * 2 + mRectFWidth) / 2 + mIconSize) * 10 / 11
				|| drawY < (mRectY + mRectFHeight - mIconSize) * 11 / 10) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Maps a screen point into the box's unrotated frame. It finds the point's angle about the
	 * centre in calDegree's convention, adds mDegree, and rebuilds x and y from the radius and the
	 * new angle's quadrant. With mDegree 90, a point 10 below the centre has angle 270, which
	 * becomes 360 and maps to 10 right of the centre.
	 */
	private PointF getUnrotatePointF(float drawX, float drawY) {// undoes the rotation by mDegree
		PointF tmp = new PointF();

		float centerX = mRectX + mRectFWidth / 2;
		float centerY = mRectY + mRectFHeight / 2;
		float xLen = drawX - centerX;
		float yLen = drawY - centerY;
		float bevelLen = PointF.length(xLen, yLen);
		float radian = (float) Math.asin(Math.abs(yLen / bevelLen));
		float degree = (float) (radian * 180f / Math.PI);
		if (xLen > 0) {
			if (yLen > 0) {
				degree = 360f - degree;
			}
		} else {
			if (yLen > 0) {
				degree += 180f;
			} else {
				degree = 180f - degree;
			}
		}

		degree += mDegree;
		// The angle is folded into 0–90 so that sine and the Pythagorean length give unsigned
		// offsets; the quadrant of the full angle picks their signs below.
		float newdegree = Math.abs(degree % 180);
		if (newdegree > 90) {// 0-90
			newdegree = 180 - newdegree;
		}

		newdegree = Math.abs(newdegree);
		float vertLen = (float) Math.sin((float) (newdegree * Math.PI / 180f)) * bevelLen;
		float horiLen = (float) Math.sqrt(Math.pow(bevelLen, 2) - Math.pow(vertLen, 2));

		degree = degree % 360;
		if (degree < 0) {
			degree += 360;
		}

		// set the position
		if (degree <= 90 || degree >= 270) {
			drawX = horiLen + centerX;
		} else {
			drawX = centerX - horiLen;
		}

		if (degree <= 180) {
			drawY = centerY - vertLen;
		} else {
			drawY = centerY + vertLen;
		}

		tmp.set(drawX, drawY);
		return tmp;
	}

	/**
	 * Inverse of getUnrotatePointF: subtracting mDegree gives where a box point appears on screen
	 * after draw's rotation. inConainter uses it for the corners.
	 */
	private PointF getRotatedPointF(float drawX, float drawY) {
		PointF tmp = new PointF();

		float centerX = mRectX + mRectFWidth / 2;
		float centerY = mRectY + mRectFHeight / 2;
		float xLen = drawX - centerX;
		float yLen = drawY - centerY;
		float bevelLen = PointF.length(xLen, yLen);
		float radian = (float) Math.asin(Math.abs(yLen / bevelLen));
		float degree = (float) (radian * 180f / Math.PI);
		if (xLen > 0) {
			if (yLen > 0) {
				degree = 360f - degree;
			}
		} else {
			if (yLen > 0) {
				degree += 180f;
			} else {
				degree = 180f - degree;
			}
		}

		degree -= mDegree;
		float newdegree = Math.abs(degree % 180);
		if (newdegree > 90) {// 0-90
			newdegree = 180 - newdegree;
		}

		newdegree = Math.abs(newdegree);
		float vertLen = (float) Math.sin((float) (newdegree * Math.PI / 180f)) * bevelLen;
		float horiLen = (float) Math.sqrt(Math.pow(bevelLen, 2) - Math.pow(vertLen, 2));

		degree = degree % 360;
		if (degree < 0) {
			degree += 360;
		}

		// set the position
		if (degree <= 90 || degree >= 270) {
			drawX = horiLen + centerX;
		} else {
			drawX = centerX - horiLen;
		}

		if (degree <= 180) {
			drawY = centerY - vertLen;
		} else {
			drawY = centerY + vertLen;
		}

		tmp.set(drawX, drawY);
		return tmp;
	}

	// //////////////////// interface ////////////////////

	public interface ContainerLisitenr {
		/**
		 * Called when a one-finger zoom ends.
		 */
		public void redraw();

		public void requestText(String aContent);

		/**
		 * Called on releasing the delete button.
		 */
		public void deleteEditModel();

		/**
		 * Called when a released box is found off the canvas.
		 */
		public void deleteEditModelQuietly();
	}

	public interface OnClickListener {
		/**
		 * Fired on releasing the top-right button region; the bitmap there comes from
		 * setLeftBottomBitmap.
		 */
		public void onRightTopButtonClick();

		/**
		 * Fired for the bottom-left region, whose bitmap comes from setRightTopBitmap.
		 */
		public void onLeftBottomButtonClick();

		public void onCenterBottomClick();

		/**
		 * Fired on a second tap in drag mode.
		 */
		public void onDoubleTapClick();
	}

	/**
	 * Optional; every callback is skipped while it is null.
	 */
	private OnClickListener mListener = null;

	protected final void setOnClickListener(OnClickListener aListener) {
		mListener = aListener;
	}
}
