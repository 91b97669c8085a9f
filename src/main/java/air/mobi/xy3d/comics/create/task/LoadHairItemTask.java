/*
 * Reads table/hair.csv and posts hair choices to a caller's Handler between MSG_TASK_BEGIN and
 * MSG_TASK_COMPLETE. Each data row becomes a SelectItemWrapper or a SelectItem, filled with the
 * column names from row 2. A row is posted with its icon as MSG_TASK_PROGRESS only after passing
 * filters on isuse, sex and, for items, a length/type key stored in AvatarDataMgr. With
 * loadwrapper set, wrapper rows are skipped and items are filtered by the wrapper passed in.
 */
package air.mobi.xy3d.comics.create.task;

import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.create.view.data.SelectItemWrapper;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.List;

public class LoadHairItemTask extends BaseTask
{

    private static final String TAG = LoadHairItemTask.class.getSimpleName();
    private SelectItemWrapper mSelectItemWrapper;
    private List<String[]> mList;
    private Handler mHandler;
    private boolean mLoadWrapper;

    public LoadHairItemTask(SelectItemWrapper selectItemWrapper, Handler handler, boolean loadwrapper)
    {
        this.mSelectItemWrapper = selectItemWrapper;
        this.mHandler = handler;
        this.mLoadWrapper = loadwrapper;
    }

    public boolean runTask()
    {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_BEGIN));
        
        String path = "table/hair.csv";
        LogHelper.i(TAG, "performTabClick: " + path);
        List<String[]> list = ResourceUtil.parseCSV(path);
        if (list == null || list.size() == 0)
        {
            // BEGIN has already been sent, but no COMPLETE follows this false return.
            return false;
        }

        // The sex value stays -1 when there is no avatar data buffer.
        int sex = -1;
        AvatarData avatarData = AvatarDataMgr.getInstance().getAvatarDataBuffer();
        if (avatarData != null)
            sex = avatarData.getBody().getSex();

        // Rows 0 to 2 are headers: row 0 sets the column count, row 2 the property names, and data
        // begins at row 3.
        for (int i = 3; i < list.size(); i++)
        {
            SelectItem selectItem;
            // Column 1 holding "1", in any case, marks a wrapper row.
            if (list.get(i)[1].equalsIgnoreCase("1")) // wrapper
            {
                selectItem = new SelectItemWrapper();
            }
            else
            {
                selectItem = new SelectItem();
            }
            // Copies every column under the names from row 2, so each data row needs at least as
            // many columns as row 0. The filters below read the copied values.
            for (int j = 0; j < list.get(0).length; j++)
            {
                selectItem.setProperty(list.get(2)[j], list.get(i)[j]);
            }
            // Only row 3 can become the default, and only when it is a wrapper and loadwrapper is
            // off. This runs before the isuse and sex checks, so a disabled first row is still
            // adopted.
            if (i == 3 && !mLoadWrapper)
            {
                if (selectItem instanceof SelectItemWrapper)
                {
                    mSelectItemWrapper = (SelectItemWrapper) selectItem; // 第一行是wrapper时作为默认wrapper
                }
            }

            if (selectItem instanceof SelectItemWrapper && mLoadWrapper)
            {
                continue;
            }
            // A row whose isuse value is 0 is skipped.
            if (selectItem.getIsuse() == 0)
                continue;
            
            // For each item row, the current wrapper's texName is stored in AvatarDataMgr as the
            // hair length or the hair type, which lasts beyond this task. The row passes only if
            // column 9 equals "<length>/<type>". Example: a HairLength wrapper named Long with
            // stored type Curly gives the filter Long/Curly, which also matches long/curly.
            if (!(selectItem instanceof SelectItemWrapper))
            {
                if (mSelectItemWrapper == null)
                {
                    continue;
                }
                // 说明是subTexName, 只填充指定的wrapper
                String value = mSelectItemWrapper.getTexName();
                if (mSelectItemWrapper.getPngName().equalsIgnoreCase("HairLength"))
                {
                    AvatarDataMgr.getInstance().setHairLength(value);
                }
                else if (mSelectItemWrapper.getPngName().equalsIgnoreCase("HairType"))
                {
                    AvatarDataMgr.getInstance().setHairType(value);
                }
                
                String filter = AvatarDataMgr.getInstance().getHairLength() + "/"
                        + AvatarDataMgr.getInstance().getHairType();
                
                if (!filter.equalsIgnoreCase(list.get(i)[9]))
                {
                    continue;
                }
            }

            // Sex 0 rows show for any avatar; otherwise the row's sex must equal the avatar's, so
            // with no avatar data (-1) only sex 0 rows pass.
            if (selectItem.getSex() == 0 || selectItem.getSex() == sex)
            {

                Bitmap bitmap = ResourceUtil.getBitmapByDpi(
                        "builder/icons/" + selectItem.getPngName() + "/"
                                + selectItem.getTexName() + ".png");
                if (bitmap == null)
                {
                    LogHelper.w(TAG,
                            "builder/icons/" + selectItem.getPngName() + "/"
                                    + selectItem.getTexName() + ".png is null!");
                    continue;
                }
                selectItem.setBitmap(bitmap);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_PROGRESS,
                        selectItem));
            }
        }
        
        // loadWrapper does nothing and loadItem only sends COMPLETE, so the task returns true
        // here.
        if (mLoadWrapper)
            loadWrapper();
        return loadItem(mSelectItemWrapper);
    }
    
    private boolean loadWrapper()
    {
        return true;
    }
    
    /**
     * Ignores its argument and sends COMPLETE with TAG, so the receiver can tell which loader
     * completed.
     */
    private boolean loadItem(SelectItemWrapper selectItemWrapper)
    {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_TASK_COMPLETE, TAG));
        return true;
    }
    
    /**
     * Nothing beyond the base behaviour, so an aborted task that is already running still posts
     * all of its messages.
     */
    public synchronized boolean doAbort()
    {
        return super.doAbort();
    }

}
