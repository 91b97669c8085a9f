/*
 * Notice row for a comment someone left on a media item, built on the views and defaults of
 * NoticeCellBaseVIew. setData shows placeholders and sets the text line: author, comment action
 * label, relative time and comment text. It then requests two images, type 8 for the media picture
 * and type 9 for the author's avatar. getResourceId maps each of these types to the id it was
 * requested with, so replies match. Clicks open the media viewer, the author's page or a comments
 * dialog.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.CommentsDialog;
import air.mobi.xy3d.comics.communicate.MediaDataManager;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.data.square.FeedCommentData;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.view.View;

public class CommentCellView extends NoticeCellBaseVIew{
	
	private FeedCommentData mFeedCommentData;
	
	public CommentCellView(int position){
		super(position);
	}
	
	public void setData(FeedCommentData feedCommentData){
		mFeedCommentData = feedCommentData;
		
		mIconImageView.setImageBitmap(mDefaultIconBitmap);
		mComicsImageView.setImageBitmap(mDefaultComicBitmap);
		
		// getDate must run before setText because it fills mCurrentDate.
		getDate(mFeedCommentData.getComment().getTime());
		setText(feedCommentData.getComment().getFrom().getUsername(), CommicApplication.getContext().getResources().getString(R.string.comment_action), mCurrentDate, feedCommentData.getComment().getText());
		
		// The media id is shifted up four bits with 5 in the low bits: media 10 gives 160 | 5 =
		// 165.
		mId = feedCommentData.getMedia_id() << 4 | 5;
		refreshView();
	}
	
	private void refreshView(){
		//获取图片
		sendRequest(8, mId);
		// The avatar is requested under the author's user id, matching what getResourceId returns
		// for type 9.
		sendRequest(9, mFeedCommentData.getComment().getFrom().getUserid());
	}
	
	private void sendRequest(int type, int resourceID){
		SquareViewMgr.getInstance().requestNotice(type, resourceID, this, mFeedCommentData);
	}

	@Override
	public void onClick(View v) {
		// Any view other than the picture, the name or the icon opens the comment dialog for this
		// media.
		if(v.getId() == R.id.comicsImageView){
			TransitionHelper.startMediaViewer(
					mFeedCommentData.getMedia_id(),
					2);
		}else if(v.getId() == R.id.nameTextView){
			TransitionHelper.startOtherPerson(mFeedCommentData.getComment().getFrom().getUserid(), mFeedCommentData.getComment().getFrom().getUsername());
		}else if(v.getId() == R.id.iconImageView){
			TransitionHelper.startOtherPerson(mFeedCommentData.getComment().getFrom().getUserid(), mFeedCommentData.getComment().getFrom().getUsername());
		}else{
			// The flag is set before the dialog is shown, so taps made while it is still set open
			// no second dialog.
			if(!SnsMgr.inst().isComment()){
				
				SnsMgr.inst().setComment(true);
				CommentsDialog cd = new CommentsDialog(CommicApplication.getsCurrentActivity(), R.style.BusyDialog);
				cd.setCommentsData(MediaDataManager.getInstance().getMedia(mFeedCommentData.getMedia_id()), mFeedCommentData.getMedia_id(), null);
				cd.show();
			}
			
		}
	}

	@Override
	public int getResourceId(int requestId) {
		// The argument is the request type as BaseView passes it; the result is -1 for types other
		// than 8 and 9, or before setData.
		int res = -1;
		if(mFeedCommentData != null){
			if(requestId == 8){
				res = mId;
			}else if(requestId == 9){
				res = mFeedCommentData.getComment().getFrom().getUserid();
			}
		}
		return res;
	}

	@Override
	public String getLog() {
		return mFeedCommentData.getMedia_link();
	}

	@Override
	public int getUserid() {
		return mFeedCommentData.getComment().getFrom().getUserid();
	}
	
	@Override
	public int getIconVersion() {
		return BaseNetRequest.getVersionFromIconUrl(mFeedCommentData.getComment().getFrom().getUseravatar());
	}

	@Override
	public String getMedia_link() {
		return mFeedCommentData.getMedia_link();
	}

}
