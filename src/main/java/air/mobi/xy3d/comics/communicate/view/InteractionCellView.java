/*
 * Shows one interaction notice as a list cell. setData fills the shared notice layout with the
 * sender's name, a fixed action string and the media time. It then asks SquareViewMgr for the
 * comic image (type 24, keyed by mId) and the sender's avatar (type 25, keyed by user id). The
 * base class's handlerRequest sends those types to the comic and icon views, and getResourceId
 * here returns the matching ids so that results for other data are not applied. Clicking the icon
 * or name opens the sender's page, and clicking the comic opens the media viewer.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.data.square.FeedInteractionData;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.view.View;

public class InteractionCellView extends NoticeCellBaseVIew {
	private FeedInteractionData mFeedInteractionData;
	
	public InteractionCellView(int position) {
		super(position);
	}
	
	public void setData(FeedInteractionData feedInteractionData) {
		mFeedInteractionData = feedInteractionData;
		
		// Defaults are set first so a reused cell does not keep showing the previous entry's
		// images while the new requests are pending.
		mIconImageView.setImageBitmap(mDefaultIconBitmap);
		
		mComicsImageView.setImageBitmap(mDefaultComicBitmap);
		
		getDate(feedInteractionData.getMedia_time());
		
		setText(feedInteractionData.getInteraction().getFrom().getUsername(), CommicApplication.getContext().getResources().getString(R.string.interaction_action), mCurrentDate, null);
		
		// Shifts the media id four bits left and sets the low bits to 5; for example, media id 3
		// gives 53.
		mId = (feedInteractionData.getMedia_id() << 4) | 5;
		refreshView();
	}
	
	private void refreshView() {
		sendRequest(24, mId);
		sendRequest(25, mFeedInteractionData.getInteraction().getFrom().getUserid());
	}
	
	private void sendRequest(int requestType, int id) {
		SquareViewMgr.getInstance().requestNotice(requestType, id, this, mFeedInteractionData);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iconImageView:
			TransitionHelper.startOtherPerson(mFeedInteractionData.getInteraction().getFrom().getUserid(), mFeedInteractionData.getInteraction().getFrom().getUsername());
			break;
		case R.id.nameTextView:
			TransitionHelper.startOtherPerson(mFeedInteractionData.getInteraction().getFrom().getUserid(), mFeedInteractionData.getInteraction().getFrom().getUsername());
			break;
		case R.id.comicsImageView:
			if(mFeedInteractionData != null) {
				TransitionHelper.startMediaViewer(mFeedInteractionData.getMedia_id(), 4);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public int getResourceId(int requestType) {
		// Returns -1 for unknown types or before setData has run, so no pending result matches.
		if(mFeedInteractionData != null) {
			if(requestType == 24) {
				return mId;
			}else if(requestType == 25) {
				return mFeedInteractionData.getInteraction().getFrom().getUserid();
			}else{
				return -1;
			}
		}else{
			return -1;
		}
	}

	@Override
	public String getLog() {
		return mFeedInteractionData.getMedia_link();
	}

	@Override
	public int getUserid() {
		return mFeedInteractionData.getInteraction().getFrom().getUserid();
	}

	@Override
	public int getIconVersion() {
		return BaseNetRequest.getVersionFromIconUrl(mFeedInteractionData.getInteraction().getFrom().getUseravatar());
	}

	@Override
	public String getMedia_link() {
		return mFeedInteractionData.getMedia_link();
	}
	
}
