/*
 * Builds the list cells of the square screen, sends each cell's network request to a
 * RequestHandler worker, and routes download results back to the views that asked for them. Each
 * request method wraps its arguments in a request object along with an IRegister callback. When
 * that callback is called with a requestId, recordRequest files the id in four maps keyed by
 * requestId and resourceId, all guarded together by the monitor of mResourceConvertMap. Download
 * events arrive on an EventBus background thread. operateAfter asks the view whether it accepts
 * the result and posts the requestId to a main-looper Handler, which completes every same-type
 * request waiting on that resource and clears their entries. The class also tracks the attached
 * list's scroll state to refresh its adapter when scrolling stops, and handles token renewal and
 * the token-failure dialog.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.communicate.view.AlbumThumbnailCellView;
import air.mobi.xy3d.comics.communicate.view.CommentBaseView;
import air.mobi.xy3d.comics.communicate.view.CommentCellView;
import air.mobi.xy3d.comics.communicate.view.EditStoreCellView;
import air.mobi.xy3d.comics.communicate.view.FolderThumbnailCellView;
import air.mobi.xy3d.comics.communicate.view.FriendCellView;
import air.mobi.xy3d.comics.communicate.view.InformCellView;
import air.mobi.xy3d.comics.communicate.view.InteractionCellView;
import air.mobi.xy3d.comics.communicate.view.MainCellView;
import air.mobi.xy3d.comics.communicate.view.NotificationCellView;
import air.mobi.xy3d.comics.communicate.view.PersonalCellView;
import air.mobi.xy3d.comics.communicate.view.SquareCellView;
import air.mobi.xy3d.comics.communicate.view.StoreCellView;
import air.mobi.xy3d.comics.communicate.view.StoreItemCellView;
import air.mobi.xy3d.comics.communicate.view.SubscribeCellView;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.SubscribeData;
import air.mobi.xy3d.comics.data.square.UserDetailData;
import air.mobi.xy3d.comics.event.DownloadSquareEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.login.LoginStatus;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.view.MainViewHolder;
import air.mobi.xy3d.comics.view.adapter.EditStoreAdapter;
import air.mobi.xy3d.comics.view.custom.CommonDialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance created lazily by getInstance; it is also the scroll listener of whichever
 * list was last attached through setAbsList.
 */
@SuppressLint("UseSparseArrays") public class SquareViewMgr implements AbsListView.OnScrollListener {

	private static final String TAG = SquareViewMgr.class.getSimpleName();
	public static final int INVALID_RESOURCE_ID = -1;

	// Completes every pending request of the same type that shares the resource of the finished request
	private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			LogHelper.v(TAG, "handleMessage requestId: " + msg.what);
			synchronized (mResourceConvertMap) {
				// Any one finished requestId is enough to find the shared resource. For example,
				// with image requests 7 and 9 both waiting on resource 42, the map holds {42: [7,
				// 9]}; a message for 7 completes both and then drops key 42. A request of another
				// type on the same resource (a like on that media) stays until its own answer.
				Integer resource = mResourceMap.get(msg.what);
				if (resource != null) {
					ArrayList<Integer> list = mResourceConvertMap.get(resource);
					// The type is read before the loop because handlerRequest(msg.what) removes
					// msg.what's own entries while the list is still being walked; later ids are
					// compared against this saved value.
					Integer type = mRequestMap.get(msg.what);
					Iterator<Integer> iterator = list.iterator();
					while (iterator.hasNext()) {
						Integer id = iterator.next();
						if (type.equals(mRequestMap.get(id))) {
							// Runs inside the map lock, so registrations from other threads wait
							// until the whole resource group has been served.
							handlerRequest(id);
							iterator.remove();
						}
					}
					// The resource entry is dropped once every waiting request has been served. A
					// later request for the same resource starts a fresh list.
					if (list.isEmpty()) {
						mResourceConvertMap.remove(resource);
					}
				} else {
					LogHelper.w(TAG, "resource not in the map : " + msg.what);
				}
			}
			// Returning false also lets the Handler's own handleMessage run; all the work is
			// already done here.
			return false;
		}
	});

	/**
	 * The list whose scroll state gates refreshes; read and written under mRequestLock.
	 */
	private AbsListView mAbsListView;
	/**
	 * requestId to the view that asked for it; an entry lives from registerView until the request
	 * completes or is unregistered.
	 */
	private ConcurrentHashMap<Integer, IViewRequest> mViewMap = new ConcurrentHashMap<Integer, IViewRequest>();
	private SparseArray<Integer> mResourceMap = new SparseArray<Integer>(); // requestId -> resourceId
	private SparseArray<Integer> mRequestMap = new SparseArray<Integer>(); // requestId -> requestType
	/**
	 * resourceId to the requestIds still waiting on it; no id appears twice in a list. Its monitor
	 * also guards the two SparseArrays, which are not thread-safe on their own.
	 */
	private ConcurrentHashMap<Integer, ArrayList<Integer>> mResourceConvertMap = new ConcurrentHashMap<Integer, ArrayList<Integer>>();
	private Object mRequestLock = new Object();
	/**
	 * Written from the UI thread by the scroll callbacks; volatile so reads on other threads see
	 * the latest state.
	 */
	private volatile boolean isScroll;

	private RequestHandler mRequestHandler;

	private static SquareViewMgr instance;

	private FeedDataWrapper mFeedData;

	/**
	 * Registers for EventBus events only once, so building the instance twice cannot cause
	 * duplicate deliveries.
	 */
	private SquareViewMgr() {

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		mRequestHandler = new RequestHandler();
		mRequestHandler.start();

		mFeedData = new FeedDataWrapper();

		// The result is not kept; the call only obtains BitmapController's singleton at startup.
		BitmapController.getInstance();
	}

	/**
	 * Synchronized so that two threads calling this first at the same moment cannot build two
	 * managers.
	 */
	public synchronized static SquareViewMgr getInstance() {
		if (instance == null) {
			instance = new SquareViewMgr();
		}
		return instance;
	}

	public View getMainCellView(int resourceId, ListView lv) {
		return new MainCellView(resourceId, lv).generateView();
	}

	public View getCommentView(int requestId) {
		return new CommentCellView(requestId).generateView();
	}

	public View getInformView(int requestId) {
		return new InformCellView(requestId).generateView();
	}

	public View getNotificationView(int requestId) {
		return new NotificationCellView(requestId).generateView();
	}

	public View getInteractionView(int requestId) {
		return new InteractionCellView(requestId).generateView();
	}

	public View getCommentView(int requestId, int feedId) {
		return new CommentBaseView(requestId, feedId).generateView();
	}

	/**
	 * requestId is ignored; the personal cell is built without it.
	 */
	public View getPersonalView(int requestId) {
		return new PersonalCellView().generateView();
	}

	public View getFriendView() {
		return new FriendCellView().generateView();
	}

	public View getSubscribeCellView() {
		return new SubscribeCellView().generateView();
	}

	public View getSquareCellView(int requestId) {
		return new SquareCellView(requestId).generateView();
	}
	
	public View getSquareCellView(int requestId, boolean isAlbum, String albumId) {
		return new SquareCellView(requestId, isAlbum, albumId).generateView();
	}

	public View getAlbumThumbnailView() {
		return new AlbumThumbnailCellView().generateView();
	}

	public View getFolderThumbnaiView() {
		return new FolderThumbnailCellView().generateView();
	}

	public View getStoreCellView() {
		return new StoreCellView().generateView();
	}

	public View getStoreCellItemView() {
		return new StoreItemCellView().generateView();
	}

	public View getEditStoreCellView(EditStoreAdapter adapter) {
		return new EditStoreCellView(adapter).generateView();
	}

	/**
	 * Stops the worker, leaves the event bus and releases bitmaps; the static instance itself is
	 * kept.
	 */
	public void dispose() {
		mRequestHandler.dispose();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		BitmapController.getInstance().release();
	}

	public void setScrollState(boolean bScroll) {
	}

	public FeedDataWrapper getmFeedData() {
		return mFeedData;
	}

	/**
	 * Unlike the other request methods, no IRegister is passed, so nothing is recorded in the
	 * request maps here.
	 */
	public void requestFeed() {
		FeedRequest request = new FeedRequest(mHandler);

		request.mRequestType = 5;
		mRequestHandler.handlerRequest(request);
	}

	/**
	 * resourceId2 becomes the comment id and followId the id being replied to; the callback keys
	 * the registration by resourceId and requestType.
	 */
	public void requestCellCommend(int requestType, final int resourceId, String comment, int resourceId2, int followId, IViewRequest view) {
		// The callback captures this call's resourceId and requestType, so any requestId it later
		// receives is filed under them and can be grouped with other requests for the same
		// resource.
		CellViewRequest request = new CellViewRequest(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, resourceId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, resourceId, requestType);
			}
		});
		request.mRequestType = requestType;
		request.mResourceId = resourceId;
		request.mComment = comment;
		request.mCommentId = resourceId2;
		request.mCommentToId = followId;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	public void requestCell(int requestType, final int resourceId, IViewRequest view) {
		CellViewRequest request = new CellViewRequest(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, resourceId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, resourceId, requestType);
			}
		});
		request.mRequestType = requestType;
		request.mResourceId = resourceId;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	public void requestPersonal(int requestType, final int resourceId, IViewRequest view) {
		PersonalViewRequest request = new PersonalViewRequest(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, resourceId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, resourceId, requestType);
			}
		});
		request.mRequestType = requestType;
		request.mResourceId = resourceId;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	public void requestComments(int requestType, final int resourceId, IViewRequest view, CommentsData data) {

		CommentVIewRequest request = new CommentVIewRequest(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, resourceId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, resourceId, requestType);
			}
		});
		request.mRequestType = requestType;
		request.mResourceId = resourceId;
		request.data = data;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	public <T> void requestNotice(int requestType, final int resourceId, IViewRequest view, T data) {

		NotificationRequest<T> request = new NotificationRequest<T>(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, resourceId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, resourceId, requestType);
			}
		}, data);
		request.mRequestType = requestType;
		request.mResourceId = resourceId;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	/**
	 * Follow requests are keyed by targetId as the resource, so two follow requests on the same
	 * user share one completion.
	 */
	public void requestFollow(int requestType, final int targetId, IViewRequest view, SubscribeData data) {
		SubscribeRequest request = new SubscribeRequest(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, targetId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, targetId, requestType);
			}
		});
		request.mRequestType = requestType;
		request.mResourceId = targetId;
		request.mSubscribeData = data;
		request.mView = view;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	/**
	 * Uses the same request class as requestFollow, but carries comment data instead of subscribe
	 * data.
	 */
	public void requestLike(int requestType, final int targetId, IViewRequest view, CommentsData data) {
		SubscribeRequest request = new SubscribeRequest(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, targetId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, targetId, requestType);
			}
		});
		request.mRequestType = requestType;
		request.mResourceId = targetId;
		request.mCommentsData = data;
		request.mView = view;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	/**
	 * data2 is handed to the request's constructor, while data is set as the user detail field.
	 */
	public <T> void requestSearch(int requestType, final int targetId, IViewRequest view, UserDetailData data, T data2) {
		SearchFriendsRequest<T> request = new SearchFriendsRequest<T>(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, targetId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, targetId, requestType);
			}
		}, data2);
		request.mRequestType = requestType;
		request.mResourceId = targetId;
		request.mUserDetailData = data;
		request.mView = view;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	public void requestSquare(int requestType, final int resourceId, IViewRequest view) {
		CellViewRequest request = new CellViewRequest(mHandler, new IRegister() {
			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, resourceId, requestType);
			}

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, resourceId, requestType);
			}
		});
		request.mRequestType = requestType;
		request.mResourceId = resourceId;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	/**
	 * albumId goes to the request, but the registration is filed under resourceId, which is the id
	 * used for grouping.
	 */
	public void requestAlbumThumbNail(int requestType, final int resourceId, IViewRequest view, int albumId) {
		GetAlbumRequest request = new GetAlbumRequest(mHandler, albumId, new IRegister() {

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, resourceId, requestType);
			}

			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, resourceId, requestType);

			}
		});
		request.mRequestType = requestType;
		request.mResourceId = resourceId;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	public void requestStoreThumbNail(int requestType, final int resourceId, IViewRequest view, int pkgId) {
		GetPackageRequest request = new GetPackageRequest(mHandler, pkgId, new IRegister() {

			@Override
			public void unregisterView(int requestId, IViewRequest viw) {
				removeRequest(requestId, viw, resourceId, requestType);
			}

			@Override
			public void registerView(int requestId, IViewRequest viw) {
				recordRequest(requestId, viw, resourceId, requestType);

			}
		});
		request.mRequestType = requestType;
		request.mResourceId = resourceId;
		request.binder(view);
		mRequestHandler.handlerRequest(request);
	}

	/**
	 * Called through IRegister; re-registering the same id overwrites its view, resource and type
	 * and does not add it to the list a second time.
	 */
	private void recordRequest(int requestid, IViewRequest viw, int resourceIdTmp, int requestTypeTmp) {
		LogHelper.i(TAG, "recordRequest requestid: " + requestid + " resourceId: " + resourceIdTmp + " requestType: " + requestTypeTmp);
		synchronized (mResourceConvertMap) {
			mViewMap.put(requestid, viw);
			mResourceMap.put(requestid, resourceIdTmp);
			mRequestMap.put(requestid, requestTypeTmp);
			ArrayList<Integer> list = mResourceConvertMap.get(resourceIdTmp);
			if (list == null) {
				list = new ArrayList<Integer>();
			}
			if (!list.contains(requestid)) {
				list.add(requestid);
			}
			// The put is needed when the list was just created; for an existing list it stores the
			// same object again.
			mResourceConvertMap.put(resourceIdTmp, list);

		}

	}

	/**
	 * requestId is an Integer so that list.remove below removes that value; with an int it would
	 * be taken as a list index.
	 */
	private void removeRequest(Integer requestId, IViewRequest viw, int resourceId, int requestType) {
		LogHelper.v(TAG, "removeRequest requestid: " + requestId + " resourceId: " + resourceId + " requestType: " + requestType);
		synchronized (mResourceConvertMap) {
			mViewMap.remove(requestId);
			mResourceMap.remove(requestId);
			mRequestMap.remove(requestId);
			ArrayList<Integer> list = mResourceConvertMap.get(resourceId);
			if (list != null && list.contains(requestId)) {
				list.remove(requestId);
				// Drops the resource key once its last waiting request is gone, matching what the
				// main handler does after serving a group.
				if (list.size() <= 0) {
					mResourceConvertMap.remove(resourceId);
				}
			}
		}
	}

	/**
	 * Gets a new token from the login parameters of the current social platform, then sends the
	 * same request again. If there are no parameters, nothing happens and the request is not
	 * retried.
	 */
	public void getToken(final BaseNetRequest request) {
		Map<String, String> map = SnsMgr.inst().getLoginParamsBySNSPF();
		if (map != null) {
			WeServerAPI.newRegister(map, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						int result = response.getInt("result");
						// A result of 0 means success. The token is saved and sent along with the
						// client id before the request is queued again, so the retried request
						// runs after the token has been stored.
						if (result == 0) {
							WePlayerMgr.getUserData().setToken(response.getString("token"));
							LogHelper.w(TAG, "token:" + response.getString("token"));
							WePlayerMgr.saveUserData();
							WeServerAPI.uploadClientId(CommicApplication.ClientId, response.getString("token"));
							mRequestHandler.handlerRequest(request);
						} else {
							// Any other result code goes to the shared error handler, and the
							// request is dropped.
							WeServerAPI.handleErrorCode(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			});
		}
	}

	/**
	 * Keeps only one token-failure dialog on screen at a time. It is reset only when that dialog
	 * is dismissed.
	 */
	static boolean isDialogShow = false;

	public static void tokenFailHandler() {
		if (isDialogShow) {
			return;
		} else {
			isDialogShow = true;
			// The token is cleared at once, before the user answers the dialog.
			WePlayerMgr.getUserData().setToken(null);
			CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Resources r = CommicApplication.getContext().getResources();
					final CommonDialog dialog = new CommonDialog(CommicApplication.getsCurrentActivity(), R.style.UpdateDialog);
					dialog.setLeftClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// do nothing
						}
					});
					dialog.setRightClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// While the countdown timer is running, the "click" and "yes" strings
							// are recorded as a process step.
							if (CommicApplication.isInCountDownTimer()) {
								CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click)
										+ CommicApplication.getContext().getResources().getString(R.string.yes));
							}
							// Sign-out is posted only when a user is still logged in, so
							// confirming while already logged out does nothing more.
							if (LoginStatus.isLogin()) {
								EventBus.getDefault().post(new UIEventMsg(EventID.SIGN_OUT, "", 0));
							}
						}
					});
					dialog.setTitle(r.getString(R.string.token_fail));
					dialog.setContent(r.getString(R.string.login_again));
					dialog.setOption(r.getString(R.string.cancel), r.getString(R.string.confirm));
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Resetting the flag here lets a later token failure show a new
							// dialog.
							isDialogShow = false;
						}
					});
					dialog.show();
				}
			});
		}
	}

	/**
	 * By EventBus naming this runs off the main thread. Every SUCCESS id maps to operateAfter(...,
	 * true) and every FAIL id to false. For example, THUMB_SUCCESS with msgId 7 leads to
	 * operateAfter(7, true).
	 */
	public void onEventBackgroundThread(DownloadSquareEventMsg event) {
		switch (event.id) {
			case DOWNLOAD_SQUARE_IMAGE_SUCCESS: {
				LogHelper.d(TAG, "DOWNLOAD_SQUARE_IMAGE_SUCCESS " + event.msgId);
				operateAfter(event.msgId, true);
			}
				break;
			case DOWNLOAD_SQUARE_IMAGE_FAIL: {
				LogHelper.w(TAG, "DOWNLOAD_SQUARE_IMAGE_FAIL " + event.msgId);
				operateAfter(event.msgId, false);
			}
				break;
			case DOWNLOAD_SQUARE_JSON_SUCCESS: {
				LogHelper.d(TAG, "DOWNLOAD_SQUARE_JSON_SUCCESS " + event.msgId);
				operateAfter(event.msgId, true);
			}
				break;
			case DOWNLOAD_SQUARE_JSON_FAIL: {
				LogHelper.w(TAG, "DOWNLOAD_SQUARE_JSON_FAIL " + event.msgId);
				operateAfter(event.msgId, false);
			}
				break;
			case DOWNLOAD_SQUARE_ICON_SUCCESS: {
				LogHelper.d(TAG, "DOWNLOAD_SQUARE_ICON_SUCCESS " + event.msgId);
				operateAfter(event.msgId, true);
			}
				break;
			case DOWNLOAD_SQUARE_ICON_FAIL: {
				LogHelper.w(TAG, "DOWNLOAD_SQUARE_ICON_FAIL " + event.msgId);
				operateAfter(event.msgId, false);
			}
				break;
			case DOWNLOAD_SQUARE_PERSONAL_SUCCESS: {
				LogHelper.d(TAG, "DOWNLOAD_SQUARE_PERSONAL_SUCCESS " + event.msgId);
				operateAfter(event.msgId, true);
			}
				break;
			case DOWNLOAD_SQUARE_PERSONAL_FAIL: {
				LogHelper.w(TAG, "DOWNLOAD_SQUARE_PERSONAL_FAIL " + event.msgId);
				operateAfter(event.msgId, false);
			}
				break;
			case DOWNLOAD_SQUARE_SMALL_SUCCESS: {
				LogHelper.d(TAG, "DOWNLOAD_SQUARE_SMALL_SUCCESS " + event.msgId);
				operateAfter(event.msgId, true);
			}
				break;
			case DOWNLOAD_SQUARE_SMALL_FAIL: {
				LogHelper.w(TAG, "DOWNLOAD_SQUARE_SMALL_FAIL " + event.msgId);
				operateAfter(event.msgId, false);
			}
				break;
			case DOWNLOAD_SQUARE_THUMB_SUCCESS: {
				LogHelper.d(TAG, "DOWNLOAD_SQUARE_THUMB_SUCCESS " + event.msgId);
				operateAfter(event.msgId, true);
			}
				break;
			case DOWNLOAD_SQUARE_THUMB_FAIL: {
				LogHelper.w(TAG, "DOWNLOAD_SQUARE_THUMB_FAIL " + event.msgId);
				operateAfter(event.msgId, false);
			}
				break;
			default:
				break;
		}
	}

	/**
	 * A failure is only logged, so the request stays registered and may still be completed later.
	 * On success the three lookups are read together under the lock, and the view's check then
	 * runs outside it.
	 */
	private void operateAfter(int requestId, boolean isSuccess) {
		if (!isSuccess) {
			LogHelper.w(TAG, "requestId " + requestId + " download fail!!");
		} else {
			Integer requestType;
			IViewRequest iViewRequest;
			Integer resourceId;
			synchronized (mResourceConvertMap) {
				requestType = mRequestMap.get(requestId);
				iViewRequest = mViewMap.get(requestId);
				resourceId = mResourceMap.get(requestId);
			}
			if (requestType == null) {
				LogHelper.e(TAG, "download not in the mRequestMap " + requestId);
			} else {
				if (iViewRequest == null) {
					LogHelper.e(TAG, "download not in the mViewMap " + requestId);
				} else {
					// The view decides whether the result is still wanted. Only then is the
					// requestId posted, so the view update runs on the main looper through
					// mHandler.
					if (iViewRequest.checkImageRequest(resourceId, requestType, requestId)) {
						mHandler.sendMessage(mHandler.obtainMessage(requestId));
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Scrolling sets isScroll. Going idle clears it and refreshes the adapter so the visible
		// cells bind again.
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
				isScroll = false;
				notifyRequest();
			}
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
				isScroll = true;
			}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
				isScroll = true;
			}
				break;
			default:
				break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Attaching the same list again does nothing. Passing null unhooks the current list's
	 * listener. A new list gets this object as its listener and starts out not scrolling.
	 */
	public void setAbsList(AbsListView view) {
		synchronized (mRequestLock) {
			if (view != null && mAbsListView == view) {
				return;
			}

			if (view == null && mAbsListView != null) {
				mAbsListView.setOnScrollListener(null);
			}
			mAbsListView = view;

			if (mAbsListView != null) {
				LogHelper.w(TAG, "setAbsList scroll listener");
				mAbsListView.setOnScrollListener(this);
				isScroll = false;
			}
		}
	}

	private boolean checkRequest(IViewRequest request) {
		synchronized (mRequestLock) {
			return (mAbsListView == null || isScroll);
		}
	}

	/**
	 * Only an adapter wrapped in a HeaderViewListAdapter is refreshed. If the adapter was set on
	 * the list directly, no refresh happens here.
	 */
	private void notifyRequest() {
		if (mAbsListView != null) {
			ListAdapter adapter = mAbsListView.getAdapter();
			BaseAdapter baseAdapter = null;
			if (adapter instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
				baseAdapter = (BaseAdapter) headerViewListAdapter.getWrappedAdapter();
			}

			if (baseAdapter != null) {
				LogHelper.i(TAG, "notifyRequest!!!");
				baseAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Gives the stored resource, type and id to the view and then drops the three per-request
	 * entries. The resource's list is left for the caller to trim. The result is false on every
	 * path and is not used by mHandler.
	 */
	private boolean handlerRequest(int requestId) {
		Integer resourceId = mResourceMap.get(requestId);
		Integer requestType = mRequestMap.get(requestId);
		if (resourceId == null) {
			LogHelper.w(TAG, "resource not in the map : " + requestId);
			return false;
		}

		if (requestType == null) {
			LogHelper.w(TAG, "requestType not in the map : " + requestId);
			return false;
		}

		IViewRequest viwRequest = mViewMap.get(requestId);
		if (viwRequest == null) {
			LogHelper.w(TAG, "iViewRequest not in the map : " + requestId);
			return false;
		}

		viwRequest.handlerRequest(resourceId, requestType, requestId);
		mViewMap.remove(requestId);
		mResourceMap.remove(requestId);
		mRequestMap.remove(requestId);
		LogHelper.e(TAG, "remove requestId: " + requestId);
		return false;
	}

	/**
	 * The link between a request and this manager: registerView records a requestId with its view,
	 * and unregisterView removes it again. Each request method supplies its own resource and type.
	 */
	public interface IRegister {
		public void registerView(int requestId, IViewRequest viw);

		public void unregisterView(int requestId, IViewRequest viw);
	}

	/**
	 * The bundle is ignored. Every call returns to the square view.
	 */
	public void receiverHandle(Bundle intent) {
		MainViewHolder.getInstance().backToSquare();
	}

}
