/*
 * Loads the expression images 1.png to 41.png from the expression folder and sends each to the
 * Handler as an edit-type-1 EditSelectItem in message 18, between messages 17 and 19. An abort
 * stops the loop, and then 19 is never sent.
 */
package air.mobi.xy3d.comics.loadreource.task;

import air.mobi.xy3d.comics.create.task.BaseTask;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.edit.EditSelectItem;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.os.Handler;

public class GetExpressionTask extends BaseTask {
    private Handler mHandler;

    public GetExpressionTask(Handler handler) {
        mHandler = handler;
        mPriority = 1;
    }

    @Override
    public boolean runTask() {
        mHandler.sendMessage(mHandler.obtainMessage(17));
        if (generateFiles()) {
            mHandler.sendMessage(mHandler.obtainMessage(19));
        }
        return true;
    }

    @Override
    public boolean doAbort() {
        return super.doAbort();
    }

    private boolean generateFiles() {
        boolean finish = true;
        // Only indices 1 to 41 are filled; slot 0 stays null, so file names and emotion ids start
        // at 1.
        String[] expression_files = new String[42];
        for (int i = 1; i < expression_files.length; i++) {
            if (mIsAbort) {
                LogHelper.w("DEBUG3", "GetExpressionTask mIsAbort");
                finish = false;
                break;
            }
            expression_files[i] = i + ".png";
            String fullFileName = "expression/" + expression_files[i];
            Bitmap bitmap = ResourceUtil.getBitmapByDpi(fullFileName);

            EditSelectItem ordinaryItem = new EditSelectItem();
            ordinaryItem.setBitmap(bitmap);
            ordinaryItem.setEditType(1);
            ordinaryItem.setProperty(expression_files[i]);
            // The emotion id equals the loop index, e.g. 7 for 7.png.
            ordinaryItem.setEmotionId(Integer.valueOf(String.valueOf(i)));
            mHandler.sendMessage(mHandler.obtainMessage(18,
                    ordinaryItem));
        }
        return finish;
    }
}
