/*
 * Builds the overlay that covers the camera or photo area: a translucent top shade, the comic
 * image at full width, and a bottom container that shows one of three tool panels (rotation
 * buttons, zoom buttons, or a scrolling strip of filter previews). The constructor only creates
 * the views. generateView must run once the available height is known, because it derives the
 * shade height from the bitmap's aspect and sizes every panel from it. performPicOperate picks the
 * visible panel, and every button or filter tap is passed as an integer code to the
 * ComicSurface.ComicSurfaceListener given to setListener, which must be set before any tap.
 */
package air.mobi.xy3d.comics.camera;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.SelectItemView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lightbox.android.photoprocessing.PhotoProcessing;

@SuppressLint("NewApi")
public class ComicCoverView extends LinearLayout implements OnClickListener {

    private static final String TAG = ComicCoverView.class.getSimpleName();
    /**
     * Number of filter previews built. Each index from 0 to 11 is both the filter passed to
     * PhotoProcessing.filterPhoto and the type sent to the listener when that preview is tapped.
     */
    private static final int RENDER_COUNT = 12;
    /**
     * The PIC_* values are the codes performPicOperate accepts to choose the bottom panel.
     */
    public static final int PIC_ROTATE_PRESS = 1;
    public static final int PIC_SCALE_PRESS = 2;
    public static final int PIC_PROCESS_PRESS = 3;
    private int mMarginTop;
    private int mMarginSide;
    private ImageView mComicView;
    private Bitmap mBitmap;
    private HorizontalScrollView mScrollView;
    private LinearLayout mSelectLayout;
    private int mSelectLayoutHeight;
    private SelectItemView mSelectItemView;
    /**
     * Height of the top shade and of the bottom panel container. It is set by generateView and
     * read by ComicSurface.save to crop the top shade off the saved picture.
     */
    public int mShadeHeight;
    /**
     * One params object shared by the filter strip, zoom panel and rotate panel, so all three have
     * the same height and sit on the container's bottom edge.
     */
    private RelativeLayout.LayoutParams mSelectLayoutParams;
    private View mZoomView;
    private LayoutInflater mLayoutInflater;
    private View mRotateView;
    private RelativeLayout mLayout;
    /**
     * Height in pixels of the shade strip that ComicSurface puts above the live camera preview.
     */
    public static final int BLACK_HEIGHT = 20;

    public ComicCoverView(Context context, Bitmap bitmap) {
        super(context);
        init(bitmap);

    }

    public ComicCoverView(Context context, AttributeSet attrs, int defStyle, Bitmap bitmap) {
        super(context, attrs, defStyle);
        init(bitmap);
    }

    public ComicCoverView(Context context, AttributeSet attrs, Bitmap bitmap) {
        super(context, attrs);
        init(bitmap);
    }

    /**
     * Only creates and configures the views. Nothing is added to this layout until generateView
     * runs.
     */
    private void init(Bitmap bitmap) {
        mMarginSide = 0;
        setOrientation(LinearLayout.VERTICAL);
        mBitmap = bitmap;
        mComicView = new ImageView(getContext());
        mComicView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mComicView.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lllp.setMargins(mMarginSide, 0, mMarginSide, 0);
        mComicView.setImageBitmap(mBitmap);
        mComicView.setLayoutParams(lllp);

        mScrollView = new HorizontalScrollView(getContext());

        mLayout = new RelativeLayout(getContext());

        mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());

    }

    /**
     * The shade is half of the height left over once the bitmap is scaled to screen width, plus
     * one pixel. For example, with height 1600, screen width 1080 and a 600x400 bitmap:
     * 1080*400/600 = 720, then (1600-720)/2+1 = 441.
     */
    public void generateView(int height) {
        mShadeHeight = (height - CommicApplication.ScreenWidth * mBitmap.getHeight() / mBitmap.getWidth()) / 2
                + 1;
        addCoverView(this, mShadeHeight, 0.7f);
        measureSize();
        // tall screens use a smaller share of the shade for the selection bar
        int tRatio = 2;
        if ((float) CommicApplication.ScreenHeight / CommicApplication.ScreenWidth > 1.64f) {
            tRatio = 2;
        } else {
            tRatio = 3;
        }
        // Integer division truncates. A shade of 441 with tRatio 2 gives 882/3 = 294, and with
        // tRatio 3 the bar fills the whole shade.
        mSelectLayoutHeight = mShadeHeight * tRatio / 3;
        mSelectLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mSelectLayoutHeight);
        mSelectLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // These calls must come after mSelectLayoutHeight and mSelectLayoutParams are set, because
        // each panel is sized from them.
        generatePicProcessLayout();
        generatePicScaleLayout();
        generatePicRotateLayout();

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mShadeHeight);
        mLayout.setLayoutParams(llp);
        mLayout.setBackgroundColor(mLayout.getResources().getColor(R.color.base_bg_transparent));

        // Added last, so the vertical order is: top shade, comic image, bottom panel container.
        addView(mLayout);
    }

    /**
     * Adds the image right after the top shade that generateView has just added. Calling it before
     * addCoverView would put the image above the shade.
     */
    private void measureSize() {
        mMarginTop = 0;
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        flp.setMargins(0, mMarginTop, 0, 0);
        this.setLayoutParams(flp);

        this.addView(mComicView);

    }

    private void generatePicProcessLayout() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackgroundColor(Color.BLACK);

        Bitmap bitmap = ResourceUtil.getBitmapByDpi("ComicImgs/camera/filter@2x.png");
        String[] name_array = getResources().getStringArray(R.array.picprocess_array);
        // The preview image takes three quarters of the bar height, and its width keeps the sample
        // bitmap's aspect ratio. For example, a 294 px bar gives 220 px images.
        int imageHeight = mSelectLayoutHeight * 3 / 4;
        int imageWidth = imageHeight * bitmap.getWidth() / bitmap.getHeight() - 1;

        // one preview item per filter, rendered from the sample image
        for (int i = 0; i < RENDER_COUNT; i++) {
            SelectItemView siv = new SelectItemView(getContext());
            // Every preview is rendered from the same sample bitmap. The filter index becomes the
            // item type that itemSelectListener later forwards.
            Bitmap bm = PhotoProcessing.filterPhoto(bitmap, i, false);
            SelectItem item = new SelectItem();
            item.setType(i);

            siv.setResource(bm, item);
            siv.setListener(itemSelectListener);
            siv.setParams(imageWidth, mSelectLayoutHeight, SelectItemView.SelectPosition.RIGHT_BOTTOM);
            // The picprocess_array resource must hold at least RENDER_COUNT names, or this index
            // goes out of bounds.
            siv.setText(name_array[i], Color.WHITE, Color.BLACK);
            // The label gets the bar height left below the image, for example 294-220-1 = 73.
            siv.setTextParam(mSelectLayoutHeight - imageHeight - 1);
            siv.setImagePara(imageWidth, imageHeight);
            linearLayout.addView(siv);
        }
        mScrollView.addView(linearLayout);
        mScrollView.setLayoutParams(mSelectLayoutParams);
    }

    private void generatePicScaleLayout() {

        mZoomView = mLayoutInflater.inflate(R.layout.camera_zoom, null);
        mZoomView.setLayoutParams(mSelectLayoutParams);
        mZoomView.findViewById(R.id.zoom_confirm).setOnClickListener(this);
        mZoomView.findViewById(R.id.zoom_revert).setOnClickListener(this);
    }

    private void generatePicRotateLayout() {

        mRotateView = mLayoutInflater.inflate(R.layout.camera_rotate, null);
        mRotateView.setLayoutParams(mSelectLayoutParams);
        mRotateView.findViewById(R.id.rotate_1).setOnClickListener(this);
        mRotateView.findViewById(R.id.rotate_2).setOnClickListener(this);
        mRotateView.findViewById(R.id.rotate_3).setOnClickListener(this);
        mRotateView.findViewById(R.id.rotate_4).setOnClickListener(this);
        mRotateView.findViewById(R.id.rotate_revert).setOnClickListener(this);
    }

    public void performPicOperate(int i) {

        // Each panel view is reused, and a view can have only one parent. Clearing first keeps a
        // panel from being added a second time.
        mLayout.removeAllViews();

        switch (i) {
            case PIC_ROTATE_PRESS:
                mLayout.addView(mRotateView);
                break;
            case PIC_SCALE_PRESS:
                mLayout.addView(mZoomView);
                break;
            case PIC_PROCESS_PRESS:
                mLayout.addView(mScrollView);
                break;

            // An unknown code leaves the container empty.
            default:
                break;
        }

    }

    /**
     * Shows the busy dialog, clears the old selection, marks the tapped preview and forwards its
     * filter index. Tapping the preview that is already selected only deselects it and sends
     * nothing.
     */
    SelectItemView.ItemSelectListener itemSelectListener = new SelectItemView.ItemSelectListener() {

        @Override
        public void onClick(int resid, SelectItemView view) {
            BusyDialog.createDialog().show();
            if (mSelectItemView != null) {
                mSelectItemView.setState(false);
            }

            // The previous item was deselected just above, so a second tap on the same item acts
            // as a toggle off.
            if (mSelectItemView == view) {
                BusyDialog.disappear();
                return;
            }
            mSelectItemView = view;
            mSelectItemView.setState(true);

            SelectItem item = (SelectItem) view.getSelectItem();

            // Throws if setListener has not been called yet.
            mComicSurfaceListener.picOperate(item.getType());
            BusyDialog.disappear();
        }

    };

    private ComicSurface.ComicSurfaceListener mComicSurfaceListener;

    /**
     * The third and fourth arguments become the left and right margins of the comic image.
     */
    public void setLayout(int top, int bottom, int slr, int sly) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(slr, top, sly, bottom);
        mComicView.setLayoutParams(layoutParams);
    }

    /**
     * Always 0, since measureSize sets mMarginTop to 0 and nothing else changes it.
     */
    public int getLayoutMarginTop() {
        return mMarginTop;
    }

    public int getLayoutMarginSide() {
        return mMarginSide;
    }

    public ImageView getImageView() {
        return mComicView;
    }

    /**
     * A null matrix keeps the current image matrix, and only the bitmap is replaced.
     */
    public void setImage(Bitmap bitmap, Matrix matrix) {
        if (matrix != null) {
            mComicView.setImageMatrix(matrix);
        }

        mBitmap = bitmap;
        mComicView.setImageBitmap(bitmap);
    }

    /**
     * Appends a full-width strip of the given height in the base_bg colour with the given alpha.
     * Both this view and ComicSurface use it for their shades.
     */
    public static void addCoverView(LinearLayout linearLayout, int height, float alpha) {
        {
            View v = new View(CommicApplication.getContext());
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    height);
            v.setLayoutParams(topParams);
            v.setBackgroundColor(linearLayout.getResources().getColor(R.color.base_bg));
            v.setAlpha(alpha);

            linearLayout.addView(v);
        }
    }

    @Override
    public void onClick(View v) {
        // Rotate buttons map to -1001 to -1004, rotate revert to -1005 and zoom revert to -1006.
        // ComicSurface.touchImageHandler picks these codes out before they reach the filter
        // handling.
        switch (v.getId()) {
            case R.id.rotate_revert:
                mComicSurfaceListener.picOperate(-1005);
                break;
            case R.id.rotate_1:

                mComicSurfaceListener.picOperate(-1001);
                break;
            case R.id.rotate_2:

                mComicSurfaceListener.picOperate(-1002);

                break;
            case R.id.rotate_3:

                mComicSurfaceListener.picOperate(-1003);

                break;
            case R.id.rotate_4:

                mComicSurfaceListener.picOperate(-1004);
                break;
            case R.id.zoom_revert:

                mComicSurfaceListener.picOperate(-1006);

                break;
            case R.id.zoom_confirm:

                // Confirming the zoom hides every panel and lets the surface reset its label and
                // re-enable touch dispatch.
                mLayout.removeAllViews();
                mComicSurfaceListener.revertUI();
                break;

            default:
                break;
        }
    }


    public void setListener(ComicSurface.ComicSurfaceListener comicSurfaceListener) {
        mComicSurfaceListener = comicSurfaceListener;

    }
}
