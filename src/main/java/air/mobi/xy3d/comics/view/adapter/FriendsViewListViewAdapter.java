/*
 * Adapter for a collapsible friends list grouped by social network type: each group gets one
 * header row and, while that group is expanded, one row per friend. resetFriends copies the user
 * player's friend map, adds fixed system entries, sorts each group by name and seeds the expansion
 * flags. calculateCount, called through getCount, then rebuilds sectionPositionMap from that data,
 * and getView, getItemViewType, isSection and the position lookups all read that map, so
 * reloadData clears it before notifyDataSetChanged triggers a recount. Avatars load on a thread
 * pool and are dropped if the row was recycled in the meantime. Header clicks toggle expansion;
 * friend-row clicks switch the comic's players or open avatar creation.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CheckPerformance;
import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.PlayerEventMsg;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.model.WeModelAccount;
import air.mobi.xy3d.comics.player.Player;
import air.mobi.xy3d.comics.player.WeAccountMgr;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.MainViewHolder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FriendsViewListViewAdapter extends BaseAdapter implements View.OnClickListener
{
    private static final String TAG = FriendsViewListViewAdapter.class.getSimpleName();
    /**
     * Holds the views of a friend row plus the player it currently shows; ImageLoaderTask compares
     * against player to discard results meant for a row that has since been recycled.
     */
    class CellViewHolder
    {
        public ImageView imagecoverview;
        public Button interactButton;
        public TextView nameTextView;
        public Player player;
        public ImageView imageview;
        public TextView snstypeTextView;
        public ImageView nietaImageView;
        public int index;
    }
    
    /**
     * Holds the views of a group header; index is the list position last bound, read back by
     * onClick to find which group to toggle.
     */
    class SectionViewHolder
    {
        public Button button;
        public TextView countTextView;
        public ImageView imageView;
        public int index;
        public TextView snstypeTextView;
        public TextView weiboPolicyTextView;
    }
    
    /**
     * Values computed by getSectionInfo for one header: whether the group is expanded, its type
     * key and its count label.
     */
    class SectionInfo
    {
        Boolean state;
        String snstype;
        String friendsCount;
    }
    
    /**
     * Builds a 100x100 round avatar off the main thread and applies it only if the holder still
     * shows the same player.
     */
    public class ImageLoaderTask extends AsyncTask<Player, Void, Bitmap>
    {
        private CellViewHolder mCellViewHolder;
        private Bitmap cellImageLast;
        private Player mPlayer;
        
        public ImageLoaderTask(CellViewHolder viewholder)
        {
            super();
            mCellViewHolder = viewholder;
        }
        
        @Override
        protected Bitmap doInBackground(Player... params)
        {
            cellImageLast = null;
            mPlayer = params[0];
            // On low-performance devices a plain bitmap is rounded afterwards; otherwise the
            // anti-aliased helper rounds it in one step. Both use radius 50, half of the 100-pixel
            // size, which gives a circle.
            if (CheckPerformance.isPerformanceLow)
            {
                Bitmap cellImage = FileHelper.getInstance()
                        .getUserIconBitmap(params[0], 100, 100);
                cellImageLast = Util.toRoundCorner(cellImage, 50);
            }
            else
            {
                cellImageLast = FileHelper.getInstance()
                        .getUserIconBitmapAntiAliase(params[0], 100, 100, 50);
            }
            return cellImageLast;
        }
        
        @Override
        protected void onPostExecute(Bitmap result)
        {
            // getView sets holder.player after starting the task, and a recycled row gets a new
            // player, so a reference mismatch means the row now belongs to another friend and this
            // bitmap would be wrong there.
            if (mCellViewHolder.player == mPlayer)
            {
                mCellViewHolder.imageview.setImageBitmap(result);
            }
        }
    }
    
    /**
     * Friend account ids per type key ("mobile", "weibo", "qq", "weixin", "system"), each list
     * sorted by display name; cleared and refilled under object's lock by resetFriends.
     */
    private Map<String, CopyOnWriteArrayList<String>> friends;
    
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Expanded flag per type key; entries are only added, never removed, so a group's expansion
     * survives reloads.
     */
    private Map<String, Boolean> state = new HashMap<String, Boolean>();
    /**
     * List position of each header mapped to its type key; null after reloadData until
     * calculateCount rebuilds it.
     */
    private Map<Integer, String> sectionPositionMap;
    private Matrix matrix = new Matrix();
    /**
     * Lock shared by resetFriends and the lookups in getView, so a row does not read friends while
     * it is being cleared and refilled.
     */
    private Object object = new Object();
    /**
     * Fallback shown while a friend's avatar is loading or missing, made circular by rounding with
     * half the width.
     */
    private Bitmap defaultIcon;
    
    public FriendsViewListViewAdapter()
    {
        super();
        // Has to run before the first getCount, which reads friends and state.
        resetFriends();
        context = CommicApplication.getContext();
        layoutInflater = LayoutInflater.from(context);
        Bitmap scr = ResourceUtil.getBitmapByDpi("ComicImgs/editAvatar/head.png");
        defaultIcon = Util.toRoundCorner(scr, scr.getWidth() / 2);
        
    }
    
    @Override
    public int getCount()
    {
        int count = 0;
        count = calculateCount();
        return count;
    }
    
    @Override
    public Object getItem(int position)
    {
        return null;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * Headers are type 0 and friends type 1, matching getViewTypeCount, so a recycled convertView
     * carries the holder kind that getView casts its tag to.
     */
    @Override
    public int getItemViewType(int position)
    {
        return sectionPositionMap.containsKey(position) ? 0 : 1;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (!isSection(position))
        {
            CellViewHolder cellViewHolder;
            if (convertView == null)
            {
                cellViewHolder = new CellViewHolder();
                convertView = layoutInflater.inflate(R.layout.cell_view_friends, null);
                
                cellViewHolder.imageview = (ImageView) convertView
                        .findViewById(R.id.cell_friends_imageview_avatar);
                cellViewHolder.imagecoverview = (ImageView) convertView
                        .findViewById(R.id.cell_friends_cover_avatar);
                
                cellViewHolder.snstypeTextView = (TextView) convertView
                        .findViewById(R.id.cell_friends_textview_snstype);
                
                cellViewHolder.nameTextView = (TextView) convertView
                        .findViewById(R.id.cell_friends_textview_name);
                cellViewHolder.interactButton = (Button) convertView
                        .findViewById(R.id.cell_friends_button_hudong);
                cellViewHolder.nietaImageView = (ImageView) convertView
                        .findViewById(R.id.cell_friends_imageview_nieta);
                
                // This adapter is the listener for every clickable child; onClick tells them apart
                // by view id.
                cellViewHolder.interactButton.setOnClickListener(this);
                cellViewHolder.imagecoverview.setOnClickListener(this);
                convertView.setTag(cellViewHolder);
            }
            else
            {
                cellViewHolder = (CellViewHolder) convertView.getTag();
            }
            String snsname;
            String snstype;
            Player player;
            // The type key and network name are read under the lock, so friends cannot change
            // between finding the row's group and reading from it.
            synchronized (object)
            {
                player = getPlayerAtPosition(position);
                snstype = getSnsTypeByPosition(position);
                snsname = player.getM_snsname().get(snstype);
            }
            
            // The name line prefers the player's own name and the sub-line prefers the
            // network-specific name; each falls back to the other.
            if (snsname == null)
            {
                snsname = player.getName();
            }
            if (player.getName() != null)
            {
                cellViewHolder.nameTextView.setText(player.getName());
            }
            else
            {
                cellViewHolder.nameTextView.setText(snsname);
            }
            
            cellViewHolder.snstypeTextView
                    .setText(convertSNSTypeToStr(snstype) + ":" + snsname);
            
            // Reset on every bind because a recycled row may come from a friend whose avatar was
            // editable.
            cellViewHolder.imagecoverview.setClickable(false);
            cellViewHolder.nietaImageView.setVisibility(View.GONE);
            
            // Only a loaded player with an avatar model gets the async load; the nieta overlay and
            // the cover click are enabled only for players who can have an avatar made.
            if (!player.isLoading() && player.getM_avatarModel() != null)
            {
                ImageLoaderTask task = new ImageLoaderTask(cellViewHolder);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, player);
                if (player.isCanMakeAvatar())
                {
                    cellViewHolder.imagecoverview.setClickable(true);
                    cellViewHolder.nietaImageView.setVisibility(View.VISIBLE);
                }
            }
            
            else
            {
                // Also overwrites any avatar left over from the row's previous use.
                cellViewHolder.imageview.setImageBitmap(defaultIcon);
            }
            cellViewHolder.player = player;
        }
        
        else
        {
            SectionViewHolder sectionViewHolder;
            if (convertView == null)
            {
                sectionViewHolder = new SectionViewHolder();
                convertView = layoutInflater.inflate(R.layout.section_view_friends, null);
                
                sectionViewHolder.button = (Button) convertView
                        .findViewById(R.id.section_friends_button);
                sectionViewHolder.countTextView = (TextView) convertView
                        .findViewById(R.id.section_friends_textview_count);
                sectionViewHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.section_friends_imageview_sanjiao);
                sectionViewHolder.snstypeTextView = (TextView) convertView
                        .findViewById(R.id.section_friends_textview_snstype);
                sectionViewHolder.weiboPolicyTextView = (TextView) convertView
                        .findViewById(R.id.section_friends_textview_weibo);
                sectionViewHolder.button.setOnClickListener(this);
                convertView.setTag(sectionViewHolder);
            }
            else
            {
                sectionViewHolder = (SectionViewHolder) convertView.getTag();
            }
            
            // Stored so onClick can map the button back to this header's type key.
            sectionViewHolder.index = position;
            SectionInfo sectionInfo = getSectionInfo(position);
            
            sectionViewHolder.countTextView.setText(sectionInfo.friendsCount);
            sectionViewHolder.snstypeTextView.setText(convertSNSTypeToStr(sectionInfo.snstype));
            // Only the weibo header shows the extra policy text.
            if (sectionInfo.snstype.equals("weibo"))
            {// 微薄分组策略
                sectionViewHolder.weiboPolicyTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                sectionViewHolder.weiboPolicyTextView.setVisibility(View.GONE);
            }
            Bitmap bitmap = ((BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.sanjiao)).getBitmap();
            // Collapsed groups get a copy of the arrow turned -90 degrees; setRotate resets the
            // shared matrix each time, so earlier rotations do not accumulate.
            if (sectionInfo.state == false)
            {
                // 如果隐藏 旋转图片
                matrix.setRotate(-90f);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
            }
            sectionViewHolder.imageView.setImageBitmap(bitmap);
        }
        return convertView;
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.section_friends_button:
            {
                // Clicks are recorded through addProcess only while the app's countdown timer is
                // running.
                if (CommicApplication.isInCountDownTimer())
                {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources()
                            .getString(R.string.click)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.friends_view_home)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.expand_friends));
                }
                
                // The button's direct parent is the header's root view, whose tag is the
                // SectionViewHolder set in getView.
                SectionViewHolder sectionViewHolder = (SectionViewHolder) ((View) v.getParent())
                        .getTag();
                Boolean isExpand = state.get(sectionPositionMap.get(sectionViewHolder.index));
                // Flips the group's flag and rebuilds, e.g. expanding a 3-friend group at position
                // 0 pushes the next header from 1 to 4.
                state.put(sectionPositionMap.get(sectionViewHolder.index),
                        isExpand == true ? false : true);
                reloadData();
                break;
            }
            case R.id.cell_friends_button_hudong:
            {
                if (CommicApplication.isInCountDownTimer())
                {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources()
                            .getString(R.string.click)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.friends_view_home)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.button)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.friends_cell_hudong));
                }
                CellViewHolder cellViewHolder = (CellViewHolder) ((View) v.getParent()).getTag();
                Player player = cellViewHolder.player;
                // Ignores taps until the friend's avatar data is available.
                if (player.isLoading() || player.getAvatarData() == null)
                {
                    return;
                }
                // The tapped friend becomes the secondary player and the user the main one; then
                // the comic page and the main view are told to refresh.
                WePlayerMgr.setSecPlayer(player);
                WePlayerMgr.setMainPlayer(WePlayerMgr.getUserPlayer());
                EventBus.getDefault().post(new UIEventMsg(EventID.REFRESH_COMIC_PAGE, "", 0));
                MainViewHolder.getInstance().updatePlayer();
                break;
            }
            case R.id.cell_friends_cover_avatar:
            {
                if (CommicApplication.isInCountDownTimer())
                {
                    CommicApplication.addProcess(CommicApplication.getContext().getResources()
                            .getString(R.string.click)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.friends_view_home)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.head)
                            + CommicApplication.getContext().getResources()
                                    .getString(R.string.nie_friends));
                }
                
                // The cover image sits three levels below the row root, which carries the
                // CellViewHolder.
                CellViewHolder cellViewHolder = (CellViewHolder) ((View) v.getParent().getParent()
                        .getParent()).getTag();
                Player p = cellViewHolder.player;
                WePlayerMgr.setEditorPlayer(p);
                TransitionHelper.startCreate(6, 2, -1);
                
            }
            
            default:
                break;
        }
    }
    
    public void closeTag()
    {
        // A put on a key that already exists is not a structural change to the HashMap, so
        // overwriting flags while iterating keySet is allowed.
        Iterator<String> ite = state.keySet().iterator();
        while (ite.hasNext())
        {
            String key = ite.next();
            state.put(key, false);
        }
        reloadData();
    }
    
    // 刷新数据
    public void reloadData()
    {
        // Clearing the map forces calculateCount to rebuild header positions on the next getCount
        // instead of writing over stale ones.
        sectionPositionMap = null;
        resetFriends();
        this.notifyDataSetChanged();
    }
    
    /**
     * Event handler named for EventBus main-thread delivery; a finished player load triggers a
     * redraw, so rows showing the default icon can start loading the real avatar.
     */
    public void onEventMainThread(PlayerEventMsg event)
    {
        if (event.id == EventID.LOAD_PLAYER_SUCCESS)
        {
            LogHelper.w(TAG, "LOAD_PLAYER_FINISHED ->> accountid: " + event.player.getAccountId());
            notifyDataSetChanged();
        }
    }
    
    /**
     * Maps a type key to its localized label followed by the word for "friends"; "system" uses the
     * default label without that suffix, and an unknown key gives an empty string.
     */
    private String convertSNSTypeToStr(String snstype)
    {
        String haoyou = "好友";
        return snstype.equals("mobile") ? CommicApplication.getContext().getString(
                R.string.phone)
                + haoyou : snstype.equals("weibo") ? CommicApplication.getContext()
                .getString(R.string.sinaweibo) + haoyou : snstype.equals("qq") ?
                CommicApplication.getContext().getString(R.string.qq) + haoyou : snstype
                        .equals("weixin") ? CommicApplication.getContext().getString(
                        R.string.weixin)
                        + haoyou : snstype.equals("system") ? CommicApplication
                        .getContext().getString(R.string.default_sns) : "";
    }
    
    /**
     * Expects position to be a header in sectionPositionMap; the count label is the size of that
     * group's list followed by the localized word, e.g. "3 friends".
     */
    private SectionInfo getSectionInfo(int position)
    {
        SectionInfo si = new SectionInfo();
        Boolean isExpand = state.get(sectionPositionMap.get(position));
        si.state = isExpand;
        String sectionSnstype = sectionPositionMap.get(position);
        si.snstype = sectionSnstype;
        si.friendsCount = friends.get(sectionSnstype).size() + " "
                + CommicApplication.getContext().getString(R.string.friends);
        
        return si;
    }
    
    /**
     * Finds the header whose expanded range holds position and indexes into that group: a header
     * at h with n friends covers h+1 to h+n, so position 6 under a header at 5 maps to index 0.
     * The range is tested for each header separately, so the HashMap's iteration order does not
     * matter.
     */
    private Player getPlayerAtPosition(int position)
    {
        
        String accountid = null;
        String type = getSnsTypeByPosition(position);
        List<String> systemIds;
        // The system group is indexed in a merged list: the ids from a fresh Player's system entry
        // come first, then the ids from friends that are not already in it.
        if (type.equals("system"))// 特殊处理系统配置id
        {
            systemIds = new Player().getM_snsFriends().get(type);
        }
        else
        {
            systemIds = new ArrayList<String>();
        }
        Iterator<Integer> ite = sectionPositionMap.keySet().iterator();
        while (ite.hasNext())
        {
            int _position = ite.next();
            int _count = 0;
            if (sectionPositionMap.get(_position).equals("system"))// 默认系统配置
            {
                List<String> accountids = friends.get(sectionPositionMap.get(_position));
                for (int i = 0; i < accountids.size(); i++)
                {
                    boolean isExistent = false;
                    for (int j = 0; j < systemIds.size(); j++)
                    {
                        if (systemIds.get(j).equals(accountids.get(i)))
                        {
                            isExistent = true;
                            break;
                        }
                    }
                    if (!isExistent)
                    {// 若集合里面没有这个id 就加进去
                        systemIds.add(accountids.get(i));
                    }
                }
                // A collapsed group leaves _count at 0, so the range test below cannot match it.
                if (state.get(sectionPositionMap.get(_position)))
                // 判断是否展开
                {
                    
                    _count = _count + _position
                            + friends.get(sectionPositionMap.get(_position)).size();
                }
                
                if (position > _position && position <= _count)
                {
                    accountid = systemIds.get((int) (position - _position - 1));
                    break;
                }
                
            }
            else
            {
                if (state.get(sectionPositionMap.get(_position)))
                {
                    _count = _count + _position
                            + friends.get(sectionPositionMap.get(_position)).size();
                }
                
                if (position > _position && position <= _count)
                {
                    accountid = friends.get(sectionPositionMap.get(_position)).get(
                            (int) (position - _position - 1));
                    break;
                }
            }
        }
        // A null account gives a null result; otherwise a player is built, and it is reloaded when
        // it is idle, has no avatar data yet and its icon file exists on disk.
        WeModelAccount account = WeAccountMgr.getInst().checkCreateAccount(accountid);
        if (account != null)
        {
            Player player = WePlayerMgr.createPlayer(account, false);
            
            if (!player.isLoading() && player.getAvatarData() == null)
            {
                String tPath = player.getUserIconPath();
                if (tPath != null)
                {
                    File tmpFile = new File(
                            FileHelper.getInstance().getRealPath(player.getUserIconPath()));
                    if (tmpFile.exists())
                    {
                        player.reloadPlayer(account, false);
                    }
                }
            }
            return player;
        }
        return null;
    }
    
    /**
     * Uses the same per-header range test as getPlayerAtPosition, with the lower bound widened to
     * include the header itself; it logs and returns null when no group matches.
     */
    private String getSnsTypeByPosition(int position)
    {
        Iterator<Integer> ite = sectionPositionMap.keySet().iterator();
        while (ite.hasNext())
        {
            int _position = ite.next();
            int _count = 0;
            if (state.get(sectionPositionMap.get(_position)))
            {
                _count = _count + _position
                        + friends.get(sectionPositionMap.get(_position)).size();
            }
            if (position >= _position && position <= _count)
            {
                return sectionPositionMap.get(_position);
            }
        }
        Log.i(TAG, "null: " + position);
        return null;
    }
    
    private Boolean isSection(int position)
    {// 当前位置
        return sectionPositionMap.keySet().contains(position) ? true : false;
    }
    
    /**
     * Lays out the headers in the fixed order mobile, weibo, qq, weixin, system and records each
     * header's position; a group adds 1 for its header, plus its size when expanded. Example:
     * mobile with 3 friends expanded, weibo collapsed and system with 2 expanded gives headers at
     * 0, 4 and 5 and a count of 8.
     */
    @SuppressLint("UseSparseArrays")
    private int calculateCount()
    { // 计算列表项总数并记录各分组位置
        int result = 0;
        List<String> snstypes = new ArrayList<String>();
        if (friends.containsKey("mobile"))
        {
            snstypes.add("mobile");
        }
        if (friends.containsKey("weibo"))
        {
            snstypes.add("weibo");
        }
        if (friends.containsKey("qq"))
        {
            snstypes.add("qq");
        }
        if (friends.containsKey("weixin"))
        {
            snstypes.add("weixin");
        }
        if (friends.containsKey("system"))
        {
            snstypes.add("system");
        }
        
        for (String snstype : snstypes)
        {
            if (sectionPositionMap == null)
            {
                sectionPositionMap = new HashMap<Integer, String>();
            }
            sectionPositionMap.put(result, snstype);
            // resetFriends seeds a flag for every key in friends, so each type listed here has
            // one.
            if (state.get(snstype))
            {
                result += friends.get(snstype).size(); // 加上所有的分组里好友的数量
            }
            result += 1; // 加上自己这个分组
        }
        return result;
    }
    
    /**
     * Leaves friends untouched when there is no user player yet, which on the first call means
     * friends stays null.
     */
    private void resetFriends()
    {
        Player player = WePlayerMgr.getUserPlayer();
        if (player == null)
        {
            return;
        }
        Map<String, CopyOnWriteArrayList<String>> frendsMap = player.getM_snsFriends();
        if (friends == null)
        {
            friends = new HashMap<String, CopyOnWriteArrayList<String>>();
        }
        synchronized (object)
        {
            // Refills the same map object rather than replacing it, under the lock that readers
            // use.
            friends.clear();
            friends.putAll(frendsMap);
            LogHelper.e(TAG, "resetFriends: "
                    + (friends.containsKey("system") ? friends.get("system").size() : 0));
            CopyOnWriteArrayList<String> systemList = new CopyOnWriteArrayList<String>();
            if (friends.containsKey("system"))
            {
                systemList = friends.get("system");
            }
            // Two fixed account ids are always appended to the system group, so that group exists
            // after every reset; duplicates are removed right after.
            systemList.add("33");
            systemList.add("174");
            FriendsViewListViewAdapter.removeDuplicate(systemList);
            friends.put("system", systemList);
            // removeDuplicate goes through a HashSet and loses the order, so sorting has to come
            // after it.
            orderFriends();
            Iterator<String> ite = friends.keySet().iterator();// 初始化状态
            while (ite.hasNext())
            {
                String key = ite.next();
                if (!state.containsKey(key))
                {
                    state.put(key, false);
                }
            }
        }
    }
    
    /**
     * Rebuilds the list from a HashSet, so each element appears once afterwards and the order is
     * unspecified.
     */
    public static void removeDuplicate(CopyOnWriteArrayList arlList)
    {
        HashSet h = new HashSet(arlList);
        CopyOnWriteArrayList list = new CopyOnWriteArrayList();
        list.addAll(h);
        arlList.clear();
        arlList.addAll(h);
    }
    
    /**
     * Sorts each group's ids by the friend's display name with Chinese collation. Names are used
     * as map keys, so a repeated name gets a growing suffix: a second "A" becomes "A0", and a
     * third passes "A0" and becomes "A01". Replacing a key's value while iterating keySet is not a
     * structural change, so the loop is allowed.
     */
    private void orderFriends()
    {
        for (String snsType : friends.keySet())
        {
            List<String> accountIds = friends.get(snsType);
            Map<String, String> nameAsKeyMap = new HashMap<String, String>();
            for (String accountId : accountIds)
            {
                WeModelAccount account = WeAccountMgr.getInst().checkCreateAccount(accountId);
                Player player = WePlayerMgr.createPlayer(account, false);
                String name = player.getName();
                int i = 0;
                while (nameAsKeyMap.containsKey(name))
                {
                    name = name + i;
                    i++;
                }
                nameAsKeyMap.put(name, accountId);
            }
            
            String[] names = nameAsKeyMap.keySet().toArray(
                    new String[nameAsKeyMap.keySet().size()]);
            Comparator com = Collator.getInstance(Locale.CHINA);
            Arrays.sort(names, com);
            CopyOnWriteArrayList<String> orderedAccounts = new CopyOnWriteArrayList<String>();
            for (String name : names)
            {
                orderedAccounts.add(nameAsKeyMap.get(name));
            }
            friends.put(snsType, orderedAccounts);
        }
    }
}
