/*
 * Builds and drives the item-selection panel of the create screen. performTabClick clears the
 * panel, shows three sort buttons for the clothCoat and eye tabs, and asks LoadResourceMgr to load
 * the tab's items. The loader reports back through mHandler on the main thread, whose messages
 * place one item view at a time via updateSelectView, end the load in CreateState, or pass colour
 * items to ColorMgr. A tap on an item view goes through itemSelectListener, which keeps one
 * selection per type and group, then applies the item to the avatar, opens the camera, or loads a
 * wrapper's sub-items into the panel. The fields index, mPreType, mPreGroup and linearLayout carry
 * layout state from one updateSelectView call to the next and are reset by tab changes and by type
 * or group changes.
 */
package air.mobi.xy3d.comics.create.view.controller;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.CreateActivity;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.camera.CameraController;
import air.mobi.xy3d.comics.create.task.LoadClothItemTask;
import air.mobi.xy3d.comics.create.task.LoadItemTask;
import air.mobi.xy3d.comics.create.view.CreaeteConstants;
import air.mobi.xy3d.comics.create.view.SelectItemView;
import air.mobi.xy3d.comics.create.view.ViewUtil;
import air.mobi.xy3d.comics.create.view.data.ISelectItem;
import air.mobi.xy3d.comics.create.view.data.SelectItem;
import air.mobi.xy3d.comics.create.view.data.SelectItemWrapper;
import air.mobi.xy3d.comics.create.view.data.TabItem;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.helper.MultyScreenAdapter;
import air.mobi.xy3d.comics.loadreource.task.LoadResourceMgr;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CreateUIController implements CreaeteConstants{
    private static final String TAG = CreateUIController.class.getSimpleName();
    private static CreateUIController instance;
    private LinearLayout mSelectContainer;
    /**
     * Views currently highlighted, kept to at most one per item type and group by
     * itemSelectListener.
     */
    private List<SelectItemView> selectedList =  new ArrayList<SelectItemView>();
    /**
     * Rows holding non-wrapper items, and for type 3 the container itself; a wrapper click removes
     * these from the panel before its sub-items load.
     */
    private List<View> selectItemListView = new ArrayList<View>();
    private List<SelectItemWrapper> selectWrapperItemList = new ArrayList<SelectItemWrapper>();
    /**
     * index counts the items placed in the current row, or gives the next free sort slot for types
     * 1 and 12. mPreType and mPreGroup hold the last item's type and group so checkLayout can tell
     * when a new block starts.
     */
    private int mPreType, index = 0;
    private LinearLayout linearLayout = null;
    private String mPreGroup = "";
    /**
     * When false, items of select type 1, the entry that opens the camera, are not shown.
     */
    private volatile boolean isSupportPhoto;
    private String tabName;
    private RelativeLayout mSortLayout;
    private LinearLayout progressBarLayout;
    private ImageButton sort1Button;
    private ImageButton sort2Button;
    private ImageButton sort3Button;
    /**
     * Three slots filled from type 1 and 12 items in arrival order; sort button n applies slot
     * n-1.
     */
    private SelectItemWrapper[] selectItemWrappers;
    private SelectItem[] selectItems;
    
    /**
     * Views are looked up only when the current activity is a CreateActivity; otherwise the
     * buttons, the progress layout and the slot arrays stay null.
     */
    private CreateUIController() {
        if (CommicApplication.getsCurrentActivity() instanceof CreateActivity) {
            progressBarLayout = (LinearLayout) CommicApplication.getsCurrentActivity().findViewById(R.id.progressLayout);
            mSortLayout = (RelativeLayout) CommicApplication.getsCurrentActivity().findViewById(R.id.sortsLayout);
            sort1Button = (ImageButton) CommicApplication.getsCurrentActivity().findViewById(R.id.sort1Button);
            sort2Button = (ImageButton) CommicApplication.getsCurrentActivity().findViewById(R.id.sort2Button);
            sort3Button = (ImageButton) CommicApplication.getsCurrentActivity().findViewById(R.id.sort3Button);
            sort1Button.setOnClickListener(sortClickListener);
            sort2Button.setOnClickListener(sortClickListener);
            sort3Button.setOnClickListener(sortClickListener);
            // Each sort button is at least a fifth of the screen width on each side, e.g. 1080 px
            // wide gives 216 px.
            int wh = CommicApplication.ScreenWidth/5;
            sort1Button.setMinimumHeight(wh);
            sort1Button.setMinimumWidth(wh);
            sort2Button.setMinimumHeight(wh);
            sort2Button.setMinimumWidth(wh);
            sort3Button.setMinimumHeight(wh);
            sort3Button.setMinimumWidth(wh);
            selectItemWrappers = new SelectItemWrapper[3];
            selectItems = new SelectItem[3];
            
            // swallow touches while the progress layout is shown
            progressBarLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }
    /**
     * Clears selection from all three buttons and makes them clickable, then marks the tapped one
     * selected and unclickable so tapping it again does nothing. The calls below resolve
     * statically to performItemClick(SelectItemWrapper) or performItemClick(SelectItem), not to
     * the ISelectItem dispatcher, so a clothCoat sort tap never calls startGenerateSubItem. On
     * other tabs only the button state changes.
     */
    private void handleSortClick(int sort) {
        
        sort1Button.setSelected(false);
        sort2Button.setSelected(false);
        sort3Button.setSelected(false);
        
        sort1Button.setClickable(true);
        sort2Button.setClickable(true);
        sort3Button.setClickable(true);
        
        switch (sort) {
        case 1:
            sort1Button.setSelected(true);
            sort1Button.setClickable(false);
            if (tabName.equalsIgnoreCase("clothCoat")) {
                performItemClick(selectItemWrappers[0]);
            } else if (tabName.equalsIgnoreCase("eye")) {
                performItemClick(selectItems[0]);
            }
            break;
        case 2:
            sort2Button.setSelected(true);
            sort2Button.setClickable(false);
            if (tabName.equalsIgnoreCase("clothCoat")) {
                performItemClick(selectItemWrappers[1]);
            } else if (tabName.equalsIgnoreCase("eye")) {
                performItemClick(selectItems[1]);
            }
            break;
        case 3:
            sort3Button.setSelected(true);
            sort3Button.setClickable(false);
            if (tabName.equalsIgnoreCase("clothCoat")) {
                performItemClick(selectItemWrappers[2]);
            } else if (tabName.equalsIgnoreCase("eye")) {
                performItemClick(selectItems[2]);
            }
            break;
        }
    }
    
    
    
    /**
     * Creates the instance on first use; the constructor binds to whatever activity is current at
     * that moment.
     */
    public static synchronized CreateUIController getInstance() {
        if (instance == null) {
            instance = new CreateUIController();
        }
        return instance;
    }
    
    public void setIsPhoto(boolean isSupportPhoto) {
        this.isSupportPhoto = isSupportPhoto;
    }
    
    /**
     * Moves the highlight from the old view to the new one, replaces it in selectedList, then
     * applies the new item.
     */
    private void updateSelectState(SelectItemView oldItemView, SelectItemView newItemView) {
        oldItemView.setState(false);
        newItemView.setState(true);
        selectedList.remove(oldItemView);
        selectedList.add(newItemView);
        performItemClick(newItemView.getSelectItem());
    }
    
    /**
     * Dispatches on the runtime type. Only the wrapper path records a pending sub-item load in
     * CreateState, and that busy state makes itemSelectListener ignore taps until the entry is
     * removed again.
     */
    private void performItemClick(ISelectItem iSelectItem) {
        if (iSelectItem instanceof SelectItemWrapper) {
            CreateState.getInstance().startGenerateSubItem();
            performItemClick((SelectItemWrapper) iSelectItem);
        } else {
            performItemClick((SelectItem) iSelectItem);
        }
    }
    
    /**
     * Select type 1 opens the full-screen camera, first recording the click in the process list
     * while a countdown timer runs. Any other item is written into the avatar data buffer and the
     * avatar is redrawn.
     */
    private void performItemClick(SelectItem item) {
        LogHelper.i(TAG, "performItemClick: " + item.getPngName());
        if (item.getSelectType() == 1) {
            if (CommicApplication.isInCountDownTimer()) {
                CommicApplication.addProcess(CommicApplication.getContext().getResources().getString(R.string.click) + 
                        CommicApplication.getContext().getResources().getString(R.string.create_by_pic));
             }
            TransitionHelper.startCamera(CameraController.Surface.FULL_SCREEN.getIndex(), true);
        } else {  
            AvatarDataMgr.getInstance().setAvatarData(item);
            AvatarData mAvatarData = AvatarDataMgr.getInstance().getAvatarDataBuffer();
            LogHelper.i(TAG, "set avatardata complete! sex: " + mAvatarData.getBody().getSex());
            
            AvatarMgr.getInstance().draw(false, 19);
        }
    }
    
    /**
     * Removes the plain-item rows so the wrapper's sub-items, arriving through mHandler, fill the
     * panel; rows built from wrapper items are not tracked and stay.
     */
    private void performItemClick(SelectItemWrapper item) {
        for (View itemView : selectItemListView) {
            mSelectContainer.removeView(itemView);
        }
        
        LoadResourceMgr.getInstance().requestWrapperItemResource(item, mHandler);
    }
    
    /**
     * Resets the panel for a new tab: views, tracked rows, wrappers, colour entries, row counter
     * and selection. A null container only logs a warning and leaves all state unchanged.
     */
    public void performTabClick(LinearLayout selectContainerView, TabItem tabItem) {
        LogHelper.d(TAG, "performTabClick:  " + tabItem.getName());
        if (selectContainerView != null) {
            this.mSelectContainer = selectContainerView;
            selectContainerView.removeAllViews();

            for (View itemView : selectItemListView) {
            }
            
            for (SelectItemWrapper itemWrapper : selectWrapperItemList) {
            }
            
            selectItemListView.clear();
            selectWrapperItemList.clear();
            
            ColorMgr.getInstance().clear();
            index = 0;
            
            tabName = tabItem.getName();
            // clothCoat opens with the first sort button chosen and eye with the second. Each
            // button shows its _n image when selected and the plain image otherwise.
            if (tabItem.getName().equalsIgnoreCase("clothCoat")) {
                selectContainerView.addView(mSortLayout);
                StateListDrawable background = new StateListDrawable();
                StateListDrawable background1 = new StateListDrawable();
                StateListDrawable background2 = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/shirt_n.png")));
                background.addState(new int[]{}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/shirt.png")));
                sort1Button.setImageDrawable(background);
                background1.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/sweater_n.png")));
                background1.addState(new int[]{}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/sweater.png")));
                sort2Button.setImageDrawable(background1);
                background2.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/jacket_n.png")));
                background2.addState(new int[]{}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/clothCoat/jacket.png")));
                sort3Button.setImageDrawable(background2);
                sort1Button.setSelected(true);
                sort1Button.setClickable(false);
                sort2Button.setSelected(false);
                sort2Button.setClickable(true);
                sort3Button.setSelected(false);
                sort3Button.setClickable(true);
            } else if (tabItem.getName().equalsIgnoreCase("eye")) {
                selectContainerView.addView(mSortLayout);
                StateListDrawable sort1Background = new StateListDrawable();
                StateListDrawable sort2Background = new StateListDrawable();
                StateListDrawable sort3Background = new StateListDrawable();
                sort1Background.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/1_n.png")));
                sort1Background.addState(new int[]{}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/1.png")));
                sort1Button.setImageDrawable(sort1Background);
                sort2Background.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/2_n.png")));
                sort2Background.addState(new int[]{}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/2.png")));
                sort2Button.setImageDrawable(sort2Background);
                sort3Background.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/3_n.png")));
                sort3Background.addState(new int[]{}, new BitmapDrawable(CommicApplication.getContext().getResources(), ResourceUtil.getBitmapByDpi("ComicImgs/builder-2/FaceEye/3.png")));
                sort3Button.setImageDrawable(sort3Background);
                sort1Button.setSelected(false);
                sort1Button.setClickable(true);
                sort2Button.setSelected(true);
                sort2Button.setClickable(false);
                sort3Button.setSelected(false);
                sort3Button.setClickable(true);
            }
            
            // Items arrive later as messages to mHandler, not within this call.
            LoadResourceMgr.getInstance().requestResource(tabItem, mHandler);
            selectedList.clear();
        } else {
            LogHelper.w(TAG, "select container view is null!");
        }
    }
    
    /**
     * Skips items without a texture name, photo items when photos are off, and items without a
     * bitmap. Otherwise it builds a SelectItemView wired to itemSelectListener and places it
     * according to the item type.
     */
    @SuppressLint("NewApi")
    private void updateSelectView(SelectItem item) {
        Context context = CommicApplication.getContext();
        
        if (item.getTexName() ==null || item.getTexName().isEmpty()) {
            LogHelper.w(TAG, item.getPngName() + " contains null png!");
            return;
        }
        LogHelper.i(TAG, "updateSelectView: " + item.getPngName() + item.getTexName() + " " + item.getType());
        
        if (isSupportPhoto == false) {
            if (item.getSelectType() == 1) {
                return;
            }
        }
        
        Bitmap bm = item.getBitmap();
        if (bm == null) {
            LogHelper.w(TAG, "builder/icons/" + item.getPngName() + "/" + item.getTexName() + ".png is null!");
            return;
        }
        
        SelectItemView itemView = new SelectItemView(context);
        itemView.setResource(bm, item);
        itemView.setListener(itemSelectListener);

        // Resets index when this item starts a new type or group block, so it opens a fresh row.
        checkLayout(item);
        int padWH = 0;
        // Types 0 and 5 fill rows of four cells, each a quarter of selectWidth minus twice the
        // margin. Trace: index goes 1 (new row), 2, 3, then 4 resets it to 0, so the fifth item
        // sees 1 and opens another row.
        switch (item.getType()) {
        case 0:
        case 5:
            padWH = ViewController.selectWidth / 4 - MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE2 * 2;
            index++;
            if (index == 1) {
                linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(params);
                mSelectContainer.addView(linearLayout);
                if (!(item instanceof SelectItemWrapper)) {
                    selectItemListView.add(linearLayout);
                }
            } 
            if (index >= 4) {
                index = 0;
            }
            itemView.setParams(padWH, padWH, SelectItemView.SelectPosition.RIGHT_BOTTOM);
            itemView.addTo(linearLayout, 2);
            break;
        case 1:
        // Types 1 and 12 only fill the three sort slots in arrival order. Their view is built but
        // never added to the panel, and items after the third are not stored.
        case 12:
            if (item instanceof SelectItemWrapper) {
                if (index < 3) {
                    selectItemWrappers[index] = (SelectItemWrapper)item;
                    index++;
                }
            } else {
                if (index < 3) {
                      selectItems[index] = item;
                      index++;
                }
            }
            break;
            
        // Same scheme as types 0 and 5, but with rows of three on a white background: index 3
        // resets the counter.
        case 2:
        case 4:
            padWH = ViewController.selectWidth / 3 - MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE1 * 2;
            index++;
            if (index == 1) {
                linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setBackgroundResource(R.color.white);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(params);
                mSelectContainer.addView(linearLayout);
                if (!(item instanceof SelectItemWrapper)) {
                    selectItemListView.add(linearLayout);
                }
            } 
            if (index >= 3) {
                index = 0;
            }
            itemView.setParams(padWH, padWH, SelectItemView.SelectPosition.RIGHT_BOTTOM);
            itemView.addTo(linearLayout, 1);
            break;
        // Type 3 is sized by ViewUtil.ComputeItemWidth from its bitmap against the full panel
        // width minus margins, and is added straight to the container.
        case 3:
            padWH = ViewUtil.ComputeItemWidth(bm, ViewController.selectWidth - MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE2 * 2, context);
            itemView.setParams(padWH, ViewController.selectWidth - MultyScreenAdapter.CREATE_SELECTION_MARGIN_TYPE2 * 2, SelectItemView.SelectPosition.RIGHT_BOTTOM);
            itemView.addTo(mSelectContainer, 2);
            if (!(item instanceof SelectItemWrapper)) {
                selectItemListView.add(mSelectContainer);
            }
            break;
        default:
            break;
        }
        
        // Wrappers are collected for every type, including those only held in sort slots.
        if (item instanceof SelectItemWrapper) {
            selectWrapperItemList.add((SelectItemWrapper)item);
        }
    }
    
    /**
     * Taps are ignored while CreateState is busy. A new tap replaces an existing selection of the
     * same type whose group matches (both empty, or equal ignoring case); otherwise it is added as
     * another selection. E.g. with a type-2 item of group "A" selected, tapping another type-2 "A"
     * item swaps the highlight, while a type-2 "B" item is selected alongside it.
     */
    private SelectItemView.ItemSelectListener itemSelectListener = new SelectItemView.ItemSelectListener() {
        @Override
        public void onClick(int type, SelectItemView itemView) {
            if (CreateState.getInstance().getBusyLever()) {
                return;
            }
            if (selectedList.size() == 0) {
                selectedList.add(itemView);
                itemView.setState(true);
                performItemClick(itemView.getSelectItem());
            } else {
                for (SelectItemView oldItemView : selectedList) {
                    SelectItem newItem = (SelectItem)itemView.getSelectItem();
                    SelectItem oldItem = (SelectItem)oldItemView.getSelectItem();
                    if (newItem.getType() == oldItem.getType()) {
                        String newGroup = newItem.getGroup();
                        String oldGroup = oldItem.getGroup();
                        if (TextUtils.isEmpty(newGroup)) {
                            if (TextUtils.isEmpty(oldGroup)) {
                                // Returning right after updateSelectState matters: it has changed
                                // selectedList during this for-each loop, and advancing the loop
                                // would make the iterator throw ConcurrentModificationException.
                                updateSelectState(oldItemView, itemView);
                                return;
                            }
                        } else {
                            if (!TextUtils.isEmpty(oldGroup) && newGroup.equalsIgnoreCase(oldGroup)) {
                                updateSelectState(oldItemView, itemView);
                                return;
                            }
                        }
                    }
                } 
                
                selectedList.add(itemView);
                itemView.setState(true);
                performItemClick(itemView.getSelectItem());
            }
        }
    };

    /**
     * A different type always starts a new block. For the same type, a different group starts a
     * new block, while an item without a group only clears mPreGroup and continues the current
     * row.
     */
    private void checkLayout(SelectItem item) {
        if (mPreType != item.getType()) {
            addNewLayout(item);
        } else {
            if (TextUtils.isEmpty(item.getGroup())) {
                mPreGroup = "";
            } else if (!mPreGroup.equalsIgnoreCase(item.getGroup())) {
                addNewLayout(item);
            }
        }
    }
    
    /**
     * Resets index so the next placement opens a new row or fills the sort slots from slot 0.
     */
    private void addNewLayout(SelectItem item) {
        index = 0;
        mPreType = item.getType();
        mPreGroup = item.getGroup();
    }
    
    /**
     * Maps each button id to sort number 1, 2 or 3.
     */
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.sort1Button:
                handleSortClick(1);
                break;
            case R.id.sort2Button:
                handleSortClick(2);
                break;
            case R.id.sort3Button:
                handleSortClick(3);
                break;
            }
        }
    };
    
    /**
     * Bound to the main looper, so views are changed on the UI thread whichever thread the loader
     * posts from.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                // Message 2 carries one loaded item to place in the panel.
                case 2:
                    updateSelectView((SelectItem) msg.obj);
                    break;
                // Message 3 ends a load. mPreType is set to -1 so checkLayout sees a type change
                // on the next item. completeGenerateItem then removes the pending item entry, or
                // failing that the sub-item entry, from CreateState.
                case 3:
                    mPreType = -1;
                    CreateState.getInstance().completeGenerateItem();
                    String tabName = (String) msg.obj;
                    if (!TextUtils.isEmpty(tabName)) {
                        if (tabName.equalsIgnoreCase(LoadItemTask.TAG)) {

                        } else if (tabName.equalsIgnoreCase(LoadClothItemTask.TAG)) {
                        }
                    }
                    break;
                // Message 16 hands a colour item to ColorMgr.
                case 16:
                    ColorMgr.getInstance().addView((SelectItem) msg.obj);
                    break;
            }
        };
    };
    
    /**
     * Cancels outstanding loads and drops the singleton, so the next getInstance builds a fresh
     * controller bound to the then-current activity's views.
     */
    public void release() {
        LoadResourceMgr.getInstance().cancelRequest();
        instance = null;
    }
}
