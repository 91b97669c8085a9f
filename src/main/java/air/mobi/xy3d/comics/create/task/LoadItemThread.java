/*
 * Queues item-loading tasks on a worker thread. Each start method wraps its input in a task bound
 * to the same Handler, so all results reach one receiver, then passes it to startTask with -1L and
 * returns startTask's result. The wrapper variants pass a null wrapper. The boolean flag is false
 * for a cloth item and true for a cloth wrapper, but true for a hair item and false for a hair
 * wrapper.
 */
package air.mobi.xy3d.comics.create.task;

import air.mobi.xy3d.comics.create.view.data.SelectItemWrapper;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.helper.Util;

import android.os.Handler;

public class LoadItemThread extends BaseThread
{
	private static final String TAG = LoadItemThread.class.getSimpleName();

	/**
	 * Handed to every task started here.
	 */
	private Handler mHandler;

	public LoadItemThread(String name, Util.MYTHREAD_PRIORITY priorityLevel, Handler handler)
	{
		super(name, priorityLevel);
		mHandler = handler;
	}

	public int startResTask(TabItem tabItem)
	{
		LoadItemTask renderTask = new LoadItemTask(tabItem, mHandler);
		return startTask(renderTask, -1L);
	}

	public int startClothItemTask(SelectItemWrapper clothWrapper)
	{
		LoadClothItemTask clothTask = new LoadClothItemTask(clothWrapper, mHandler, false, "");
		return startTask(clothTask, -1L);
	}

	public int startClothWrapperTask()
	{
		LoadClothItemTask clothTask = new LoadClothItemTask(null, mHandler, true, "");
		return startTask(clothTask, -1L);
	}

	public int startHairItemTask(SelectItemWrapper hairWrapper)
	{
		LoadHairItemTask hairTask = new LoadHairItemTask(hairWrapper, mHandler, true);
		return startTask(hairTask, -1L);
	}

	public int startHairWrapperTask()
	{
		LoadHairItemTask hairTask = new LoadHairItemTask(null, mHandler, false);
		return startTask(hairTask, -1L);
	}

}
