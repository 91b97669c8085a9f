/*
 * Builds the clothing choices for one body part and posts them to a caller's Handler. The messages
 * are MSG_TASK_BEGIN, then one MSG_TASK_PROGRESS per entry with an icon, then MSG_TASK_COMPLETE
 * carrying TAG. With loadwrapper set, it first builds a wrapper for each texture group from
 * ResourceUtil.getClothWrapper and adopts the first kept one. It then loads the cloth items listed
 * in the chosen wrapper's values. runTask returns loadItem's result, which is true, so BaseThread
 * finishes the task at once.
 */
package air.mobi.xy3d.comics.create.task;

import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.create.view.data.SelectItemWrapper;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.data.cloth.Cloth;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 加载衣服的wrapper条目及其下的item条目
 *
 */
public class LoadClothItemTask extends BaseTask
{

    public final static String TAG = LoadClothItemTask.class.getSimpleName();
    
    /**
     * The wrapper whose item list loadItem reads; loadWrapper can replace it.
     */
    private SelectItemWrapper mSelectItemWrapper;
    private Handler mHandler;
    private boolean mLoadWrapper;
    private String mClothPart;

    public LoadClothItemTask(SelectItemWrapper selectItemWrapper, Handler handler, boolean loadwrapper, String clothPart)
    {
        this.mSelectItemWrapper = selectItemWrapper;
        this.mHandler = handler;
        this.mLoadWrapper = loadwrapper;
        this.mClothPart = clothPart;
    }

    public boolean runTask()
    {
        // Sent from the worker thread; the caller's Handler delivers it on that Handler's own
        // looper.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_BEGIN));
        
        if (mLoadWrapper)
            loadWrapper();
        return loadItem(mSelectItemWrapper);
    }
    
    /**
     * The sex value stays -1 when there is no avatar data buffer.
     */
    private boolean loadWrapper()
    {
        boolean showWrapper;
        int count = 0;
        
        int sex = -1;
        AvatarData avatarData = AvatarDataMgr.getInstance().getAvatarDataBuffer();
        if (avatarData != null)
            sex = avatarData.getBody().getSex();
        
        LinkedHashMap<String/*texName*/, List<String>/*subtexName*/> map = ResourceUtil
                .getClothWrapper(sex, mClothPart);
        // 只有一个wrapper时不显示wrapper
        if (map.size() == 1)
            showWrapper = false;
        else
            showWrapper = true;
        Iterator<Map.Entry<String, List<String>>> iter = map.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, List<String>> entry = iter.next();
            String key = entry.getKey();
            SelectItemWrapper selectItem = new SelectItemWrapper();
            selectItem.setPngName(mClothPart);
            selectItem.setValues(entry.getValue());   //入库subTexName
            selectItem.setSex(sex);
            selectItem.setTexName(key);
            if (showWrapper)
            {
                Bitmap bitmap = ResourceUtil.getBitmapByDpi(
                        "builder/icons/" + selectItem.getPngName() + "/" + selectItem.getTexName()
                                + ".png");
                if (bitmap == null)
                {
                    // A group with no icon is skipped entirely and does not count toward choosing
                    // the default.
                    continue;
                }
                selectItem.setBitmap(bitmap);
                selectItem.setType(1);      // wrapper
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_PROGRESS, selectItem));
            }
            count++;
            // The LinkedHashMap's order decides the default. Example: groups A, B and C where A
            // has no icon: B is posted first and bound.
            if (count == 1)
            {
                mSelectItemWrapper = selectItem;            // 绑定缺省的texture
            }
        }
        return true;
    }
    
    /**
     * Needs a wrapper whose values are a list of sub-texture names; without loadwrapper this is
     * the constructor's argument. The icon is read from builder/icons/<part>/<sex>/<cloth
     * name>.png, and cloths with no icon are skipped. COMPLETE is sent even when the list is
     * empty.
     */
    private boolean loadItem(SelectItemWrapper selectItemWrapper)
    {
        List<String> subTexes = (List<String>)selectItemWrapper.getValues();
        List<Cloth> clothList = ResourceUtil.getCloths(subTexes);

        for (Cloth cloth : clothList)
        {
            SelectItem selectItem = new SelectItem();
            selectItem.setPngName(mClothPart);
            selectItem.setProperty("", cloth);
            selectItem.setSex(selectItemWrapper.getSex());
            selectItem.setTexName(cloth.getName() + ".png");
            
            Bitmap bitmap = ResourceUtil.getBitmapByDpi(
                    "builder/icons/" + selectItem.getPngName() + "/" + selectItem.getSex() + "/"
                            + selectItem.getTexName());
            if (bitmap == null)
            {
                LogHelper.w(TAG,
                        "builder/icons/" + selectItem.getPngName() + "/" + selectItem.getTexName()
                                + ".png is null!");
                continue;
            }
            selectItem.setBitmap(bitmap);
            selectItem.setType(0);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_PROGRESS, selectItem));
        }
        // TAG lets the receiver tell which loader completed.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, TAG));
        return true;
    }

    /**
     * Nothing beyond the base behaviour, so an aborted task that is already running still posts
     * all of its messages.
     */
    public boolean doAbort()
    {
        return super.doAbort();
    }

}
