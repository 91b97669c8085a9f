/*
 * Shows the comments of one media item in a dialog and lets the user post a comment, reply to
 * another user's comment, or delete their own. The caller passes the wrapper, resource id and
 * listener through setCommentsData before the dialog is shown, because onCreate reads them. If no
 * wrapper was given, onCreate fetches the media detail and mResponseListener builds the wrapper
 * and fills the list. Posting and deleting send Volley POST requests on the application queue. On
 * success each request updates the wrapper, refreshes the adapter on the UI thread and calls the
 * listener's getEdit(""). mIsLoaded keeps the input box inactive until the first load has
 * finished.
 */
package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.api.WeServerAPI;
import air.mobi.xy3d.comics.communicate.view.InputDialog;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.square.CommentsData;
import air.mobi.xy3d.comics.data.square.MediaDetailCommentsData;
import air.mobi.xy3d.comics.data.square.MediaPopularData;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.sns.SnsMgr;
import air.mobi.xy3d.comics.view.adapter.CommentsAdapt;
import air.mobi.xy3d.comics.view.custom.CommonDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectPostRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsDialog extends Dialog implements  View.OnClickListener{
	private static final String TAG = CommentsDialog.class.getSimpleName();
	private ImageButton mBackButton;
	private TextView mEditText;
	private ListView mListView;
	private CommentsAdapt adapter;
	private MediaItemWrapper mMediaItemWrapper;
	private MediaDetailCommentsData mCommentsData;
	private int mResourceId;
	/**
	 * Set to true only when the comments have been shown or found empty. A failed detail fetch
	 * leaves it false, so the input box stays inactive.
	 */
	private boolean mIsLoaded=false;
	private IDialogListener mListener;
	
	public CommentsDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_list_comments);
		
		
		
		mBackButton = (ImageButton) findViewById(R.id.comments_list_backImageButton);
		mListView = (ListView) findViewById(R.id.comments_list_listView);
		mEditText = (TextView) findViewById(R.id.comments_list_Edit);
		mEditText.setClickable(true);
		
		// A null wrapper means setCommentsData was given no data, so the comments are fetched by
		// mResourceId and the list is filled later in mResponseListener.
		if (mMediaItemWrapper == null) {
			WeServerAPI.getMediaDetail(mResourceId, mResponseListener, errorListener);
		}else{
			if (mCommentsData != null && mCommentsData.getData() != null){
				adapter = new CommentsAdapt(mCommentsData,mResourceId);
				mListView.setAdapter(adapter);
				mIsLoaded = true;
			}else{
				// An item with no comments still counts as loaded, so the user can write the first
				// comment.
				mIsLoaded = true;
				Toast.makeText(CommicApplication.getsCurrentActivity(), CommicApplication.getContext().getResources()
						.getString(R.string.comment_no), 
			 			 Toast.LENGTH_SHORT).show();
			}
		}
		mBackButton.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/back.png"));
		mBackButton.setOnClickListener(this);
		mEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsLoaded) {
					InputDialog inputDialog = new InputDialog(CommicApplication.getsCurrentActivity());
					inputDialog.setListener(new IDialogListener() {

						@Override
						public void getEdit(String edit) {
							// commentId 0 marks a top-level comment. comment() adds the reply
							// fields only when the id is non-zero, so the -1 target is never sent.
							comment(edit,0,-1);
						}
					});
					inputDialog.setmName(CommicApplication.getContext().getResources().getString(R.string.square_input));
					inputDialog.show();
					inputDialog.refresh("");
					inputDialog.replyObject();
				}
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				// The row's comment comes from the adapter, which lists only the unblocked ones.
				final CommentsData tapped = (CommentsData) adapter.getItem(position);
				// The account id is a String and the user id is turned into one with +"" before
				// comparing. A tap on the user's own comment opens a delete confirmation; a tap on
				// any other comment opens a reply box.
				if (!WePlayerMgr.getUserPlayer().getAccountId().equals(tapped.getFrom().getUserid()+"")) {
					InputDialog inputDialog = new InputDialog(
							CommicApplication.getsCurrentActivity());
					inputDialog.setListener(new IDialogListener() {
						@Override
						public void getEdit(String edit) {
							// tapped is final so these callbacks, which run later, reply to the
							// row that was tapped.
							comment(edit,tapped.getId(),tapped.getFrom().getUserid());
						}
					});
					inputDialog.setmName(CommicApplication.getContext()
							.getResources().getString(R.string.square_reply) 
							+ ":"
							+tapped.getFrom().getUsername());
					inputDialog.show();
					inputDialog.refresh("");
					inputDialog.replyObject();
				}else {
					CommonDialog deleteDialog = new CommonDialog(
							CommicApplication.getsCurrentActivity(),
							R.style.UpdateDialog);
					deleteDialog
							.setRightClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									deleteComment(tapped.getId());
								}
							});
					deleteDialog.show();
				}
			}
		});
		
		// Clears the comment flag in SnsMgr whenever the dialog closes, including through the back
		// button's cancel().
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				SnsMgr.inst().setComment(false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The back button is the only view registered with this listener. cancel() dismisses the
		// dialog, so the dismiss listener above also runs.
		cancel();
	}

	
	
	/**
	 * Sends the token and comment id. On success the comment is removed from the wrapper and the
	 * list is refreshed. Failures, including network errors, are ignored.
	 */
	private void deleteComment(final int commentId){
		final String token = WePlayerMgr.getUserData().getToken();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("comment_id", commentId+"");
		
		String url = IRequest.BASE_REQUEST_COMMENT_DELETE;
		JsonObjectPostRequest jsonRequest = null;
		
		String tag = "deleteComment"; 
		
		jsonRequest = new JsonObjectPostRequest(url, 

				new Response.Listener<JSONObject>() {  

					@Override 

					public void onResponse(JSONObject response) {
						// The server reports failure with an "error" key. The method returns
						// without changes, so the comment stays in the wrapper and on screen.
						if (response.has("error")) {
							return;
						}
						mMediaItemWrapper.deleteComment(commentId);
						CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The adapter is still null when the item had no comments at load
								// time, so it is built here from the wrapper's comments.
								if (adapter == null) {
									mCommentsData = mMediaItemWrapper.getmMediaPopularData().getComments();
									adapter  = new CommentsAdapt(mCommentsData,mResourceId);
									mListView.setAdapter(adapter);
								}else{
									adapter.filterData(mCommentsData);
									adapter.notifyDataSetChanged();
								}
								if (mListener != null) {
									mListener.getEdit("");
								}
							}
						});
						
					} 

				}
				, new Response.ErrorListener() { 
					
					@Override
					public void onErrorResponse(VolleyError error) {
						
						
						
					} 

				}, params ); 
		jsonRequest.setTag(tag);  
		// Volley policy with a 10000 ms timeout, zero retries and a backoff multiplier of 1, so a
		// slow request fails once and is not re-sent.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0,1f));;  

		CommicApplication.getHttpQueue().add(jsonRequest);  
		CommicApplication.getHttpQueue().start();
	}
	
	/**
	 * Posts text for the current media item. It needs mMediaItemWrapper to be set, which the
	 * mIsLoaded check on the input box ensures for top-level comments.
	 */
	private void comment(String commentStr,int commentId,int commentToId){
		final String token = WePlayerMgr.getUserData().getToken();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("media_id", mMediaItemWrapper.getmMediaPopularData().getMedia_id()+"");
		params.put("token", token);
		params.put("author_id", mMediaItemWrapper.getmMediaPopularData().getMedia_author().getUserid()+"");
		params.put("text", commentStr);
		// A reply carries the target user and comment. For example, replying to comment 57 by user
		// 12 adds to_id=12 and to_comment_id=57.
		if (commentId != 0) {
			params.put("to_id", commentToId+"");
			params.put("to_comment_id", commentId+"");
		}
		
		String url = IRequest.BASE_REQUEST_COMMENT;
		JsonObjectPostRequest jsonRequest = null;
		
		String tag = ""; 
		
		jsonRequest = new JsonObjectPostRequest(url, 

				new Response.Listener<JSONObject>() {  

					@Override 

					public void onResponse(JSONObject response) {
						LogHelper.w(TAG, "onResponse: " + response.toString());
	
						try { 
							if (!response.has("error")) {
								try{
									// The new comment is read from the first element of the outer
									// "data" array, then from the first element of its own "data"
									// array. A missing level throws JSONException, which is caught
									// below.
									JSONObject jsonData =  response.getJSONArray("data").getJSONObject(0).getJSONArray("data").getJSONObject(0);
									Gson gson = new Gson();
									Type t = new TypeToken<CommentsData>(){}.getType();
									CommentsData dataItem = null;
									try{
										dataItem = gson.fromJson(jsonData.toString(), t);
									}catch(JsonSyntaxException e){
										e.printStackTrace();
									}
									mMediaItemWrapper.addComment(dataItem);
									CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Builds the adapter on the first comment posted to an
											// empty item; otherwise the existing adapter is
											// refiltered and redrawn.
											if (adapter == null) {
												mCommentsData = mMediaItemWrapper.getmMediaPopularData().getComments();
												adapter  = new CommentsAdapt(mCommentsData,mResourceId);
												mListView.setAdapter(adapter);
											}else{
												adapter.filterData(mCommentsData);
												adapter.notifyDataSetChanged();
											}
											if (mListener != null) {
												mListener.getEdit("");
											}
										}
									});
									
								}catch(JSONException e){
									e.printStackTrace();
								}
							}else{
								// Error responses carry a numeric "result" code, which
								// BaseNetRequest.handlerError handles.
								int errorkey = response.getInt("result");
								BaseNetRequest.handlerError(errorkey);
							}
	
						} catch (JSONException e) { 
							e.printStackTrace(); 
						} 

					} 

				}
				, new Response.ErrorListener() { 
					
					@Override
					public void onErrorResponse(VolleyError error) {
						LogHelper.e(TAG, "onResponse error: " + error.toString());
						
						
					} 

				}, params ); 
		jsonRequest.setTag(tag);  
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0,1f));;  

		CommicApplication.getHttpQueue().add(jsonRequest);  
		CommicApplication.getHttpQueue().start();
		LogHelper.v(TAG, "request url: " + url);
	};
	
	/**
	 * Handles the media detail fetched by onCreate. The whole response is parsed as
	 * MediaPopularData, wrapped, stored in this dialog and added to MediaDataManager. The list
	 * itself is changed only inside runOnUiThread.
	 */
	private Response.Listener<JSONObject> mResponseListener = new Response.Listener<JSONObject>() {
	    @Override
	    public void onResponse(JSONObject response) {
	    
	    	try {
				Gson gson = new Gson();
				Type t = new TypeToken<MediaPopularData>(){}.getType();
				MediaItemWrapper mediaItemWrapper = new MediaItemWrapper();
				MediaPopularData dataItem = null;
				try{
					dataItem = gson.fromJson(response.toString(), t);
				} catch(JsonSyntaxException e){
					e.printStackTrace();
					Toast.makeText(CommicApplication.getsCurrentActivity(), CommicApplication.getContext().getResources()
							.getString(R.string.comment_no), 
				 			 Toast.LENGTH_SHORT).show();
				}
	
				mediaItemWrapper.setmMediaPopularData(dataItem);
				mMediaItemWrapper = mediaItemWrapper;
				mCommentsData = mMediaItemWrapper.getmMediaPopularData().getComments();
				MediaDataManager.getInstance().add(mediaItemWrapper);
				
				CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// No comments still sets mIsLoaded, as in onCreate, and shows the "no
						// comments" toast instead of an adapter.
						if (mCommentsData == null || mCommentsData.getData() == null) {
							mIsLoaded = true;
							Toast.makeText(CommicApplication.getsCurrentActivity(), CommicApplication.getContext().getResources()
									.getString(R.string.comment_no), 
						 			 Toast.LENGTH_SHORT).show();
						}else{
							adapter = new CommentsAdapt(mCommentsData,mResourceId);
							mListView.setAdapter(adapter);
							mIsLoaded = true;
						}
					}
				});
			} catch (Exception e) {
				Toast.makeText(CommicApplication.getsCurrentActivity(), CommicApplication.getContext().getResources()
						.getString(R.string.data_parse_fail), 
			 			 Toast.LENGTH_SHORT).show();
			}  
	    		
	          
	    }  
	};
	/**
	 * Network failures of the detail fetch show the same parse-failure toast. The list stays empty
	 * and the input box stays inactive.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener(){
		@Override
		public void onErrorResponse(VolleyError arg0) {
			Toast.makeText(CommicApplication.getsCurrentActivity(), CommicApplication.getContext().getResources()
					.getString(R.string.data_parse_fail), 
		 			 Toast.LENGTH_SHORT).show();
		}
	};

	public MediaDetailCommentsData getCommentsData() {
		return mCommentsData;
	}

	/**
	 * The mResourceId value is used both for the detail fetch and by every CommentsAdapt built
	 * here. A null itemWrapper leaves mCommentsData unchanged and makes onCreate fetch the data.
	 */
	public void setCommentsData(MediaItemWrapper itemWrapper,int resourceId,IDialogListener listener) {
		mMediaItemWrapper = itemWrapper;
		if (itemWrapper != null) {
			mCommentsData = mMediaItemWrapper.getmMediaPopularData().getComments();
		}
		mResourceId = resourceId;
		mListener = listener;
	}
	
}
