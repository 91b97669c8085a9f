/*
 * Holds one media item (an image or an album) and keeps lookup lists in step with the like,
 * emotion and comment arrays inside its MediaPopularData. setmMediaPopularData rebuilds every list
 * from the data. Each add or delete method then copies the backing array into one a slot longer or
 * shorter, fixes its count, and updates the matching id and user lists together. mLikedId and
 * mEmotedId remember the current user's own entries so the delete methods can find them. Like
 * changes lock mCommendsList, emotion changes lock mEmotionListMap, and comment changes and the
 * rebuild lock mCommentsList.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.data.square.AlbumData;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.MediaDetailCommentsData;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;

import android.util.SparseArray;

import java.util.concurrent.CopyOnWriteArrayList;

public class MediaItemWrapper {
    private final static String TAG = MediaItemWrapper.class.getSimpleName();
    private MediaPopularData mMediaPopularData;
    private AlbumData mAlbumData;
    /**
     * Ids of like entries, kept in the same order as the likes data array; mCommendUsersList holds
     * the liking user ids in that order, so index i of both lists describes the same entry.
     */
    private CopyOnWriteArrayList<Integer> mCommendsList = new CopyOnWriteArrayList<Integer>();
    private CopyOnWriteArrayList<Integer> mCommentsList = new CopyOnWriteArrayList<Integer>();
    private CopyOnWriteArrayList<Integer> mCommendUsersList = new CopyOnWriteArrayList<Integer>();

    /**
     * Maps emotion types 2 to 5 to the ids of their entries; mEmotionUserListMap maps the same
     * types to the reacting user ids, in the same order.
     */
    private SparseArray<CopyOnWriteArrayList<Integer>> mEmotionListMap = new SparseArray<CopyOnWriteArrayList<Integer>>();
    private SparseArray<CopyOnWriteArrayList<Integer>> mEmotionUserListMap = new SparseArray<CopyOnWriteArrayList<Integer>>();

    /**
     * Comments whose block value is 0, rebuilt by filterData after every comment change;
     * getValidCommentsDatas hands out this list itself.
     */
    private CopyOnWriteArrayList<CommentsData> mValidCommentsList = new CopyOnWriteArrayList<CommentsData>();

    /**
     * Flipped by both addCommend and deleteCommend; hasCommend(int) rescans the liker list only
     * while it is true, and clears it after that scan.
     */
    private volatile boolean isCommendStateChanged = false;
    /**
     * Id of the current user's like entry, -1 when unknown; deleteCommend removes the entry with
     * this id, and addCommend or getLikedId set it.
     */
    private int mLikedId = -1;
    /**
     * Id of the current user's emotion entry, -1 when unknown; hasEmotion() is true exactly when
     * this is 0 or more.
     */
    private int mEmotedId = -1;
    /**
     * Emotion type (2 to 5) of mEmotedId, or -1; deleteEmotion looks the type up from the id lists
     * when it is -1.
     */
    private int mEmotedType = -1;
    private String dataType;

    public int getmEmotedId() {
        return mEmotedId;
    }

    public int getmEmotedType() {
        return mEmotedType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public MediaPopularData getmMediaPopularData() {
        return mMediaPopularData;
    }

    /**
     * The data must be stored before initialList runs, because initialList reads mMediaPopularData
     * to rebuild every list.
     */
    public void setmMediaPopularData(MediaPopularData mediaPopularData) {
        setDataType("image");
        this.mMediaPopularData = mediaPopularData;
        initialList();
    }

    public AlbumData getmAlbumData() {
        return mAlbumData;
    }

    /**
     * Unlike the image setter, this does not rebuild the lists, so they keep whatever the last
     * setmMediaPopularData built.
     */
    public void setmAlbumData(AlbumData mAlbumData) {
        this.dataType = "album";
        this.mAlbumData = mAlbumData;
    }

    /**
     * Clears every list, then refills them from the likes, the comments and each emotion type.
     * Missing likes or comments leave their lists empty, and the pass ends by refreshing the
     * visible comments.
     */
    private void initialList() {
        synchronized (mCommentsList) {
            mCommendsList.clear();
            mCommendUsersList.clear();
            mCommentsList.clear();
            mEmotionListMap.clear();
            mEmotionUserListMap.clear();
            if (mMediaPopularData.getLikes() != null
                    && mMediaPopularData.getLikes().getData() != null) {
                for (int i = 0; i < mMediaPopularData.getLikes().getData().length; i++) {
                    mCommendsList.add(mMediaPopularData.getLikes().getData()[i]
                            .getId());
                    mCommendUsersList.add(mMediaPopularData.getLikes()
                            .getData()[i].getFrom().getUserid());
                }

            }

            if (mMediaPopularData.getComments() != null
                    && mMediaPopularData.getComments().getData() != null) {
                for (int j = 0; j < mMediaPopularData.getComments().getData().length; j++) {
                    mCommentsList.add(mMediaPopularData.getComments()
                            .getData()[j].getId());
                }
            }

            // Every type from 2 to 5 gets a list even when it has no data, so later get(type)
            // calls in hasEmotion, addEmotion and deleteEmotion find a list for those types.
            for (int x = 2; x <= 5; x++) {
                mEmotionListMap.put(x, new CopyOnWriteArrayList<Integer>());
                mEmotionUserListMap.put(x, new CopyOnWriteArrayList<Integer>());
            }

            for (int i = 2; i <= 5; i++) {
                if (mEmotionListMap.get(i) == null) {
                    mEmotionListMap.put(i, new CopyOnWriteArrayList<Integer>());
                }
                if (mEmotionUserListMap.get(i) == null) {
                    mEmotionUserListMap.put(i, new CopyOnWriteArrayList<Integer>());
                }
                if (mMediaPopularData.getLikes(i) != null) {
                    for (int j = 0; j < mMediaPopularData.getLikes(i)
                            .getData().length; j++) {
                        mEmotionListMap.get(i).add(
                                mMediaPopularData.getLikes(i).getData()[j].getId());
                        mEmotionUserListMap
                                .get(i)
                                .add(mMediaPopularData.getLikes(i).getData()[j]
                                        .getFrom().getUserid());
                    }
                }
            }

            filterData();
        }
    }

    /**
     * Returns true at once when mEmotedId is already known. Otherwise it checks the user lists of
     * types 2 to 5 in order and, on the first type holding userId, walks that type's array to
     * record the entry id and type. Because the inner loop does not break, the last matching entry
     * wins: user 7 with entries 40 and 41 in type 3 gives mEmotedId 41 and mEmotedType 3.
     */
    public boolean hasEmotion(int userId) {
        synchronized (mEmotionListMap) {
            if (!hasEmotion()) {
                for (int i = 2; i <= 5; i++) {
                    if (mEmotionUserListMap.get(i).indexOf(userId) != -1) {
                        if (mEmotedId < 0) {
                            int count = mMediaPopularData.getLikes(i)
                                    .getData().length;
                            for (int j = 0; j < count; j++) {
                                if (userId == mMediaPopularData
                                        .getLikes(i).getData()[j]
                                        .getFrom().getUserid()) {
                                    mEmotedId = mMediaPopularData
                                            .getLikes(i).getData()[j]
                                            .getId();
                                    mEmotedType = i;
                                }
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    /**
     * True whenever the logged-in account is in the liker list. Otherwise it looks up userId only
     * while isCommendStateChanged is set, records that user's last like id into mLikedId, and
     * clears the flag either way. When the flag is clear it answers false without looking.
     */
    public boolean hasCommend(int userId) {
        synchronized (mCommendsList) {
            if (!hasCommend()) {
                if (isCommendStateChanged) {
                    if (mCommendUsersList.indexOf(userId) != -1) {
                        if (mLikedId < 0) {
                            int count = mMediaPopularData.getLikes().getData().length;
                            for (int j = 0; j < count; j++) {
                                if (userId == mMediaPopularData.getLikes().getData()[j].getFrom().getUserid()) {
                                    mLikedId = mMediaPopularData.getLikes().getData()[j].getId();
                                }
                            }
                        }
                        isCommendStateChanged = false;
                        return true;
                    } else {
                        isCommendStateChanged = false;
                        return false;
                    }
                }
                return false;
            }
            return true;
        }
    }

    public boolean hasCommend() {
        // The account id is a string parsed with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException.
        int id = Integer.valueOf(WePlayerMgr.getUserPlayer().getAccountId());
        return mCommendUsersList.indexOf(id) != -1;
    }

    public boolean hasEmotion() {
        return mEmotedId >= 0;
    }

    /**
     * The flag flips before the lock is taken. With no likes block yet, it creates one holding a
     * single entry with count 1. Otherwise it copies the array into one a slot longer and appends;
     * for example 3 likes become a 4-slot array with the new entry at index 3 and the count 3
     * becomes 4. mLikedId is set so deleteCommend can find this entry.
     */
    public void addCommend(CommentsData commentsData) {
        LogHelper.d(TAG, "addCommend " + commentsData.getId());
        isCommendStateChanged = !isCommendStateChanged;
        synchronized (mCommendsList) {
            if (mMediaPopularData.getLikes() == null) {
                MediaDetailCommentsData mediaDetailCommentsData = new MediaDetailCommentsData();
                mediaDetailCommentsData.setCount(1);
                CommentsData[] commentsDatas = new CommentsData[1];
                commentsDatas[0] = commentsData;
                mediaDetailCommentsData.setData(commentsDatas);
                mMediaPopularData.setLikes(mediaDetailCommentsData);
                mLikedId = commentsData.getId();
                mCommendsList.add(commentsData.getId());
                mCommendUsersList.add(commentsData.getFrom().getUserid());
            } else {
                CommentsData[] source = mMediaPopularData.getLikes().getData();
                CommentsData[] resoult = new CommentsData[source.length + 1];
                System.arraycopy(source, 0, resoult, 0, source.length);// 先将源数组的内容复制到结果数组
                resoult[source.length] = commentsData;
                mMediaPopularData.getLikes().setData(resoult);
                mMediaPopularData.getLikes().setCount(mMediaPopularData.getLikes().getCount() + 1);
                mCommendsList.add(commentsData.getId());
                mCommendUsersList.add(commentsData.getFrom().getUserid());
                mLikedId = commentsData.getId();
            }
        }
    }

    /**
     * emotionType must be one of 2 to 5, the only types initialList creates lists for. Here the
     * count is set from the array length plus one, not from the stored count, and the new entry
     * becomes the current user's emotion.
     */
    public void addEmotion(CommentsData commentsData, int emotionType) {
        LogHelper.d(TAG, "addEmotion type:" + emotionType
                + commentsData.getId());
        synchronized (mEmotionListMap) {
            if (mMediaPopularData.getLikes(emotionType) == null) {
                MediaDetailCommentsData mediaDetailCommentsData = new MediaDetailCommentsData();
                mediaDetailCommentsData.setCount(1);
                CommentsData[] commentsDatas = new CommentsData[1];
                commentsDatas[0] = commentsData;
                mediaDetailCommentsData.setData(commentsDatas);
                mMediaPopularData.setLikes(emotionType, mediaDetailCommentsData);

                mEmotionListMap.get(emotionType).add(commentsData.getId());
                mEmotionUserListMap.get(emotionType).add(commentsData.getFrom().getUserid());
                mEmotedId = commentsData.getId();
                mEmotedType = emotionType;
            } else {
                CommentsData[] source = mMediaPopularData.getLikes(
                        emotionType).getData();
                CommentsData[] resoult = new CommentsData[source.length + 1];
                System.arraycopy(source, 0, resoult, 0, source.length);// 先将源数组的内容复制到结果数组
                resoult[source.length] = commentsData;
                mMediaPopularData.getLikes(emotionType).setData(resoult);
                mMediaPopularData.getLikes(emotionType).setCount(
                        source.length + 1);
                mEmotionListMap.get(emotionType).add(commentsData.getId());
                mEmotionUserListMap.get(emotionType).add(commentsData.getFrom().getUserid());
                mEmotedId = commentsData.getId();
                mEmotedType = emotionType;
            }
        }
    }

    /**
     * Appends the comment the same way as likes, with the count taken from the stored count plus
     * one, then refreshes the visible comments so blocked ones stay hidden.
     */
    public void addComment(CommentsData commentsData) {
        LogHelper.d(TAG, "addComment " + commentsData.getText());
        synchronized (mCommentsList) {
            if (mMediaPopularData.getComments() == null) {
                MediaDetailCommentsData mediaDetailCommentsData = new MediaDetailCommentsData();
                mediaDetailCommentsData.setCount(1);
                CommentsData[] commentsDatas = new CommentsData[1];
                commentsDatas[0] = commentsData;
                mediaDetailCommentsData.setData(commentsDatas);
                mMediaPopularData.setComments(mediaDetailCommentsData);
                mCommentsList.add(commentsData.getId());
                filterData();
            } else {
                CommentsData[] source = mMediaPopularData.getComments().getData();

                CommentsData[] resoult = new CommentsData[source.length + 1];
                System.arraycopy(source, 0, resoult, 0, source.length);
                resoult[source.length] = commentsData;
                mMediaPopularData.getComments().setData(resoult);
                mMediaPopularData.getComments().setCount(
                        mMediaPopularData.getComments().getCount() + 1);

                mCommentsList.add(commentsData.getId());
                filterData();
            }

        }
    }

    /**
     * Copies every like except the one whose id equals mLikedId into an array one shorter, and
     * removes that entry's id and user from the lookup lists. The new array has room for only
     * length - 1 entries, so exactly one entry must carry mLikedId. Afterwards the count drops by
     * one and mLikedId resets to -1.
     */
    public void deleteCommend() {
        LogHelper.d(TAG, "deleteCommend ");
        isCommendStateChanged = !isCommendStateChanged;
        int count = 0;
        synchronized (mCommendsList) {
            CommentsData[] source = mMediaPopularData.getLikes().getData();
            CommentsData[] resoult = new CommentsData[source.length - 1];
            for (CommentsData commentsData : source) {
                if (commentsData.getId() == mLikedId) {
                    mCommendsList.remove(Integer.valueOf(mLikedId));
                    mCommendUsersList.remove(Integer.valueOf(commentsData.getFrom().getUserid()));
                } else {
                    resoult[count++] = commentsData;
                }

            }
            mMediaPopularData.getLikes().setData(resoult);
            mMediaPopularData.getLikes().setCount(mMediaPopularData.getLikes().getCount() - 1);
            mLikedId = -1;
        }
    }

    public void deleteEmotion() {
        LogHelper.d(TAG, "deleteEmotion ");
        synchronized (mEmotionListMap) {
            // mEmotedType can be -1 while mEmotedId is known, so the type is found from the first
            // id list containing the id; when none does, nothing is removed.
            if (mEmotedType == -1) {
                for (int i = 2; i <= 5; i++) {
                    if (mEmotionListMap.get(i).indexOf(mEmotedId) != -1) {
                        mEmotedType = i;
                        break;
                    }
                }
            }
            if (mEmotedType != -1) {
                CommentsData[] source = mMediaPopularData.getLikes(
                        mEmotedType).getData();
                // As with likes, the shorter array assumes exactly one entry carries mEmotedId.
                // The count becomes the old length minus one, and both markers reset so
                // hasEmotion() turns false.
                CommentsData[] resoult = new CommentsData[source.length - 1];
                int count = 0;
                for (CommentsData commentsData : source) {
                    if (commentsData.getId() == mEmotedId) {
                        mEmotionListMap.get(mEmotedType).remove(Integer.valueOf(mEmotedId));
                        mEmotionUserListMap.get(mEmotedType).remove(Integer.valueOf(commentsData.getFrom().getUserid()));
                    } else {
                        resoult[count++] = commentsData;
                    }

                }
                mMediaPopularData.getLikes(mEmotedType).setData(resoult);
                mMediaPopularData.getLikes(mEmotedType).setCount(
                        source.length - 1);
                mEmotedId = -1;
                mEmotedType = -1;
            }
        }
    }

    /**
     * Keeps every comment whose id differs from commentId. If more than length - 1 survive because
     * the id is absent, the guard returns before anything changes; for example, 3 comments and an
     * unknown id make the third survivor land on index 2 of a 2-slot array, so it returns.
     */
    public void deleteComment(int commentId) {
        int count = 0;
        synchronized (mCommentsList) {
            CommentsData[] source = mMediaPopularData.getComments().getData();
            CommentsData[] resoult = new CommentsData[source.length - 1];
            for (CommentsData commentsData : source) {
                if (commentsData.getId() != commentId) {
                    if (count >= resoult.length) {
                        return;
                    }
                    resoult[count++] = commentsData;
                }
            }

            mMediaPopularData.getComments().setData(resoult);
            mMediaPopularData.getComments().setCount(mMediaPopularData.getComments().getCount() - 1);
            mCommentsList.remove(Integer.valueOf(commentId));
            filterData();
        }
    }

    /**
     * Rebuilds the list only when comment data exists; with none, the previous contents stay. The
     * callers run it under the mCommentsList lock.
     */
    private void filterData() {
        if (mMediaPopularData.getComments() != null
                && mMediaPopularData.getComments().getData() != null) {
            mValidCommentsList.clear();
            for (int i = 0; i < mMediaPopularData.getComments().getData().length; i++) {
                if (mMediaPopularData.getComments().getData()[i].getBlock() == 0) {
                    mValidCommentsList.add(mMediaPopularData.getComments().getData()[i]);
                }
            }
        }
    }

    /**
     * Scans the likes for the logged-in account and keeps the last matching id; with no match it
     * returns whatever mLikedId already held. A likes block must exist.
     */
    public int getLikedId() {
        int count = mMediaPopularData.getLikes().getData().length;
        int userId = Integer.valueOf(WePlayerMgr.getUserPlayer().getAccountId());
        for (int j = 0; j < count; j++) {
            if (userId == mMediaPopularData.getLikes().getData()[j].getFrom().getUserid()) {
                mLikedId = mMediaPopularData.getLikes().getData()[j].getId();
                LogHelper.i(TAG, "getLikedId mLikedId: " + mLikedId);
            }
        }
        return mLikedId;
    }

    public CopyOnWriteArrayList<CommentsData> getValidCommentsDatas() {
        return mValidCommentsList;
    }

    /**
     * Reads the stored count, which addComment and deleteComment raise and lower in step with the
     * array.
     */
    public int getCommentCount() {
        return mMediaPopularData.getComments().getCount();
    }
}
