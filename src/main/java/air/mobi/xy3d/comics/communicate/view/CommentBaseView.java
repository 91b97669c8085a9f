/*
 * Comment row showing the author's name, the comment text, a relative time and the author's
 * avatar. When the comment answers someone, the text is prefixed with a reply label and that
 * person's name. setData fills the views and asks SquareViewMgr for the avatar with request type
 * 9, under an id packed from the resource id and the row position. The avatar comes back through
 * handlerRequest, which relies on BaseView's resource match before reading the bitmap from
 * BitmapController. Tapping the avatar or the name opens either the user's own profile page or
 * another user's page.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CommentBaseView extends BaseView implements View.OnClickListener {

	private View mView;
	private LayoutInflater mLayoutInflater;
	private ImageView mIconImageView;
	private TextView mNameTextView;
	private TextView mContentTextView;
	private TextView mTimeTextView;
	private CommentsData mCommentsData;
	private Bitmap mDefaultBitmap;
	private int mPosition;
	private int mResourceId;

	public CommentBaseView(int position, int resourceId) {
		mPosition = position;
		mResourceId = resourceId;
		mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
		initial();
	}

	private void initial() {
		mView = mLayoutInflater.inflate(R.layout.cell_view_comments, null, false);
		mIconImageView = (ImageView) mView.findViewById(R.id.comments_iconImageView);
		mNameTextView = (TextView) mView.findViewById(R.id.comments_nameTextView);
		mContentTextView = (TextView) mView.findViewById(R.id.comments_commentTextView);
		mTimeTextView = (TextView) mView.findViewById(R.id.comments_timeTextView);
		mDefaultBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/head.png");
		// A corner radius of half the width rounds the placeholder avatar, which stays shown until
		// the real icon arrives.
		mDefaultBitmap = Util.toRoundCorner(mDefaultBitmap, mDefaultBitmap.getWidth() / 2);

		mIconImageView.setOnClickListener(this);
		mNameTextView.setOnClickListener(this);

		mView.setTag(this);
	}

	public void setData(CommentsData commentsData, int position) {
		// References are compared, so passing the same CommentsData object again skips the reset,
		// the position update and the new avatar request.
		if (mCommentsData != commentsData) {
			mCommentsData = commentsData;
			mPosition = position;
			mIconImageView.setImageBitmap(mDefaultBitmap);
			updateUI();
		}
	}

	private void updateUI() {
		mNameTextView.setText(mCommentsData.getFrom().getUsername());
		if (mCommentsData.getTo() != null) {
			mContentTextView.setText(CommicApplication.getContext().getResources()
					.getString(R.string.square_reply)
					+ mCommentsData.getTo().getUsername() + ":" + mCommentsData.getText());
		} else {
			mContentTextView.setText(mCommentsData.getText());
		}
		// getDate fills mCurrentDate from the comment time, so it must run before the time text is
		// set.
		getDate(mCommentsData.getTime());
		mTimeTextView.setText(mCurrentDate);
		// The request id is getId(), the same value getResourceId returns, so the reply passes
		// BaseView's match.
		SquareViewMgr.getInstance().requestComments(9, getId(), this, mCommentsData);
	}

	private int getId() {
		// The resource id sits in the upper bits and the position in the low 8 bits: resource 3 at
		// position 5 gives 3*256+5 = 773. Positions of 256 or more reach into the resource bits.
		return mResourceId << 8 | mPosition;
	}

	@Override
	public View generateView() {
		return mView;
	}

	@Override
	public <V> void request(V obj) {

	}

	@Override
	public void refresh() {
	}

	@Override
	public <T> T getData() {
		return null;
	}

	@Override
	public int getResourceId(int requestId) {
		// Every request type gets the same packed id.
		return getId();
	}

	@Override
	public String getMedia_link() {
		return null;
	}

	@Override
	public int getUserid() {
		// The author's user id; BaseView.checkImageRequest combines it with getIconVersion to
		// build the icon path for type 9.
		return mCommentsData.getFrom().getUserid();
	}

	@Override
	public void setImage(Bitmap bitmap) {

	}

	@Override
	public void setIcon(Bitmap bitmap) {
		mIconImageView.setImageBitmap(bitmap);
	}

	@Override
	public String getLog() {
		return null;
	}

	@Override
	public int getIconVersion() {
		// The version is parsed from the author's avatar URL and passed along with the user id
		// when the icon file path is built.
		return BaseNetRequest.getVersionFromIconUrl(mCommentsData
				.getFrom().getUseravatar());
	}

	@Override
	public boolean handlerRequest(Integer resource, Integer requestType,
			Integer requestID) {		
		boolean bHandler=false;
		// Only type 9 replies that matched the resource id set the avatar; any other type returns
		// false.
		if(super.handlerRequest(resource, requestType, requestID)){
			if(requestType==9){
				Bitmap bitmap=BitmapController.getInstance().getBuffer(BaseNetRequest.getBufferId(resource, requestType, requestID), requestType, requestID);
				mIconImageView.setImageBitmap(bitmap);
				bHandler=true;
			}
		}
		return bHandler;
	}

	@Override
	public boolean checkImageRequest(Integer resource, Integer requestType,
			Integer requestID) {
		
		return super.checkImageRequest(resource, requestType, requestID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comments_iconImageView://自己还是别人
			// The account id is a string, so the author's numeric id is turned into text before
			// comparing. A match opens the user's own page; otherwise the other person's page
			// opens with their id and name.
			if (WePlayerMgr.getUserPlayer().getAccountId().equals(mCommentsData.getFrom().getUserid()+"")) {
				TransitionHelper.startPsersonActivity(mCommentsData.getFrom().getUsername());
			}else {
				TransitionHelper.startOtherPerson(mCommentsData.getFrom().getUserid(),mCommentsData.getFrom().getUsername());
			}
			break;
		case R.id.comments_nameTextView:

			if (WePlayerMgr.getUserPlayer().getAccountId().equals(mCommentsData.getFrom().getUserid()+"")) {
				TransitionHelper.startPsersonActivity(mCommentsData.getFrom().getUsername());
			}else {
				TransitionHelper.startOtherPerson(mCommentsData.getFrom().getUserid(),mCommentsData.getFrom().getUsername());
			}
			break;
		default:
			break;
		}
	}
}
