/*
 * Turns each kind of load request into a task object, queues it through the inherited startTask
 * with -1 as the second argument, and returns the resulting token to the caller. Checking, loading
 * and saving a comic all use GetComicTask and differ only in the constructor flags. Cloth and hair
 * tasks each come in an item form and a wrapper form; the wrapper form passes a null item.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.create.task.BaseThread;
import air.mobi.xy3d.comics.create.task.LoadClothItemTask;
import air.mobi.xy3d.comics.create.task.LoadHairItemTask;
import air.mobi.xy3d.comics.create.task.LoadItemTask;
import air.mobi.xy3d.comics.create.view.data.SelectItemWrapper;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.helper.Util;

import android.os.Handler;

public class LoadResourceThread extends BaseThread {

    private static final String TAG = LoadResourceThread.class.getSimpleName();

    public LoadResourceThread(String name, Util.MYTHREAD_PRIORITY priority) {
        super(name, priority);
    }

    /**
     * 检查和解析图片
     */
    public int startCheckComicTask(String sFilePath, int comicTheader, int comicId) {
        // Check uses false for the second flag and true for the last; load and save pass false
        // last.
        GetComicTask task = new GetComicTask(sFilePath, false, comicTheader, comicId,  false,true);
        return startTask(task, -1);
    }

    /**
     * 加载图片
     */
    public int startLoadComicTask(String sFilePath, int comicTheader, int comicId, boolean bTexFlip) {
        GetComicTask task = new GetComicTask(sFilePath, false, comicTheader, comicId, bTexFlip,false);
        return startTask(task, -1);
    }

    public int startSaveComicTask(String sFilePath, int comicTheader, int comicId) {
        // Save is the only comic task that passes true as the second argument, and it always
        // passes true for the flip flag.
        GetComicTask task = new GetComicTask(sFilePath, true, comicTheader, comicId, true,false);
        return startTask(task, -1);
    }

    public int startGetDialogTask(Handler handler_) {
        GetDialogTask task = new GetDialogTask(handler_);
        return startTask(task, -1);
    }

    public int startGetExpressionTask(Handler handler_) {
        GetExpressionTask task = new GetExpressionTask(handler_);
        return startTask(task, -1);
    }

    public int startGetEditIconTask(Handler handler_) {
        GetCharacterTask task = new GetCharacterTask(handler_);
        return startTask(task, -1);
    }

    public int startLoadPlayerTask() {
        LoadPlayerTask task = new LoadPlayerTask();
        return startTask(task, -1);
    }

    public int startResTask(TabItem item, Handler handler_) {
        LoadItemTask task = new LoadItemTask(item, handler_);

        return startTask(task, -1);
    }

    public int startClothItemTask(SelectItemWrapper item, Handler handler_,String name) {
        // Cloth item tasks pass false and cloth wrapper tasks pass true; the hair tasks below use
        // the opposite pairing (item true, wrapper false), so the meaning of the flag is not
        // shared between the two task classes.
        LoadClothItemTask task = new LoadClothItemTask(item, handler_, false,name);
        return startTask(task, -1);
    }

    public int startClothWrapperTask(Handler handler_, String name) {
        // The name is the only thing that identifies the wrapper here, because the item is null.
        LoadClothItemTask task = new LoadClothItemTask(null, handler_, true, name);
        return startTask(task, -1);
    }

    public int startHairItemTask(SelectItemWrapper item, Handler handler_) {
        LoadHairItemTask task = new LoadHairItemTask(item, handler_, true);
        return startTask(task, -1);
    }

    public int startHairWrapperTask(Handler handler_) {
        LoadHairItemTask task = new LoadHairItemTask(null, handler_, false);
        return startTask(task, -1);
    }
}
