/*
 * Hosts the app's main screen. onCreate builds the shared MainViewHolder view, requests the player
 * load and subscribes to the event bus, and the pause, resume and destroy callbacks pass on to the
 * same holder. Registration in onCreate is paired with unregistration in onDestroy, so the
 * friend-upload events handled here arrive only between those two calls. Each resume resets shared
 * render and bitmap state and makes this activity the application's current one again.
 */
package air.mobi.xy3d.comics;

import air.mobi.xy3d.comics.bitmapmanager.BitmapManager;
import air.mobi.xy3d.comics.create.view.controller.ResourceBitmapMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.SnsEventMsg;
import air.mobi.xy3d.comics.loadreource.task.LoadResourceMgr;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.render.RenderAvatarTask;
import air.mobi.xy3d.comics.render.RenderMgr;
import air.mobi.xy3d.comics.view.MainViewHolder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;

import de.greenrobot.event.EventBus;

@SuppressLint("ResourceAsColor")
public class MainActivity extends ExitActivity{
	private static final String TAG = MainActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogHelper.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Any failure while building the screen or registering restarts the whole application
		// rather than leaving a half-built activity.
		try{
			setContentView(R.layout.activity_main);
			CommicApplication.setsCurrentActivity(this);
			MainViewHolder.getInstance().createView();
			// The player loads once the main screen is current, so what it asks for shows over it.
			LoadResourceMgr.getInstance().requestLoadPlayer();
			EventBus.getDefault().register(this);
		}catch(Exception e){
			e.printStackTrace();
			CommicApplication.restartApp();
		}
	}
	
	
	/**
	 * EventBus delivers this on the main thread. An upload that succeeds and one that fails both
	 * lead to the same background friend fetch.
	 */
	public void onEventMainThread(SnsEventMsg event) {
		if (event.id == EventID.UPLOAD_FRIENDS_SUCCESS){
			getFriendsInBackground();
		}
		if (event.id == EventID.UPLOAD_FRIENDS_FAILED){
			getFriendsInBackground();
		}
	}
	
	@Override
	protected void onDestroy() {
		LogHelper.d(TAG, "onDestroy");
		MainViewHolder.getInstance().onDestory();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onPause() {
		LogHelper.d(TAG, "onPause");
		// Pending comic renders are cancelled before the holder pauses, so none keep running while
		// the screen is hidden.
		RenderMgr.getInstance().cancelAllRenderComic();
		MainViewHolder.getInstance().onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		LogHelper.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onResume() {
		LogHelper.d(TAG, "onResume");
		super.onResume();
		
		ResourceUtil.clear(); //添加清理资源的代码
		ResourceBitmapMgr.getInstance().clearTempBitmap(); //添加清理模仿图的代码
		// MediaViewerActivity makes itself current in its own onCreate, so returning here must set
		// this activity back as current.
		CommicApplication.setsCurrentActivity(this);
		RenderAvatarTask.rotation = 0;//添加恢复关键帧转角的代码
		BitmapManager.getInstance().setBitmapTag(BitmapManager.BITMAPTAG.BUFFER);
		
		MainViewHolder.getInstance().onResume();
		// While the application's countdown is running, the come-back-to-home string is passed to
		// addProcess.
		if(CommicApplication.isInCountDownTimer()){
			CommicApplication.addProcess(CommicApplication.getContext()
					.getResources().getString(R.string.come_back_to_home));
		}
	}

	private void getFriendsInBackground() {
		WePlayerMgr.getUserPlayer().getAllFriendsInBackground();
	}
	
}
