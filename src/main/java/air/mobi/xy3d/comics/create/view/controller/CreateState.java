/*
 * Tracks which long-running avatar-creation operations are still pending and drives a shared busy
 * dialog from that. Each start method appends an operation code to a list and marks the state
 * busy, which shows the dialog. Each complete method removes one matching code, and checkState
 * hides the dialog once the list is empty.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CreateState {
    private static final String TAG = CreateState.class.getSimpleName();
    private static CreateState instance;
    
    /**
     * The codes stored in the list are 2, 4, 8 and 16 (1 shifted left); they are kept as separate
     * entries, never combined as a mask.
     */
    private final Integer OPERATE = 1;
    private final Integer OPERATE_RENDER = OPERATE << 1;
    private final Integer OPERATE_GENERATE_ITEM = OPERATE << 2;
    private final Integer OPERATE_GENERATE_SUBITEM = OPERATE << 3;
    private final Integer OPERATE_STEP = OPERATE << 4;
    
    /**
     * One entry per started operation, so starting the same operation twice needs two completes
     * before the list empties.
     */
    private List<Integer> stateList = new CopyOnWriteArrayList<Integer>();
    private boolean mIsBusy;
    
    private CreateState() {
        
    }
    
    public static synchronized CreateState getInstance() {
        if (instance == null) {
            instance = new CreateState();
        }
        return instance;
    }
    
    public void startAvater() {
        LogHelper.i(TAG, "OPERATE_AVATER");
        stateList.add(OPERATE_RENDER);
        setBusyLever(true);
    }
    
    public void completeAvatar() {
        if (stateList.contains(OPERATE_RENDER)) {
            // The argument is an Integer, so List.remove(Object) runs and drops the first equal
            // entry; a plain int would remove by index instead.
            stateList.remove(OPERATE_RENDER);
        } else {
            LogHelper.w(TAG, "OPERATE_AVATER complete but not in the list!");
        }
        checkState();
    }
    
    public void startGenerateItem() {
        LogHelper.i(TAG, "OPERATE_GENERATE_ITEM");
        stateList.add(OPERATE_GENERATE_ITEM);
        setBusyLever(true);
    }
    
    public void completeGenerateItem() {
        if (stateList.contains(OPERATE_GENERATE_ITEM)) {
            stateList.remove(OPERATE_GENERATE_ITEM);
        } else if (stateList.contains(OPERATE_GENERATE_SUBITEM)) {
            stateList.remove(OPERATE_GENERATE_SUBITEM);
        } else {
            LogHelper.w(TAG, "completeGenerateItem but not in the list!");
        }
        // A finished item or sub-item load also ends a pending step, but only once no item or
        // sub-item entry is left.
        if (!stateList.contains(OPERATE_GENERATE_ITEM) && !stateList.contains(OPERATE_GENERATE_SUBITEM) && stateList.contains(OPERATE_STEP)) {
            stateList.remove(OPERATE_STEP);
        }
        checkState();
    }
    
    public void startGenerateSubItem() {
        stateList.add(OPERATE_GENERATE_SUBITEM);
        setBusyLever(true);
    }
    
    public void completeGenerateSubItem() {
        if (stateList.contains(OPERATE_GENERATE_SUBITEM)) {
            stateList.remove(OPERATE_GENERATE_SUBITEM);
        } else {
            LogHelper.w(TAG, "OPERATE_GENERATE_SUBITEM complete but not in the list!");
        }
        checkState();
    }
    
    public void startStep() {
        LogHelper.i(TAG, "OPERATE_STEP");
        stateList.add(OPERATE_STEP);
        setBusyLever(true);
    }
    
    public void completeStep() {
    }
    
    
    private void checkState() {
        if (stateList.size() > 0) {
            
        } else {
            mIsBusy = false;
            BusyDialog.disappear();
            LogHelper.d(TAG, "mission complete!");
        }
    }
    
    public boolean getBusyLever() {
        return mIsBusy;
    }
    
    /**
     * Acts only when the value changes, so repeated starts show the dialog once; setting false
     * does not hide it, checkState does.
     */
    public void setBusyLever(boolean isBusy) {
        LogHelper.d(TAG, "setBusyLever: " + isBusy);
        if (mIsBusy != isBusy) {
            mIsBusy = isBusy;
            if (mIsBusy) {
                BusyDialog.createDialog().show();
            }
        }
    }
    
    public void clearState() {
        mIsBusy = false;
        stateList.clear();
    }
    
    public boolean isRendering() {
        return stateList.contains(OPERATE_RENDER);
    }
    
    public boolean isSteping() {
        return stateList.contains(OPERATE_STEP);
    }

    /**
     * 切换tab
     */
    public boolean isTabClickPermission() {
        // Only pending item or sub-item loads block tab switching; render and step entries do not.
        return !stateList.contains(OPERATE_GENERATE_ITEM) && !stateList.contains(OPERATE_GENERATE_SUBITEM);
    }
}
