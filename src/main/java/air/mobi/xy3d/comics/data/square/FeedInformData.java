/*
 * Collects two lists, one of FeedLikeData entries and one of CommentsData entries, each exposed
 * and replaceable through plain accessors.
 */
package air.mobi.xy3d.comics.data.square;

import java.util.ArrayList;

public class FeedInformData {

	private ArrayList<FeedLikeData> feedLikeDatas;// 点赞
	private ArrayList<CommentsData> feedSubscribeDatas;// 被关注

	/**
	 * Both lists start empty, so the getters return non-null lists unless a setter later stores
	 * null.
	 */
	public FeedInformData() {
		feedLikeDatas = new ArrayList<FeedLikeData>();
		feedSubscribeDatas = new ArrayList<CommentsData>();
	}

	public ArrayList<FeedLikeData> getFeedLikeDatas() {
		return feedLikeDatas;
	}

	public void setFeedLikeDatas(ArrayList<FeedLikeData> feedLikeDatas) {
		this.feedLikeDatas = feedLikeDatas;
	}

	public ArrayList<CommentsData> getFeedSubscribeDatas() {
		return feedSubscribeDatas;
	}

	public void setFeedSubscribeDatas(ArrayList<CommentsData> feedSubscribeDatas) {
		this.feedSubscribeDatas = feedSubscribeDatas;
	}
}
