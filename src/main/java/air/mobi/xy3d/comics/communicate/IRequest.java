/*
 * Declares the contract that queued requests implement, together with the constants they share.
 * These are numeric request kinds, the key strings for request parameters, and endpoint URLs built
 * on one base URL. The lifecycle hooks preExecute, execute, postExecute, onResponse and finish are
 * filled in by implementations such as GetPackageRequest. That class reads a cached bitmap in
 * preExecute and does its work in execute. Cancellation flags, a bound view (binder) and a data
 * interface (setDataInterface) complete the contract.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.file.WeFileManager;

import java.util.concurrent.CopyOnWriteArrayList;

public interface IRequest {
	/**
	 * The request codes 1 to 37 are each used exactly once, though they are declared out of order.
	 * A new kind needs an unused value, because implementations switch on these codes, as
	 * GetPackageRequest does.
	 */
	int REQUEST_MAINVIEW_GETIMAGE = 6;
	int REQUEST_MAINVIEW_GETICON = 7;
	int REQUEST_COMMENT_GETIMAGE = 8;
	int REQUEST_COMMENT_GETICON = 9;
	int REQUEST_GET_ALBUM_THUMBNAIL = 34;
	int REQUEST_GET_STORE_THUMBNAIL = 35;
	int REQUEST_GET_STOREITEM_THUMBNAIL = 36;
	int REQUEST_DELETE_STOREITEM = 37;
	int REQUEST_COMMEND_GETIMAGE = 10;
	int REQUEST_COMMEND_GETICON = 11;
	int REQUEST_NOTIFICATION_GETIMAGE = 12;
	int REQUEST_NOTIFICATION_GETICON = 13;
	int REQUEST_PERSONAL_GETIMAGE = 14;
	int REQUEST_MEDIA_DETAIL = 15;
	int REQUEST_USER_DETAIL = 16;
	int REQUEST_SUBSCRIBES = 17;
	int REQUEST_SUBSCRIBESBY = 18;
	int REQUEST_RELATIONSHIP = 19;
	int REQUEST_SUBSCRIBE_GETICON = 20;
	int REQUEST_SEARCH_GETICON = 21;
	int REQUEST_SEARCH_GETIMAGE = 22;
	int REQUEST_SEARCH_SUBSCRIBE = 23;
	int REQUEST_INTERACTION_GETIMAGE = 24;
	int REQUEST_INTERACTION_GETICON = 25;
	int REQUEST_SQUARE_GETIMAGE = 26;
	int REQUEST_SQUARE_GETICON = 27;
	int REQUEST_SQUARE_ALBUM_GETIMAGE = 28;
	int REQUEST_EMOTION_WOW = 29;
	int REQUEST_EMOTION_LAUGH = 30;
	int REQUEST_EMOTION_HEHE = 31;
	int REQUEST_EMOTION_SHY = 32;
	int REQUEST_EMOTION_CANCEL = 33;
	int REQUEST_COMMEND = 1;// commend
	int REQUEST_COMMEND_CANCLE = 2;// cancle commend
	int REQUEST_COMMENT = 3;
	int REQUEST_COMMENT_DELETE = 4;
	/**
	 * The TYPE_ values reuse the numbers 2 to 5, which are also request codes (for example
	 * REQUEST_COMMEND_CANCLE is 2). A bare int therefore cannot tell which set it belongs to.
	 */
	int TYPE_WOW = 2;
	int TYPE_LAUGH = 3;
	int TYPE_HEHE = 4;
	int TYPE_SHY = 5;
	int REQUEST_FEED = 5;
	int generateId();

	boolean execute();

	boolean preExecute();

	boolean postExecute();

	void onResponse();

	void finish();

	void checkRequest(boolean iscompact);

	void bindState(CopyOnWriteArrayList<Integer> state);

	boolean isCancle();

	void onCancle();

	void setOnCancle(boolean iscancel);

	<T> void binder(T view);

	void setDataInterface(IGetDataInterface _getDataInterface);

	String getLog();

	/******** request parameters *********/
	String ID = "id";
	String PAGE = "page";
	String KEY = "key";
	String TOKEN = "token";
	String COMMENT_TEXT = "text";
	String ALBUM_ID = "album_id";
	String COMMENT_ID = "comment_id";
	String TYPE = "typ";
	String MEDIA_ID = "media_id";
	String ITEM_ID = "item_id";
	String ITEM_TYPE = "item_type";
	String AUTHOR_ID = "author_id";
	/**
	 * Several key strings differ from their constant names, for example COMMEND_ID is "like_id"
	 * and COMMENT_TO_ID_AUTHOR is "to_id". Callers must use the constants rather than guess the
	 * keys.
	 */
	String COMMEND_ID = "like_id";
	String COMMENT_TO_ID = "to_comment_id";
	String COMMENT_TO_ID_AUTHOR = "to_id";
	String RELATIONSHIP_ACTION = "action";
	String RELATIONSHIP_ID = "target_id";
	String PAGE_CURSOR = "page_cursor";
	String FROM_RECOMMEND = "from_recommend";

	/***********************************/

	/*********** request URL ************/
	public static final String BASE_REQUEST_URL = WeFileManager.getInstance().getconfig().getSocialBaseUrl();
	/**
	 * Interface fields are static final and are set when IRequest is first initialized, so the
	 * base URL is read from the WeFileManager config only once; later config changes are not seen.
	 * Each endpoint appends a relative path such as "like.json" directly to the base, so the base
	 * must end with the separator these paths expect.
	 */
	public static final String BASE_REQUEST_COMMEND = BASE_REQUEST_URL + "like.json";
	public static final String BASE_REQUEST_COMMEND_CANCLE = BASE_REQUEST_URL + "unlike.json";
	public static final String BASE_REQUEST_COMMEND_IGNORE = BASE_REQUEST_URL
			+ "ignore_like.json";
	public static final String BASE_REQUEST_COMMENT = BASE_REQUEST_URL + "send_comment.json";
	public static final String BASE_REQUEST_COMMENT_DELETE = BASE_REQUEST_URL
			+ "delete_comment.json";
	public static final String BASE_REQUEST_COMMENT_IGNORE = BASE_REQUEST_URL
			+ "ignore_comment.json";
	public static final String BASE_REQUEST_MEDIA_DETAIL = BASE_REQUEST_URL + "media_detail.json";
	public static final String BASE_REQUEST_USER_DETAIL = BASE_REQUEST_URL + "user_detail.json";
	public static final String BASE_REQUEST_FEED = BASE_REQUEST_URL + "feed.json";
	public static final String BASE_REQUEST_INTERACTION = BASE_REQUEST_URL + "feed_interaction.json";
	public static final String BASE_REQUEST_SEARCH = BASE_REQUEST_URL + "search.json";
	public static final String BASE_REQUEST_GET_TAGS = BASE_REQUEST_URL + "get_tags.json";
	/**
	 * The relationship endpoints sit under a "relationship/" subpath of the same base.
	 */
	public static final String BASE_REQUEST_SUBSCRIBES = BASE_REQUEST_URL
			+ "relationship/subscribes.json";
	public static final String BASE_REQUEST_SUBSCRIBESBY = BASE_REQUEST_URL
			+ "relationship/subscribes_by.json";
	public static final String BASE_REQUEST_RELATIONSHIP = BASE_REQUEST_URL
			+ "relationship/relationship.json";
	/*************************************/
}
