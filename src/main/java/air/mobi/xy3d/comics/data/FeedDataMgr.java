/*
 * Holds one process-wide set of feed data, reachable through getInstance(): an unread-count
 * object, an inform object, and lists of notification, comment and interaction entries. The
 * constructor fills every slot with an empty object or empty list, so getters return non-null
 * values until a setter stores null. Getters hand out the stored lists themselves, so items one
 * caller adds show up for every other caller. Setters swap the whole reference rather than copying
 * contents, and no method is synchronized.
 */
package air.mobi.xy3d.comics.data;

import air.mobi.xy3d.comics.data.square.FeedCommentData;
import air.mobi.xy3d.comics.data.square.FeedInformData;
import air.mobi.xy3d.comics.data.square.FeedInteractionData;
import air.mobi.xy3d.comics.data.square.FeedNotificationData;
import air.mobi.xy3d.comics.data.square.FeedUnreadCountData;

import java.util.ArrayList;

public class FeedDataMgr {
    /**
     * Created eagerly during class initialization; the public constructor still lets code build
     * separate instances that getInstance() never returns.
     */
    private static final FeedDataMgr feedDataMgr = new FeedDataMgr();
    private FeedUnreadCountData mFeedUnreadCountData;
    private ArrayList<FeedNotificationData> mFeedNotificationData;
    private ArrayList<FeedCommentData> mFeedCommentData;
    private FeedInformData mFeedInformData;
    private ArrayList<FeedInteractionData> mFeedInteractionData;

    public FeedDataMgr() {
        mFeedUnreadCountData = new FeedUnreadCountData();
        mFeedNotificationData = new ArrayList<FeedNotificationData>();
        mFeedCommentData = new ArrayList<FeedCommentData>();
        mFeedInformData = new FeedInformData();
        mFeedInteractionData = new ArrayList<FeedInteractionData>();
    }

    public static FeedDataMgr getInstance() {
        return feedDataMgr;
    }

    public FeedUnreadCountData getmFeedUnreadCountData() {
        return mFeedUnreadCountData;
    }

    public void setmFeedUnreadCountData(FeedUnreadCountData mFeedUnreadCountData) {
        this.mFeedUnreadCountData = mFeedUnreadCountData;
    }

    public ArrayList<FeedNotificationData> getmFeedNotificationData() {
        return mFeedNotificationData;
    }

    /**
     * Replaces the list wholesale, so a list a caller fetched earlier is no longer the one the
     * manager returns.
     */
    public void setmFeedNotificationData(ArrayList<FeedNotificationData> mFeedNotificationData) {
        this.mFeedNotificationData = mFeedNotificationData;
    }

    public ArrayList<FeedCommentData> getmFeedCommentData() {
        return mFeedCommentData;
    }

    public void setmFeedCommentData(ArrayList<FeedCommentData> mFeedCommentData) {
        this.mFeedCommentData = mFeedCommentData;
    }

    public FeedInformData getmFeedInformData() {
        return mFeedInformData;
    }

    public void setmFeedInformData(FeedInformData mFeedInformData) {
        this.mFeedInformData = mFeedInformData;
    }

    public ArrayList<FeedInteractionData> getmFeedInteractionData() {
        return mFeedInteractionData;
    }

    public void setmFeedInteractionData(ArrayList<FeedInteractionData> mFeedInteractionData) {
        this.mFeedInteractionData = mFeedInteractionData;
    }
}
