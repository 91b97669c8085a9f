/*
 * Shows one notification as a list cell. setData displays the media author's name, uses the
 * caption as the comment line and shows the media time. It then requests the comic image (type 12,
 * keyed by mId) and the author's avatar (type 13, keyed by user id) from SquareViewMgr. The base
 * handlerRequest sends those types to the comic and icon views, and getResourceId returns the ids
 * those requests carry. Clicking the icon or name opens the author's page, and clicking the comic
 * opens the media viewer.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.data.square.FeedNotificationData;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.view.View;

public class NotificationCellView extends NoticeCellBaseVIew {
	private static final int WELCOME_ID = 776070;
	private FeedNotificationData mFeedNotificationData;
	
	public NotificationCellView(int position) {
		super(position);
	}
	
	public void setData(FeedNotificationData feedNotificationData) {
		mFeedNotificationData = feedNotificationData;
		
		mIconImageView.setImageBitmap(mDefaultIconBitmap);
		
		mComicsImageView.setImageBitmap(mDefaultComicBitmap);
		
		getDate(feedNotificationData.getMedia_time());
		String date = null;
		// The media whose id equals WELCOME_ID shows a fixed string from resources instead of its
		// time.
		if(mFeedNotificationData.getMedia_id() == WELCOME_ID) {
			date = CommicApplication.getContext().getResources().getString(R.string.welcome_time);
		}else{
			date = mCurrentDate;
		}
		// The action is empty and measures zero, so the name may use the whole available width.
		setText(feedNotificationData.getMedia_author().getUsername(), "", date, feedNotificationData.getMedia_caption());
		
		// Uses the same id scheme as the interaction cell: the media id shifted four bits left
		// with the low bits set to 5; for example, 10 gives 165.
		mId = (feedNotificationData.getMedia_id() << 4) | 5;
		refreshView();
	}
	
	private void refreshView() {
		sendRequest(12, mId);
		sendRequest(13, mFeedNotificationData.getMedia_author().getUserid());
	}
	
	private void sendRequest(int requestType, int id) {
		SquareViewMgr.getInstance().requestNotice(requestType, id, this, mFeedNotificationData);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iconImageView:
			TransitionHelper.startOtherPerson(mFeedNotificationData.getMedia_author().getUserid(), mFeedNotificationData.getMedia_author().getUsername());
			break;
		case R.id.nameTextView:
			TransitionHelper.startOtherPerson(mFeedNotificationData.getMedia_author().getUserid(), mFeedNotificationData.getMedia_author().getUsername());
			break;
		case R.id.comicsImageView:
			if(mFeedNotificationData != null) {
				TransitionHelper.startMediaViewer(mFeedNotificationData.getMedia_id(), 3);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public int getResourceId(int requestType) {
		// Returns -1 before setData has run or for other types, so no incoming result matches.
		if(mFeedNotificationData != null) {
			if(requestType == 12) {
				return mId ;
			}else if(requestType == 13) {
				return mFeedNotificationData.getMedia_author().getUserid();
			}else{
				return -1;
			}
		}else{
			return -1;
		}
	}

	@Override
	public String getLog() {
		return mFeedNotificationData.getMedia_link();
	}

	@Override
	public int getUserid() {
		return mFeedNotificationData.getMedia_author().getUserid();
	}

	@Override
	public int getIconVersion() {
		return BaseNetRequest.getVersionFromIconUrl(mFeedNotificationData.getMedia_author().getUseravatar());
	}

	@Override
	public String getMedia_link() {
		return mFeedNotificationData.getMedia_link();
	}

}
