/*
 * Shows one notification row for either a reaction (FeedLikeData) or a comment entry
 * (CommentsData). After a setData call returns, exactly one of the two fields is set, and the
 * getters and click handling check mFeedLikeData first. Each setData resets both images to their
 * defaults, fills the text through the base class's getDate and setText, builds mId from the item
 * id, and then calls refreshView. refreshView requests the comic image with tag 10 (reactions
 * only) and the sender's avatar with tag 11. getResourceId maps those two tags back so that
 * replies can be matched.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.FeedLikeData;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.view.View;

public class InformCellView extends NoticeCellBaseVIew {
    private CommentsData mCommentsData;
    private FeedLikeData mFeedLikeData;

    /**
     * 通知
     */
    public InformCellView(int selection) {
        super(selection);
    }

    /**
     * 设置数据
     */
    public void setData(FeedLikeData data) {
        // The other data field is cleared, so a reused row stops acting on its previous item.
        mCommentsData = null;
        mFeedLikeData = data;
        mIconImageView.setImageBitmap(mDefaultIconBitmap);
        mComicsImageView.setImageBitmap(mDefaultComicBitmap);
        getDate(data.getLike().getTime());
        // like_action is the fallback: types "1" to "5" each choose a string, and any other type
        // keeps like_action.
        String typeStr = CommicApplication.getContext().getResources().getString(R.string.like_action);
        if (data.getType().equals("1")) {
            typeStr = CommicApplication.getContext().getResources().getString(R.string.like_action);
        } else if (data.getType().equals("2")) {
            typeStr = CommicApplication.getContext().getResources().getString(R.string.wow_action);
        } else if (data.getType().equals("3")) {
            typeStr = CommicApplication.getContext().getResources().getString(R.string.haha_action);
        } else if (data.getType().equals("4")) {
            typeStr = CommicApplication.getContext().getResources().getString(R.string.hehe_action);
        } else if (data.getType().equals("5")) {
            typeStr = CommicApplication.getContext().getResources().getString(R.string.shy_action);
        }
        setText(data.getLike().getFrom().getUsername(), typeStr, mCurrentDate, null);
        // The media id is shifted left 4 bits and the low bits are set to 5. For example, media id
        // 12 gives (12 << 4) | 5 = 197.
        mId = (data.getMedia_id() << 4);
        mId = mId | 5;
        // Set explicitly because a reused row may have last shown a comment, which hides this
        // image.
        mComicsImageView.setVisibility(View.VISIBLE);
        refreshView();
    }

    /**
     * 设置数据
     */
    public void setData(CommentsData data) {
        mFeedLikeData = null;
        mCommentsData = data;
        mIconImageView.setImageBitmap(mDefaultIconBitmap);
        mComicsImageView.setImageBitmap(mDefaultComicBitmap);
        getDate(mCommentsData.getTime());
        setText(mCommentsData.getFrom().getUsername(), CommicApplication.getContext().getResources().getString(R.string.subscribe_action),
                mCurrentDate, null);
        // Built the same way as for reactions, but from the comment's own id.
        mId = (mCommentsData.getId() << 4);
        mId = mId | 5;
        // INVISIBLE hides the comic image but keeps its space, so the row layout stays the same as
        // for reactions.
        mComicsImageView.setVisibility(View.INVISIBLE);
        refreshView();
    }

    private void refreshView() {
        // The comic image is requested only for reactions, with mId as the resource; the avatar is
        // requested in both cases with the sender's user id.
        if (mFeedLikeData != null) {
            sendRequest(10, mId);
        }

        if (mFeedLikeData != null) {
            sendRequest(11, mFeedLikeData.getLike().getFrom().getUserid());
        } else if (mCommentsData != null) {
            sendRequest(11, mCommentsData.getFrom().getUserid());
        }
    }

    private void sendRequest(int tag, int resource) {
        // Passes whichever data object is set; when neither is set, nothing is sent.
        if (mFeedLikeData != null) {
            SquareViewMgr.getInstance().requestNotice(tag, resource, this, mFeedLikeData);
        } else if (mCommentsData != null) {
            SquareViewMgr.getInstance().requestNotice(tag, resource, this, mCommentsData);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iconImageView:
            if (mFeedLikeData != null) {
                TransitionHelper.startOtherPerson(mFeedLikeData.getLike().getFrom().getUserid(), mFeedLikeData.getLike().getFrom().getUsername());
            } else {
                TransitionHelper.startOtherPerson(mCommentsData.getFrom().getUserid(), mCommentsData.getFrom().getUsername());
            }
            break;
        case R.id.nameTextView:
            if (mFeedLikeData != null) {
                TransitionHelper.startOtherPerson(mFeedLikeData.getLike().getFrom().getUserid(), mFeedLikeData.getLike().getFrom().getUsername());
            } else {
                TransitionHelper.startOtherPerson(mCommentsData.getFrom().getUserid(), mCommentsData.getFrom().getUsername());
            }
            break;
        case R.id.comicsImageView:
            // Only reactions open the media viewer; a tap on the image in a comment row does
            // nothing.
            if (mFeedLikeData != null) {
                TransitionHelper.startMediaViewer(mFeedLikeData.getMedia_id(), 1);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public int getResourceId(int tag) {
        int id = -1;
        // Before any setData both fields are null, so every tag gives -1.
        if (mFeedLikeData == null && mCommentsData == null) {
            return id;
        }
        // Tag 10 maps to the packed mId and tag 11 to the sender's user id; other tags give -1.
        if (tag == 10) {
            id = mId;
        } else if (tag == 11) {
            if (mFeedLikeData != null) {
                id = mFeedLikeData.getLike().getFrom().getUserid();
            } else if (mCommentsData != null) {
                id = mCommentsData.getFrom().getUserid();
            }
        }
        return id;
    }

    @Override
    public String getLog() {
        // Returns the media link for a reaction, the comment text for a comment, and an empty
        // string when no data is set.
        if (mFeedLikeData != null) {
            return mFeedLikeData.getMedia_link();
        } else if (mCommentsData != null) {
            return mCommentsData.getText();
        } else {
            return "";
        }
    }

    @Override
    public int getUserid() {
        if (mFeedLikeData != null) {
            return mFeedLikeData.getLike().getFrom().getUserid();
        } else if (mCommentsData != null) {
            return mCommentsData.getFrom().getUserid();
        } else {
            // Returns 0 when no data is set.
            return 0;
        }
    }

    @Override
    public int getIconVersion() {
        if (mFeedLikeData != null) {
            return BaseNetRequest.getVersionFromIconUrl(mFeedLikeData.getLike().getFrom().getUseravatar());
        } else if (mCommentsData != null) {
            return BaseNetRequest.getVersionFromIconUrl(mCommentsData.getFrom().getUseravatar());
        } else {
            return 0;
        }
    }

    @Override
    public String getMedia_link() {
        // Comment rows have no media link and return an empty string.
        if (mFeedLikeData != null) {
            return mFeedLikeData.getMedia_link();
        } else {
            return "";
        }
    }
}
