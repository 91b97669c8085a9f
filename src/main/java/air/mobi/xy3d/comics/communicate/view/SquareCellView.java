/*
 * A grid cell that shows either an album tile or an image post, chosen by the type given to the
 * constructor. The constructor inflates the matching layout and wires its clicks. setData binds a
 * MediaItemWrapper whose data type matches the cell and sends numbered requests through
 * SquareViewMgr, with the cell itself as the callback. handlerRequest takes each result from
 * BitmapController and places it: request 26 is the post picture, 27 the author icon, 28 the album
 * cover, and 1 and 2 refresh the like state. Album covers are drawn by drawAlbum into a bitmap
 * that the cell keeps and reuses.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.square.AlbumData;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * promotion cell
 * 
 */
public class SquareCellView extends BaseView implements View.OnClickListener {

    /**
     * Only these two type values build a view. Any other value leaves mView null, so generateView
     * returns null.
     */
    public static final int CELL_ALBUM = 0;
    public static final int CELL_IMAGE = 1;

    private static final String TAG = SquareCellView.class.getSimpleName();

    private View mView;

    private int mType;

    private volatile int mId;

    /***************************album view start *******************************************/
    private ImageView mAlbumImageView;
    private ImageView mTagImageView;
    private TextView mTagTextView;
    private TextView mNumTextView;
    /**
     * Half of the screen width after 12dp is taken off, computed once when the class loads. For
     * example, a 1080px screen at density 3 gives (1080 - 36) / 2 = 522.
     */
    private static int WIDTH = (int)((CommicApplication.ScreenWidth - 12 * CommicApplication.getContext()
            .getResources().getDisplayMetrics().density) / 2f);
    /**
     * Photos use a square slot, so the height equals WIDTH.
     */
    private static int PHOTO_HEIGHT = WIDTH;// 质量图的高度
    /**
     * With WIDTH 522 this gives (int)(522 * 328 / 448) = 382.
     */
    private static int COMIC_HEIGHT = (int)(WIDTH * 328f / 448f);// 漫画的高度
    private static String ALBUM_UNIT = CommicApplication.getContext().getResources().getString(R.string.album_unit);// 专辑“幅”
    /**
     * 2dp on each side, so two cells next to each other are 4dp apart. At density 3 this is 6px
     * per side.
     */
    private static int MARGIN = (int)(CommicApplication.getContext().getResources().getDisplayMetrics().density * 2f);
    /***************************album view end *******************************************/

    /***************************promotion view start *******************************************/
    private ViewGroup mTitleGroup;
    private ViewGroup mOptionGroup;
    private ImageView mIconImageView;
    private TextView mNameTextView;
    private TextView mTimeTextView;

    private ImageView mImageImageView;

    private ImageView mLikeImageView;
    private TextView mLikeNumTextView;

    /**
     * When true, a tap on the picture opens the viewer with code 6 and mAlbumName. When false, it
     * opens the viewer with code 5 and no album name.
     */
    private boolean mIsFromAlbum;
    private String mAlbumName;
    /***************************promotion view end *******************************************/

    private AlbumData mAlbumData;
    /**
     * These fields are volatile, so the values written by setData are seen by the code that reads
     * them later in click handlers and request callbacks.
     */
    private volatile MediaPopularData mMediaPopularData;
    private volatile MediaItemWrapper mMediaItemWrapper;

    /**
     * The like icons are loaded lazily, the first time they are needed, and then shared by every
     * cell.
     */
    private static Bitmap mCommendOnBitmap;
    private static Bitmap mCommendOffBitmap;

    /**
     * @param type
     * @param isFromAlbum 是否是专辑点进去的
     * @param albumName
     */
    public SquareCellView(int type, boolean isFromAlbum, String albumName) {

        // For any other type, no layout is inflated and mType keeps its default of 0.
        if (type == CELL_ALBUM || type == CELL_IMAGE) {
            mType = type;
            mIsFromAlbum = isFromAlbum;
            mAlbumName = albumName;

            if (mType == CELL_ALBUM) {
                initialAlbum();
            }
            else if (mType == CELL_IMAGE) {
                initialImage();
            }
        }

    }

    /**
     * No album context here, so mIsFromAlbum stays false and image taps always use viewer code 5.
     */
    public SquareCellView(int type) {

        if (type == CELL_ALBUM || type == CELL_IMAGE) {
            mType = type;

            if (mType == CELL_ALBUM) {
                initialAlbum();
            }
            else if (mType == CELL_IMAGE) {
                initialImage();
            }
        }

    }

    /**
     * Builds the album tile. The cover height is fixed at COMIC_HEIGHT, and the tag image is
     * shared.
     */
    private void initialAlbum() {
        mView = LayoutInflater.from(CommicApplication.getContext()).inflate(R.layout.cell_view_album, null);
        StaggeredGridLayoutManager.LayoutParams viewLayoutParams = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewLayoutParams.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        mView.setLayoutParams(viewLayoutParams);
        mView.setTag(this);
        mAlbumImageView = (ImageView)mView.findViewById(R.id.albumImageView);
        mTagImageView = (ImageView)mView.findViewById(R.id.tagImageView);
        mTagTextView = (TextView)mView.findViewById(R.id.tagTextView);
        mNumTextView = (TextView)mView.findViewById(R.id.numTextView);

        mAlbumImageView.setImageBitmap(sDefaultBitmap);
        ViewGroup.LayoutParams params = mAlbumImageView.getLayoutParams();
        params.height = COMIC_HEIGHT;
        mAlbumImageView.setLayoutParams(params);

        mTagImageView.setImageBitmap(sTagBitmap);

        // Relies on setData having already stored album data, because mAlbumData is read without a
        // null check.
        mView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 进入专辑
                TransitionHelper.startAlbumDetailActivity(mAlbumData.getAlbum_id(), mAlbumData.getAlbum_title());
            }
        });

        // mPaint is created only here, for album cells, and drawAlbum passes it to drawBitmap.
        mPaint = new Paint();

    }

    /**
     * Builds the image-post cell: a title row for the author, the picture, and a like row.
     */
    private void initialImage() {
        mView = LayoutInflater.from(CommicApplication.getContext()).inflate(R.layout.cell_view_square, null);
        StaggeredGridLayoutManager.LayoutParams viewLayoutParams = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewLayoutParams.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
        mView.setLayoutParams(viewLayoutParams);
        mView.setTag(this);
        mTitleGroup = (ViewGroup)mView.findViewById(R.id.titleLayout);
        mOptionGroup = (ViewGroup)mView.findViewById(R.id.optionLayout);
        // title
        mIconImageView = (ImageView)mView.findViewById(R.id.iconImageView);
        mNameTextView = (TextView)mView.findViewById(R.id.nameTextView);
        mTimeTextView = (TextView)mView.findViewById(R.id.square_time);

        mImageImageView = (ImageView)mView.findViewById(R.id.imageView);
        
        mLikeImageView = (ImageView)mView.findViewById(R.id.likeImageView);
        mLikeNumTextView = (TextView)mView.findViewById(R.id.likeNumTextView);

        mIconImageView.setImageBitmap(sDefaultHeadBitmap);
        if (mCommendOffBitmap == null) {
            mCommendOffBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-like-off.png");
        }
        mLikeImageView.setImageBitmap(mCommendOffBitmap);

        mTitleGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This guard keeps taps that come before setData from doing anything.
                if (mMediaPopularData != null) {
                    TransitionHelper.startOtherPerson(mMediaPopularData.getMedia_author().getUserid(), mMediaPopularData.getMedia_author().getUsername());
                }

            }
        });

        mImageImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMediaPopularData != null) {
                    if (mIsFromAlbum) {
                          TransitionHelper.startMediaViewer(mMediaPopularData.getMedia_id(), 6, mAlbumName);
                    }
                    else {
                          TransitionHelper.startMediaViewer(mMediaPopularData.getMedia_id(), 5);
                    }
                }

            }
        });

        mOptionGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sends request 2 when the wrapper already holds a like and request 1 when it does
                // not. The reply goes to handlerRequest, which redraws the icon.
                if (mMediaItemWrapper.hasCommend()) {
                    sendRequest(2, mMediaPopularData.getMedia_id());
                }
                else {
                    sendRequest(1, mMediaPopularData.getMedia_id());
                }

            }
        });
    }

    /**
     * Binds the wrapper's data to this cell.
     */
    public void setData(MediaItemWrapper mediaItemWrapper) {
        if (mediaItemWrapper != null) {
            if (mType == CELL_ALBUM) {
                if (mediaItemWrapper.getDataType().equals("album")) {
                    LogHelper.i(TAG, "setData cell album");
                    mMediaItemWrapper = mediaItemWrapper;
                    mAlbumData = mediaItemWrapper.getmAlbumData();
                    mTagTextView.setText(mAlbumData.getAlbum_title());
                    mNumTextView.setText(String.valueOf(mAlbumData.getAlbum_count()) + ALBUM_UNIT);
                    // Puts the placeholder back, so a reused cell does not show the previous cover
                    // while the new one loads.
                    mAlbumImageView.setImageBitmap(sDefaultBitmap);

                    refreshAlbumView();

                }

            }
            else if (mType == CELL_IMAGE) {

                if (mediaItemWrapper.getDataType().equals("image")) {
                    LogHelper.d(TAG, "setData cell image: " + mediaItemWrapper.getmMediaPopularData().getMedia_id()
                            + "  " + mediaItemWrapper.getmMediaPopularData().getMedia_author());

                    ViewGroup.LayoutParams params = mImageImageView.getLayoutParams();
                    // Links containing "-5.png" get the photo placeholder and a square slot. Other
                    // links get the comic height. With WIDTH 522, that is 522px against 382px.
                    if (mediaItemWrapper.getmMediaPopularData().getMedia_link().contains("-5.png")) {
                        mImageImageView.setImageBitmap(sDefaultPhotoBitmap);
                        params.height = PHOTO_HEIGHT;
                    }
                    else {
                        mImageImageView.setImageBitmap(sDefaultBitmap);
                        params.height = COMIC_HEIGHT;
                    }
                    mImageImageView.setLayoutParams(params);

                    // Must be stored before updateCommendImage and refreshImageView run, because
                    // both read it, the second through generateId.
                    mMediaItemWrapper = mediaItemWrapper;

                    mMediaPopularData = mediaItemWrapper.getmMediaPopularData();
                    mNameTextView.setText(mMediaPopularData.getMedia_author().getUsername());
                    getDate(mMediaPopularData.getMedia_time());
                    mTimeTextView.setText(mCurrentDate);

                    updateCommendImage();

                    mIconImageView.setImageBitmap(sDefaultHeadBitmap);
                    refreshImageView();
                }

            }
        }
    }

    /**
     * Sends request 28 for the cover. The id comes from mAlbumData, so album data must already be
     * bound.
     */
    public void refreshAlbumView() {
        sendRequest(28, mAlbumData.getAlbum_id());
    }

    /**
     * Sends two requests: 26 for the post picture and 27 for the author icon.
     */
    private void refreshImageView() {
        sendRequest(26, mMediaPopularData.getMedia_id());
        sendRequest(27, mMediaPopularData.getMedia_author().getUserid());
    }

    /**
     * The id passed to SquareViewMgr is worked out by generateId from the request type.
     */
    private void sendRequest(int requestType, int resourceId) {
        SquareViewMgr.getInstance().requestSquare(requestType, generateId(requestType), this);
    }

    @Override
    public View generateView() {
        return mView;
    }

    @Override
    public void onClick(View v) {

    }

    public MediaItemWrapper getmMediaItemWrapper() {
        return mMediaItemWrapper;
    }

    /***************************album start *******************************************/

    private Bitmap mDrawBitmap;
    private Rect mBitmapRect;
    private Rect mAlbumRect;
    private Rect mRect;
    private Paint mPaint;

    /**
     * For album cells, the first non-null bitmap is drawn by drawAlbum and kept in mDrawBitmap.
     * Later calls reuse that drawn bitmap and leave the incoming one unused. A null bitmap changes
     * nothing. Image cells show whatever bitmap they are given, null included.
     */
    @Override
    public void setImage(Bitmap bitmap) {

        if (mType == CELL_ALBUM) {

            if (bitmap != null) {
                if (mDrawBitmap != null) {
                    BitmapDrawable mDraw = new BitmapDrawable(mDrawBitmap);
                    // The drawn cover becomes the background, and mAlbumBitmap is shown on top of
                    // it as the foreground image.
                    mAlbumImageView.setBackgroundDrawable(mDraw);
                    mAlbumImageView.setImageBitmap(mAlbumBitmap);
                }
                else {
                    mDrawBitmap = drawAlbum(bitmap);
                    BitmapDrawable mDraw = new BitmapDrawable(mDrawBitmap);
                    mAlbumImageView.setBackgroundDrawable(mDraw);
                    mAlbumImageView.setImageBitmap(mAlbumBitmap);
                }
            }
        }
        else if (mType == CELL_IMAGE) {
            mImageImageView.setImageBitmap(bitmap);
        }

    }

    /**
     * These fields are set when each cell is constructed, so mAlbumBitmap must already be non-null
     * at that point. For example, if mAlbumBitmap is 360x280, then width = 280, height = 205, left
     * = 45 and top = (280 - 205) / 2 = 37.
     */
    private Bitmap albumBitmap = Bitmap.createBitmap(mAlbumBitmap.getWidth(), mAlbumBitmap.getHeight(),
            Bitmap.Config.ARGB_8888);
    float scaleWidth = 0.7777778f;
    int width = (int)(mAlbumBitmap.getWidth() * scaleWidth);
    int height = (int)(width * 0.73214287f);

    int left = (int)(mAlbumBitmap.getWidth() * 0.125f);
    int top = (mAlbumBitmap.getHeight() - height) / 2;

    /**
     * Draws a centred horizontal strip of the source bitmap into the target rectangle. The strip's
     * height is 0.6721311 times the source width. For a 600x600 source, bitmapTop = (600 - 403.28)
     * / 2 = 98, so the source rectangle is (0, 98, 600, 502). The same albumBitmap object is
     * returned on every call.
     */
    public Bitmap drawAlbum(Bitmap bitmap) {
        Canvas mCanvas = new Canvas(albumBitmap);
        Paint paint = new Paint();
        // Clears the reused bitmap first, so pixels from an earlier cover cannot show through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mCanvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        mBitmapRect = new Rect(left, top, left + width, top + height);
        int bitmapTop = (int)((bitmap.getHeight() - bitmap.getWidth() * 0.6721311f) / 2f);
        mRect = new Rect(0, bitmapTop, bitmap.getWidth(), bitmap.getHeight() - bitmapTop);

        mCanvas.drawBitmap(bitmap, mRect, mBitmapRect, mPaint);

        return albumBitmap;

    }

    /***************************album end *******************************************/

    @Override
    public void setIcon(Bitmap bitmap) {
        mIconImageView.setImageBitmap(bitmap);
    }

    /**
     * Request types 1, 2 and 27 send the raw media or user id. Types 26 and 28 shift the id left
     * by 4 and set the low bits to 7, so media id 10 becomes 167. Ids above 134217727 lose their
     * high bits in the shift. Any other type gives -1.
     */
    private int generateId(int requestType) {
        int id = -1;
        switch (requestType) {
        case 1:
            id = mMediaItemWrapper.getmMediaPopularData().getMedia_id();
            break;

        case 2:
            id = mMediaItemWrapper.getmMediaPopularData().getMedia_id();
            break;

        case 26:
            id = ((mMediaItemWrapper.getmMediaPopularData().getMedia_id()) << 4) | 7;
            break;

        case 27:
            id = mMediaItemWrapper.getmMediaPopularData().getMedia_author().getUserid();
            break;

        case 28:
            id = ((mAlbumData.getAlbum_id()) << 4) | 7;
            break;

        }
        return id;
    }

    /**
     * Returns -1 while nothing is bound. Otherwise it returns the same id that sendRequest used,
     * so replies can be matched to their requests.
     */
    @Override
    public int getResourceId(int requestType) {
        int id = -1;
        if (mMediaItemWrapper == null && mAlbumData == null) {
            LogHelper.w(TAG, "getResourceId data is null");
            return id;
        }

        id = generateId(requestType);
        return id;
    }

    /**
     * Picks the album link or the media link by cell type. Returns null until setData has bound
     * matching data.
     */
    @Override
    public String getMedia_link() {
        String link = null;
        if (mType == CELL_ALBUM) {
            if (mAlbumData != null) {
                link = mAlbumData.getAlbum_link();
            }
        }
        else if (mType == CELL_IMAGE) {
            if (mMediaPopularData != null) {
                link = mMediaPopularData.getMedia_link();
            }
        }
        return link;
    }

    /**
     * Returns -1 until image data is bound.
     */
    @Override
    public int getUserid() {
        return mMediaPopularData == null ? -1 : mMediaPopularData.getMedia_author().getUserid();
    }

    /**
     * Returns the caption for image posts, or the album text when only album data is bound, and
     * null when neither is bound.
     */
    @Override
    public String getLog() {
        return mMediaPopularData != null ? mMediaPopularData.getMedia_caption() : (mAlbumData != null ? mAlbumData
                .getAlbum_content() : null);
    }

    /**
     * Needs image data to be bound, because mMediaPopularData is read without a check.
     */
    @Override
    public int getIconVersion() {
        return BaseNetRequest.getVersionFromIconUrl(mMediaPopularData.getMedia_author().getUseravatar());
    }

    /**
     * With no main player, it returns early and leaves the icon and count unchanged. The account
     * id string is parsed with Integer.valueOf, which throws NumberFormatException if the string
     * is not a number.
     */
    private void updateCommendImage() {
        if (WePlayerMgr.getMainPlayer() == null) {
            LogHelper.d(TAG, "updateCommendImg_accoundID null ");
            return;
        }
        int accountId = Integer.valueOf(WePlayerMgr.getMainPlayer().getAccountId());
        if (mMediaItemWrapper.hasCommend(accountId)) {
            if (mCommendOnBitmap == null) {
                mCommendOnBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-like-on.png");
            }
            mLikeImageView.setImageBitmap(mCommendOnBitmap);
        }
        else {
            if (mCommendOffBitmap == null) {
                mCommendOffBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/icon-like-off.png");
            }

            mLikeImageView.setImageBitmap(mCommendOffBitmap);
        }
        // A post with no likes object shows "0" rather than an empty count.
        if (mMediaPopularData.getLikes() != null) {
            mLikeNumTextView.setText(String.valueOf(mMediaPopularData.getLikes().getCount()));
        }
        else {
            mLikeNumTextView.setText("0");
        }

    }

    /**
     * Acts only when the base class accepts the reply. Returns true for types 1, 2, 26, 27 and 28,
     * and false for any other type.
     */
    @Override
    public boolean handlerRequest(Integer resource, Integer requestType, Integer requestId) {
        if (super.handlerRequest(resource, requestType, requestId)) {
            LogHelper.i(TAG, "handlerRequest resource: " + resource + " requestId: " + requestId);

            Bitmap bitmap;
            if (requestType == 26) {
                bitmap = BitmapController.getInstance()
                        .getBuffer(BaseNetRequest.getBufferId(resource, requestType, requestId), requestType, requestId);

                // A type 26 reply arriving at an album cell is drawn the same way as a type 28
                // cover.
                if (mType == CELL_ALBUM) {
                    if (bitmap != null) {
                        mDrawBitmap = drawAlbum(bitmap);
                        BitmapDrawable mDraw = new BitmapDrawable(mDrawBitmap);
                        mAlbumImageView.setBackgroundDrawable(mDraw);
                        mAlbumImageView.setImageBitmap(mAlbumBitmap);
                    }
                }
                else if (mType == CELL_IMAGE) {
                    mImageImageView.setImageBitmap(bitmap);
                }

            }
            else if (requestType == 2) {
                updateCommendImage();
            }
            else if (requestType == 1) {
                updateCommendImage();
            }
            else if (requestType == 27) {
                bitmap = BitmapController.getInstance()
                        .getBuffer(BaseNetRequest.getBufferId(resource, requestType, requestId), requestType, requestId);
                // The icon is set even when the buffer returns null.
                mIconImageView.setImageBitmap(bitmap);
            }
            else if (requestType == 28) {
                bitmap = BitmapController.getInstance()
                        .getBuffer(BaseNetRequest.getBufferId(resource, requestType, requestId), requestType, requestId);

                if (bitmap != null) {
                    mDrawBitmap = drawAlbum(bitmap);
                    BitmapDrawable mDraw = new BitmapDrawable(mDrawBitmap);
                    mAlbumImageView.setBackgroundDrawable(mDraw);
                    mAlbumImageView.setImageBitmap(mAlbumBitmap);
                }
            }
            else {
                return false;
            }
            return true;
        }
        return false;
    }

}
