/*
 * Forms the shared base for notice list cells. Each instance inflates one row layout with an
 * avatar, name, action, time, an optional comment and a comic thumbnail, and tags the row with the
 * cell so the cell can be found from the view. Subclasses fill the row through setText and request
 * its images. Incoming results go through handlerRequest, which takes the buffered bitmap from
 * BitmapController and places it in the comic or icon slot according to the request type. The
 * measuring paints, the available name width and the default bitmaps are static, so they are
 * computed once and shared by every cell.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class NoticeCellBaseVIew extends BaseView implements View.OnClickListener{
	private static final String TAG = NoticeCellBaseVIew.class.getSimpleName();
	
	/**
	 * These paints are used only for measuring; the static block sets their sizes to match the
	 * name and action text.
	 */
	private static Paint mMeasureNamePaint = new Paint();
	private static Paint mMeasureActionPaint = new Paint();
	private static float mTextWidth;
	protected static Bitmap mDefaultIconBitmap;
	protected static Bitmap mDefaultComicBitmap;
	
	protected int mId;
	private LayoutInflater mLayoutInflater;
	private View mView;
	protected ImageView mIconImageView;
	protected TextView mNameTextView;
	protected TextView mActionTextView;
	protected TextView mTimeTextView;
	protected TextView mCommentTextView;
	protected ImageView mComicsImageView;
	protected int mPosition;
	
	static{
		// The sizes 14 and 12 are in scaled pixels, converted with scaledDensity so measurement
		// follows the user's font scale; the name is measured in bold.
		mMeasureNamePaint.setTextSize(14 * CommicApplication.getContext().getResources().getDisplayMetrics().scaledDensity);
		mMeasureNamePaint.setFakeBoldText(true);
		mMeasureActionPaint.setTextSize(12 * CommicApplication.getContext().getResources().getDisplayMetrics().scaledDensity);
		
		// Width available for name plus action is the screen width minus 145 dp in pixels; for
		// example, 1080 px at density 3 gives 645 px.
		mTextWidth = (float) (CommicApplication.ScreenWidth - 145 * CommicApplication.getContext().getResources().getDisplayMetrics().density);
	}
	
	public NoticeCellBaseVIew(int position) {
		LogHelper.v(TAG, "initial position: " + position);
		this.mPosition = position;
		
		mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
		
		initial();
	}
	
	private void initial() {
		mView = mLayoutInflater.inflate(R.layout.cell_view_notice, null, false);
		
		mIconImageView = (ImageView) mView.findViewById(R.id.iconImageView);
		mNameTextView = (TextView) mView.findViewById(R.id.nameTextView);
		mActionTextView = (TextView) mView.findViewById(R.id.actionTextView);
		mTimeTextView = (TextView) mView.findViewById(R.id.timeTextView);
		mComicsImageView = (ImageView) mView.findViewById(R.id.comicsImageView);
		mCommentTextView = (TextView) mView.findViewById(R.id.commentTextView);
		
		mView.setTag(this);
		
		// The first cell built loads these bitmaps and every later cell reuses them; the avatar is
		// rounded with a radius of half its width.
		if(mDefaultIconBitmap == null) {
			mDefaultIconBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/head.png");
			mDefaultIconBitmap = Util.toRoundCorner(mDefaultIconBitmap, mDefaultIconBitmap.getWidth() / 2);
		}
		
		if(mDefaultComicBitmap == null) {
			// The placeholder comic is decoded at half size in RGB_565 to save memory.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inSampleSize = 2;
			mDefaultComicBitmap = ResourceUtil.getBitmapByOption("ComicImgs/else3.1/empty.png", opts);
		}
		
		mIconImageView.setImageBitmap(mDefaultIconBitmap);
		mComicsImageView.setImageBitmap(mDefaultComicBitmap);
		
		// All four views share this listener, and the base onClick does nothing, so subclasses act
		// on the view id.
		mView.setOnClickListener(this);
		mComicsImageView.setOnClickListener(this);
		mNameTextView.setOnClickListener(this);
		mIconImageView.setOnClickListener(this);
	}
	
	@Override
	public View generateView() {
		return mView;
	}

	@Override
	public void onClick(View arg0) {
		
	}

	public void setText(String name, String action, String time, String comment) {
		mNameTextView.setText(getShowName(name, action));
		mActionTextView.setText(action);
		mTimeTextView.setText(time);
		// A null comment hides the comment line, while an empty string still shows it.
		if(comment != null) {
			mCommentTextView.setText(comment);
			mCommentTextView.setVisibility(View.VISIBLE);
		}else {
			mCommentTextView.setVisibility(View.GONE);
		}
	}
	
	// Shortens the name with "..." until name and action fit into the available width
	private String getShowName(String name, String action) {
		StringBuilder mainSb =  new StringBuilder(name);
		float w = mMeasureNamePaint.measureText(name);
		float w2 = mMeasureActionPaint.measureText(action);
		// The first pass swaps the last character for "...". Each loop round then removes four
		// characters (the dots plus one) and re-adds the dots, a net loss of one. It stops at
		// length 4, so the result can still be too wide. An empty name is left as it is.
		if(w + w2 > mTextWidth && mainSb.length() > 0) {
			mainSb.deleteCharAt(mainSb.length() - 1);
			mainSb.append("...");
			w = mMeasureNamePaint.measureText(mainSb.toString());
		}
		// For example, a too-wide "abcdefgh" becomes "abcdefg..." in the first step, then
		// "abcdef...", "abcde..." and so on while it is still too wide.
		while(w + w2 > mTextWidth && mainSb.length() > 4) {
			mainSb.delete(mainSb.length() - 4, mainSb.length());
			mainSb.append("...");
			w = mMeasureNamePaint.measureText(mainSb.toString());
		}
		
		return mainSb.toString();
	}

	@Override
	public <V> void request(V t) {
	}

	@Override
	public void refresh() {
	}

	@Override
	public int getResourceId(int requestName) {
		return 0;
	}

	@Override
	public String getMedia_link() {
		return null;
	}

	@Override
	public int getUserid() {
		return 0;
	}

	@Override
	public String getLog() {
		return null;
	}

	@Override
	public int getIconVersion() {
		return 0;
	}
	
	@Override
	public void setImage(Bitmap bitmap) {
		mComicsImageView.setImageBitmap(bitmap);
	}
	
	@Override
	public void setIcon(Bitmap bitmap) {
		mIconImageView.setImageBitmap(bitmap);
	}
	
	@Override
	public <T> T getData() {
		return null;
	}
	
	public int getPosition() {
		return mPosition;
	}

	@Override
	public boolean handlerRequest(Integer requestId, Integer requestType, Integer requestStep) {
		// Only requests that the superclass accepts are shown. Comic types and icon types each
		// read the buffer under an id built from the request id, type and step; any other type
		// returns false.
		if(super.handlerRequest(requestId, requestType, requestStep)) {
			switch (requestType) {
			case 8:
			case 10:
			case 12:
			case 24:
				Bitmap bm = BitmapController.getInstance().getBuffer(BaseNetRequest.getBufferId(requestId, requestType, requestStep), requestType, requestStep);
				mComicsImageView.setImageBitmap(bm);
				return true;
			case 9:
			case 11:
			case 13:
			case 25:
				bm = BitmapController.getInstance().getBuffer(BaseNetRequest.getBufferId(requestId, requestType, requestStep), requestType, requestStep);
				mIconImageView.setImageBitmap(bm);
				return true;

			default:
				return false;
			}
		}else{
			return false;
		}
	}
}
