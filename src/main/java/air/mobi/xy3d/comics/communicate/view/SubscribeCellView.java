/*
 * Shows one user row in a fans or subscriber list, with an avatar, a name trimmed to fit and a
 * follow button, filled from either a SubscribeData or a CommentsData record. mDataType records
 * which setData ran last, and every private getter and sendRequest branch on it to read the
 * matching record. Each setData shows the default avatar and then sends request tag 20 for the
 * real one, which handlerRequest copies in from BitmapController. Tapping the follow button sends
 * tag 19, and that callback redraws the follow state; tapping the row opens either the user's own
 * page or another user's page.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.SubscribeData;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.FollowStateView;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubscribeCellView extends BaseView implements View.OnClickListener {

	/**
	 * Values for mDataType, named after the record types they select; 0 means no data has been
	 * set.
	 */
	private static final int SubscribeData = 1;

	private static final int CommentsData = 2;

	private View mView;
	private LinearLayout mLinearLayout;
	private ImageView mAvatarIcon; // 头像
	private TextView mAvatarName; // 名字
	private FollowStateView mState; // 状态
	private int mDataType = 0x00;

	private SubscribeData mSubscribeData;
	private CommentsData mCommentsData;

	private LayoutInflater mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());

	/**
	 * Shared measuring setup with 14 sp bold text and a name width limit of screen width minus 186
	 * dp, for example 1080 - 186 × 3 = 522 px at density 3. It runs when the class loads, so the
	 * application context and ScreenWidth must be ready by then.
	 */
	private static Paint mMeasureNamePaint = new Paint();
	private static float mTextWidth = 0;
	static {
		mMeasureNamePaint.setTextSize(14
				* CommicApplication.getContext().getResources().getDisplayMetrics().scaledDensity);
		mMeasureNamePaint.setFakeBoldText(true);
		mTextWidth = CommicApplication.ScreenWidth - 186
				* CommicApplication.getContext().getResources().getDisplayMetrics().density;
	}

	public SubscribeCellView() {
		initial();
	}

	/**
	 * The row and the follow button both send clicks to onClick; the avatar starts as the default
	 * head bitmap until the avatar request returns.
	 */
	private void initial() {
		mView = mLayoutInflater.inflate(R.layout.cell_view_fans, null);
		mAvatarIcon = (ImageView) mView.findViewById(R.id.fans_iconImageView);
		mAvatarName = (TextView) mView.findViewById(R.id.fans_nameTextView);
		mLinearLayout = (LinearLayout) mView.findViewById(R.id.fans_person_layout);
		mState = (FollowStateView) mView.findViewById(R.id.fans_follow_layout);
		mAvatarIcon.setImageBitmap(sDefaultHeadBitmap);
		mState.setOnClickListener(this);
		mLinearLayout.setOnClickListener(this);
		mView.setTag(this);
	}

	@Override
	public View generateView() {
		return mView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fans_person_layout:
			// Compares the signed-in account id string with the row's user id, so a tap on your
			// own row opens your own page.
			if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(getUserId())))
				TransitionHelper.startPsersonActivity(getUserName());
			else
				TransitionHelper.startOtherPerson(getUserId(), getUserName());
			break;
		case R.id.fans_follow_layout:
			// Tag 19 goes through requestFollow or requestLike depending on the data type;
			// handlerRequest then redraws the button.
			sendRequest(19, getUserId());
			break;
		}
	}

	/**
	 * Maps the server status to the button's look: no or subscribed_by show the follow action,
	 * co_subscribed shows the mutual state, and any other value shows the already-followed state.
	 */
	private void setFollowedState() {
		String state = getSubscribe_status();
		if (state.equals("no") || state.equals("subscribed_by")) {
			mState.followState();
		} else if (state.equals("co_subscribed")) {
			mState.doubleState();
		} else {
			mState.followedState();
		}
	}

	public void setData(SubscribeData aSubscribeData) {
		mDataType = SubscribeData;
		mSubscribeData = aSubscribeData;
		mAvatarName.setText(getShowName(mSubscribeData.getUsername()));
		// On the signed-in user's own row the follow button is hidden and its state is not set.
		if (WePlayerMgr.getUserPlayer().getAccountId()
				.equals((aSubscribeData.getUserid() + ""))) {
			mState.setVisibility(View.GONE);
		} else {
			mState.setVisibility(View.VISIBLE);
			setFollowedState();
		}
		mAvatarIcon.setImageBitmap(sDefaultHeadBitmap);
		refreshView();

	}

	public void setData(CommentsData aCommentsData) {
		mDataType = CommentsData;
		mCommentsData = aCommentsData;
		mAvatarName.setText(getShowName(mCommentsData.getFrom().getUsername()));
		if (WePlayerMgr.getUserPlayer().getAccountId()
				.equals(String.valueOf(mCommentsData.getFrom().getUserid()))) {
			mState.setVisibility(View.GONE);
		} else {
			mState.setVisibility(View.VISIBLE);
		}
		// Unlike the SubscribeData overload, the follow state is set here even when the button is
		// hidden.
		setFollowedState();
		mAvatarIcon.setImageBitmap(sDefaultHeadBitmap);
		refreshView();
	}

	/**
	 * A name wider than mTextWidth has its last character replaced by an ellipsis. Each loop pass
	 * then strips the ellipsis plus one more character and adds it back, so abcdefgh becomes
	 * abcdefg... and then abcdef..., until it fits or only four characters remain.
	 */
	private String getShowName(String name) {
		StringBuilder nameB = new StringBuilder(name);
		float length = mMeasureNamePaint.measureText(name);
		if (length > mTextWidth) {
			nameB.deleteCharAt(nameB.length() - 1);
			nameB.append("...");
			length = mMeasureNamePaint.measureText(nameB.toString());
		}
		while (length > mTextWidth && nameB.length() > 4) {
			nameB.delete(nameB.length() - 4, nameB.length());
			nameB.append("...");
			length = mMeasureNamePaint.measureText(nameB.toString());
		}
		return nameB.toString();
	}

	private void refreshView() {
		sendRequest(20, getUserId());
	}

	/**
	 * Sends nothing while mDataType is 0; otherwise passes the current record so the manager can
	 * act on it.
	 */
	private void sendRequest(int aRequestTagView, int aRequestTagData) {
		if (mDataType == SubscribeData) {
			SquareViewMgr.getInstance().requestFollow(aRequestTagView, aRequestTagData, this,
					mSubscribeData);
		} else if (mDataType == CommentsData) {
			SquareViewMgr.getInstance().requestLike(aRequestTagView, aRequestTagData, this,
					mCommentsData);
		}
	}

	// BaseView
	@Override
	public void setIcon(Bitmap aIconBitmap) {
		mAvatarIcon.setImageBitmap(aIconBitmap);
	}

	@Override
	public int getResourceId(int aim) {
		return getUserId();
	}

	@Override
	public String getLog() {
		return getUserAvatar();
	}

	@Override
	public int getUserid() {
		return getUserId();
	}

	@Override
	public int getIconVersion() {
		// The icon version is parsed from the avatar URL, which getLog also returns.
		return BaseNetRequest.getVersionFromIconUrl(getUserAvatar());
	}

	@Override
	public <V> void request(V params) {
		super.request(params);
	}

	@Override
	public boolean handlerRequest(Integer aResourceId, Integer aRequestId,
			Integer aRequestIndex) {
		boolean success = false;

		// The base class decides whether the callback still matches this row; only then are tags
		// 20 and 19 acted on. Tag 19 redraws the button but still returns false.
		if (super.handlerRequest(aResourceId, aRequestId, aRequestIndex)) {
			if (20 == aRequestId) {
				Bitmap img = BitmapController.getInstance()
						.getBuffer(BaseNetRequest.getBufferId(aResourceId, aRequestId,
								aRequestIndex), aRequestId, aRequestIndex);
				mAvatarIcon.setImageBitmap(img);
				success = true;
			} else if (19 == aRequestId) {
				setFollowedState();
			}
		}

		return success;
	}

	/**
	 * Returns -1 when no data is set. getResourceId and getUserid both delegate here, so requests
	 * for this row are keyed by user id.
	 */
	private int getUserId() {
		if (mDataType == SubscribeData) {
			return mSubscribeData.getUserid();
		} else if (mDataType == CommentsData) {
			return mCommentsData.getFrom().getUserid();
		} else {
			return -1;
		}
	}

	private String getUserName() {
		if (mDataType == SubscribeData) {
			return mSubscribeData.getUsername();
		} else if (mDataType == CommentsData) {
			return mCommentsData.getFrom().getUsername();
		}
		return null;
	}

	private String getSubscribe_status() {
		if (mDataType == SubscribeData) {
			return mSubscribeData.getSubscribe_status();
		} else if (mDataType == CommentsData) {
			return mCommentsData.getSubscribe_status();
		}
		return null;
	}

	private String getUserAvatar() {
		if (mDataType == SubscribeData) {
			return mSubscribeData.getUseravatar();
		} else if (mDataType == CommentsData) {
			return mCommentsData.getFrom().getUseravatar();
		}
		return null;
	}
}
