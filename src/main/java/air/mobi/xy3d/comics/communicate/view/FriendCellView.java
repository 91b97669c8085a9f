/*
 * Builds one row of the friend search results. setData binds a UserDetailData, shows the name, an
 * optional intro with counts and up to four work thumbnails, and sets the follow button state.
 * refreshView then sends tag 21 for the avatar and tag 22 for each thumbnail; a tap on the follow
 * layout sends tag 23. Thumbnail replies are routed by a key that packs the media id with its slot
 * index, held in mShowArray and mShowLink, so the same work shown in two slots stays separate.
 * checkImageRequest registers a cached file as a buffer, and handlerRequest puts that buffer into
 * the matching view or refreshes the follow state.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.MediaItemWrapper;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.data.square.UserDetailData;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.FollowStateView;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * @描述 朋友搜索后，每个用户信息显示界面
 */
public class FriendCellView extends BaseView implements View.OnClickListener {
    private static final String TAG = FriendCellView.class.getSimpleName();
    private View mView;
    private ImageView mAvatarIcon; // 头像
    private TextView mUserName; // 用户姓名
    private TextView mIntroductionText; // 作者介绍
    /**
     * Keys are packed values from getId(mediaId, slot), not raw media ids.
     */
    private SparseArray<ImageView> mShowArray = new SparseArray<ImageView>(); // 资源ID和显示作品ImageView的对应
    /**
     * Uses the same keys as mShowArray and maps each to the media link that checkImageRequest uses
     * to locate the cached thumbnail file.
     */
    private SparseArray<String> mShowLink = new SparseArray<String>();
    private LinearLayout mImageViewLayout; // 显示作品的总体布局
    /**
     * Starts as an empty UserDetailData created in initial and is replaced by each setData call; a
     * null argument leaves the previous data in place.
     */
    private volatile UserDetailData mData;
    private LayoutInflater mLayoutInflater;
    private FollowStateView mFollowStateLayout; // 关注按钮布局
    private RelativeLayout mPersonLayout; // 自己头像，姓名总体布局
    /**
     * Holds the user's work wrappers; only the first four are shown and requested.
     */
    private ArrayList<MediaItemWrapper> mSquareDataList;
    private int mId;

    public FriendCellView() {
        this.mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
        initial();
    }

    /**
     * 初始化布局
     */
    private void initial() {
        mData = new UserDetailData();
        mView = mLayoutInflater.inflate(R.layout.cell_search_friends_list, null);
        mAvatarIcon = (ImageView) mView.findViewById(R.id.search_iconImageView);
        mIntroductionText = (TextView) mView.findViewById(R.id.search_commentTextView);
        mUserName = (TextView) mView.findViewById(R.id.search_nameTextView);
        mImageViewLayout = (LinearLayout) mView.findViewById(R.id.ComicImgLayout);
        mFollowStateLayout = (FollowStateView) mView.findViewById(R.id.search_follow_layout);
        mFollowStateLayout.setOnClickListener(this);
        mPersonLayout = (RelativeLayout) mView.findViewById(R.id.search_person_layout);
        mPersonLayout.setOnClickListener(this);
        // The default head image stays until an avatar reply or setIcon replaces it.
        mAvatarIcon.setImageBitmap(sDefaultHeadBitmap);
        mView.setTag(this);
        mSquareDataList = new ArrayList<MediaItemWrapper>();
    }

    /**
     * 给作者信息文本赋值
     */
    public void setText() {
        String introductionTempStr = CommicApplication.getContext().getResources().getString(R.string.search_intro_num);
        // The template is filled by plain text replacement: "%s" becomes the work count and the
        // literal text "num" becomes the like count. For example, "%s works, num likes" with 12
        // and 30 gives "12 works, 30 likes".
        introductionTempStr = introductionTempStr.replace("%s", mData.getCounts().getMedia() + "");
        introductionTempStr = introductionTempStr.replace("num", mData.getCounts().getLike() + "");
        mIntroductionText.setText(introductionTempStr);
    }

    /**
     * 动态添加显示用户作品的布局
     */
    public void setComicData() {
        ImageView mImageView;
        // Clearing the maps drops keys from the previous user. This method does not remove old
        // child views; setData does that before calling it.
        mShowArray.clear();
        mShowLink.clear();
        int mNum;
        // Caps the row at four thumbnails, the same limit refreshView uses when sending requests.
        if (mSquareDataList.size() > 4) {
            mNum = 4;
        } else {
            mNum = mSquareDataList.size();
        }
        for (int i = 0; i < mNum; ++i) {
            mImageView = initView(mSquareDataList.get(i));
            mImageViewLayout.addView(mImageView);
            // Both maps get the same packed key. For example, media id 300 in slot 2 gives (300 <<
            // 8) | 2 = 76802.
            mShowArray.put(getId(mSquareDataList.get(i).getmMediaPopularData().getMedia_id(), i), mImageView);
            mShowLink.put(getId(mSquareDataList.get(i).getmMediaPopularData().getMedia_id(), i), mSquareDataList.get(i).getmMediaPopularData().getMedia_link());
        }
    }

    /**
     * @param mMediaItemWrapper 作品数据
     * @描述 同一行显示4个作品
     */
    public ImageView initView(final MediaItemWrapper mMediaItemWrapper) {
        int width = 4;
        int margin = 16;
        // Each cell is a quarter of the screen width minus 80 dp, with height at a 10.25 to 14
        // ratio. For example, on a 1080 px screen at density 3: (1080 - 240) / 4 = 210 wide, 210 /
        // 1.3659 gives 153 high, and the right margin is 48 px.
        int w = (int) ((CommicApplication.ScreenWidth - 20 * 4 * CommicApplication.getContext().getResources()
                .getDisplayMetrics().density) / width);
        int h = (int) (w / (14 / 10.25f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        params.setMargins(0, 0, (int) (margin * CommicApplication.getContext().getResources().getDisplayMetrics().density), 0);
        ImageView mImageView = new ImageView(CommicApplication.getContext());
        mImageView.setLayoutParams(params);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setClickable(true);
        mImageView.setImageBitmap(sDefaultBitmap);
        // The listener captures this wrapper, so each thumbnail opens the media viewer for its own
        // work, passing 7 as the second argument.
        final MediaItemWrapper mItem = mMediaItemWrapper;
        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TransitionHelper.startMediaViewer(mItem.getmMediaPopularData().getMedia_id(), 7);
            }
        });
        return mImageView;
    }

    @Override
    public View generateView() {
        return mView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.search_person_layout:
            // The logged-in account id string is compared with the user id written in decimal. A
            // match opens the user's own page; otherwise the other-person page opens.
            if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(mData.getUserid()))) {
                TransitionHelper.startPsersonActivity(mData.getUsername());
            } else {
                TransitionHelper.startOtherPerson(mData.getUserid(), mData.getUsername());
            }
            break;
        case R.id.search_follow_layout:
            // The follow request uses the user id as the resource and version -1; the reply is
            // handled in handlerRequest, which rereads the status through setFollowedState.
            sendRequest(23, mData.getUserid(), -1);
            break;
        default:
            break;
        }
    }

    /**
     * 设置关注按钮状态
     */
    public void setFollowedState() {
        String stateString = mData.getSubscribe_status();
        // "no" and "subscribed_by" both show the follow state, "co_subscribed" shows the double
        // state, and any other value shows the followed state.
        if (stateString.equals("no") || stateString.equals("subscribed_by")) {
            mFollowStateLayout.followState();
        } else if (stateString.equals("co_subscribed")) {
            mFollowStateLayout.doubleState();
        } else {
            mFollowStateLayout.followedState();
        }

    }

    public void setData(UserDetailData data, boolean isSearch) {
        if (data == null) {
            LogHelper.w(TAG, "setData null!");
            return;
        }
        mData = data;
        // The row may be reused, so thumbnails from the previous user are removed before new ones
        // are added.
        mImageViewLayout.removeAllViews();
        mSquareDataList.clear();
        mSquareDataList.addAll(mData.getPersonalViewMediaItemWrappers());
        mUserName.setText(mData.getUsername());
        // In search mode both the thumbnails and the intro text are hidden; outside it, thumbnails
        // appear only when the user has works.
        if (mSquareDataList.size() > 0 && !isSearch) {
            mImageViewLayout.setVisibility(View.VISIBLE);
            setComicData();
        } else {
            mImageViewLayout.setVisibility(View.GONE);
        }
        if (!isSearch) {
            mIntroductionText.setVisibility(View.VISIBLE);
            setText();
        } else {
            mIntroductionText.setVisibility(View.GONE);
        }
        // Resetting to the default head image keeps the previous user's avatar from showing while
        // the new one loads.
        mAvatarIcon.setImageBitmap(sDefaultHeadBitmap);
        // The follow button is hidden on the row for the logged-in user.
        if (WePlayerMgr.getUserPlayer().getAccountId().equals(String.valueOf(mData.getUserid()))) {
            mFollowStateLayout.setVisibility(View.GONE);
        } else {
            mFollowStateLayout.setVisibility(View.VISIBLE);
            setFollowedState();
        }
        // Requests go out only after all fields and the maps are set, so replies find the new
        // keys.
        refreshView();
    }

    private void refreshView() {
        LogHelper.i(TAG, "refreshView REQUEST_SEARCH_GETICON " + mData.getUserid());
        // The avatar request uses the user id as the resource and version -1.
        sendRequest(21, mData.getUserid(), -1);
        int mNum;
        if (mSquareDataList.size() <= 4) {
            mNum = mSquareDataList.size();
        } else {
            mNum = 4;
        }
        for (int i = 0; i < mNum; ++i) {
            LogHelper.i(TAG, "refreshView REQUEST_SEARCH_GETIMAGE i: " + i);
            // Each thumbnail request uses the packed key as the resource and the slot index as the
            // version, with the same cap and keys as setComicData.
            sendRequest(22, getId(mSquareDataList.get(i).getmMediaPopularData().getMedia_id(), i), i);
        }
    }

    /**
     * 用户作品显示比较特殊，不同行可能用户作品有相同的，所以对用户作品请求重新设定-- REQUEST_SEARCH_GETIMAGE
     */
    private void sendRequest(int requestTag, int resource, int version) {
        // The current mData goes with each request along with this cell.
        SquareViewMgr.getInstance().requestSearch(requestTag, resource, this, mData, version);
    }

    @Override
    public void setImage(Bitmap bitmap) {
        super.setImage(bitmap);
    }

    /**
     * 用户作品显示比较特殊，不同行可能用户作品有相同的，所以对用户作品请求重新设定-- REQUEST_SEARCH_GETIMAGE
     */
    public void setImage(Bitmap bitmap, int resource) {
        // The resource here is a packed key; an unknown key is ignored.
        ImageView mImageViewTemp = mShowArray.get(resource);
        if (mImageViewTemp != null) {
            mImageViewTemp.setImageBitmap(bitmap);
        }
    }

    @Override
    public void setIcon(Bitmap bitmap) {
        // A null bitmap leaves the current avatar in place and is only logged.
        if (bitmap != null) {
            LogHelper.d(TAG, "directly setIcon...");
            mAvatarIcon.setImageBitmap(bitmap);
        } else {
            LogHelper.w(TAG, "directly setIcon bitmap is null!");
        }
    }

    @Override
    public int getResourceId(int tag) {
        int id = -1;
        if (mData == null) {
            return id;
        }
        // Tags 21 and 23 both map to the user id; tags other than 21, 22 and 23 give -1.
        if (tag == 22) {
            id = mId;
        } else if (tag == 21) {
            id = mData.getUserid();
        } else if (tag == 23) {
            id = mData.getUserid();
        }

        return id;
    }

    @Override
    public String getLog() {
        // Returns the avatar URL, the same value getIconVersion reads to get the icon version.
        return mData.getUseravatar();
    }

    @Override
    public int getUserid() {
        return mData.getUserid();
    }

    @Override
    public int getIconVersion() {
        return BaseNetRequest.getVersionFromIconUrl(mData.getUseravatar());
    }

    @Override
    public String getMedia_link() {
        return "";
    }

    @Override
    public boolean handlerRequest(Integer resource, Integer tag, Integer version) {
        boolean bRet = false;
        // Thumbnail replies are matched only by whether the packed key is in mShowArray. Other
        // tags are handled only when BaseView.handlerRequest returns true, and for tags 21 and 23
        // the method still returns false.
        if (tag == 22) {
            if (mShowArray.get(resource) == null) {
                LogHelper.e(TAG, "handlerRequest REQUEST_SEARCH_GETIMAGE not in the map!!!");
            } else {
                int id = BaseNetRequest.getBufferId(resource, tag, version);
                Bitmap bitmap = BitmapController.getInstance().getBuffer(id, tag, version);
                mShowArray.get(resource).setImageBitmap(bitmap);
                bRet = true;
            }
        } else if (super.handlerRequest(resource, tag, version)) {
            if (tag == 21) {
                int id = BaseNetRequest.getBufferId(resource, tag, version);
                Bitmap bitmap = BitmapController.getInstance().getBuffer(id, tag, version);
                if (bitmap != null) {
                    LogHelper.d(TAG, "setIcon..." + mData.getUserid());
                    mAvatarIcon.setImageBitmap(bitmap);
                } else {
                    LogHelper.w(TAG, "setIcon bitmap is null!");
                }
            } else if (tag == 23) {
                LogHelper.d(TAG, "REQUEST_SEARCH_SUBSCRIBE: " + mData.getUsername());
                setFollowedState();
            }
        }

        return bRet;
    }

    /**
     * 用户作品显示比较特殊，不同行可能用户作品有相同的，所以对用户作品请求重新设定-- REQUEST_SEARCH_GETIMAGE
     */
    private int getId(int resource, int position) {
        // The slot index takes the low 8 bits and the media id is shifted above it. Slots 0 to 3
        // fit, so one work in two slots gives two keys.
        return (resource << 8) | position;
    }

    @Override
    public boolean checkImageRequest(Integer resource, Integer tag, Integer version) {
        String imagePath;
        // Tag 22 finds its link through the packed key; tag 21 builds the path from the user id
        // and icon version, and a negative user id returns false without touching the disk.
        if (tag == 22) {
            imagePath = BaseNetRequest.getRequestImagePath(22, mShowLink.get(resource));
            LogHelper.d(TAG, "checkImageRequest REQUEST_SEARCH_GETIMAGE path: " + imagePath);
        } else if (tag == 21) {
            int id = getUserid();
            if (id < 0) {
                return false;
            }
            LogHelper.d(TAG, "checkImageRequest REQUEST_GETICON id: " + id);
            imagePath = BaseNetRequest.getRequestImagePath(21, id, getIconVersion());
        } else {
            imagePath = null;
        }

        boolean bRet;
        File imageFile = new File(imagePath);
        // An existing file is registered in BitmapController under the buffer id built from
        // resource, tag and version, which handlerRequest reads back.
        if (imageFile.exists()) {
            int id = BaseNetRequest.getBufferId(resource, tag, version);
            BitmapController.getInstance().addBuffer(imagePath, tag, version, id);
            bRet = true;
        } else {
            bRet = false;
        }

        return bRet;
    }
}
