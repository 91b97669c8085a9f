/*
 * Lists the user's friends by name, each with an avatar image and edit and use buttons that stay
 * disabled until that friend's avatar bitmap is available. Friend ids, names and avatar values
 * come from the user player held by WePlayerMgr when the adapter is built. getView reads a stored
 * icon through FileHelper or, failing that, asks DownloadWrapper for it and records the id as
 * pending. onEvent later takes the download success for a pending id, caches the bitmap and
 * refreshes the list. onClick sends the chosen friend's avatar either to the create screen or to
 * the user player, and onEventMainThread closes the busy dialog once it receives an upload success
 * or failure event.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.AvatarDataMgr;
import air.mobi.xy3d.comics.data.AvatarData;
import air.mobi.xy3d.comics.event.DownloadAvatarEventMsg;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UploadEventMsg;
import air.mobi.xy3d.comics.helper.FileHelper;
import air.mobi.xy3d.comics.helper.ToastHelper;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.player.WePlayerMgr;
import air.mobi.xy3d.comics.transition.TransitionHelper;
import air.mobi.xy3d.comics.view.custom.BusyDialog;
import air.mobi.xy3d.comics.volley.model.DownloadWrapper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarFromFriendsAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = AvatarFromFriendsAdapter.class.getSimpleName();
    private float enableAlpha = 0.5f;
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Maps a friend account id to the value passed as the third numeric argument of that friend's
     * download request.
     */
    private Map<String, String> avatarsFromFriends;
    private Map<String, String> friendsName;
    /**
     * Sets the row order as a copy of the friend-name keys taken once in the constructor, so
     * friends added to the player later do not appear and the count stays fixed.
     */
    private List<String> accountids;
    /**
     * Holds the bitmaps already found for each friend id, filled from disk in getView and from
     * finished downloads in onEvent.
     */
    private Map<String, Bitmap> avatars;
    /**
     * Holds the ids with a download request in flight; getView skips them, so scrolling a row back
     * into view does not request the same avatar again.
     */
    private List<String> downloading;

    public AvatarFromFriendsAdapter() {
        context = CommicApplication.getContext();
        layoutInflater = LayoutInflater.from(context);
        avatarsFromFriends = WePlayerMgr.getUserPlayer().getM_otherAvatars();
        friendsName = WePlayerMgr.getUserPlayer().getM_friendsName();
        accountids = new ArrayList<String>(friendsName.keySet());
        avatars = new HashMap<String, Bitmap>();
        downloading = new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return accountids.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CellViewHolder cellviewholder = null;
        if (convertView == null) {
            cellviewholder = new CellViewHolder();
            convertView = layoutInflater.inflate(R.layout.cell_avatar_from_friends, null);
            cellviewholder.avatarImage = (ImageView) convertView.findViewById(R.id.cell_avatar_from_friends_networkimageview_avatar);
            cellviewholder.name = (TextView) convertView.findViewById(R.id.cell_avatar_from_friends_textview_name);
            cellviewholder.editButton = (Button) convertView.findViewById(R.id.cell_avatar_from_friends_button_edit);
            cellviewholder.useButton = (Button) convertView.findViewById(R.id.cell_avatar_from_friends_button_use);
            cellviewholder.editButton.setOnClickListener(this);
            cellviewholder.useButton.setOnClickListener(this);
            convertView.setTag(cellviewholder);
        } else {
            cellviewholder = (CellViewHolder) convertView.getTag();
        }

        String accountid = accountids.get(position);
        // The holder keeps both ids because onClick reaches the row only through this holder and
        // needs them to load the avatar data.
        cellviewholder.accoundid = accountid;
        cellviewholder.name.setText(friendsName.get(accountid));
        String mainaccountid = WePlayerMgr.getUserPlayer().getAccountId();
        cellviewholder.mainid = mainaccountid;

        // The buttons start disabled on every bind, since a reused row may still be enabled from
        // the friend it showed before.
        disableButton(cellviewholder);
        if (!downloading.contains(accountid)) {
            // The disk lookup runs again on each bind and replaces the cached entry when a file is
            // found; the cached bitmap is used only when the lookup returns null.
            Bitmap bitmap = FileHelper.getInstance().getUserIcon("" + mainaccountid, "" + accountid, 1);
            if (bitmap != null) {
                avatars.put("" + accountid, bitmap);
            }
            if (avatars.get(accountid) != null) {
                enableButton(cellviewholder);
                cellviewholder.avatarImage.setImageBitmap(avatars.get(accountid));
            } else {
                downloading.add(accountid);
                LogHelper.w(TAG, "request download:" + accountid);
                // All three values are parsed as integers, so each stored id and avatar value must
                // be a decimal number, or Integer.parseInt throws NumberFormatException before the
                // request is made.
                DownloadWrapper.getInstance().requestUser(Integer.parseInt(mainaccountid), Integer.parseInt(accountid), Integer.parseInt(avatarsFromFriends.get(accountid)), false);
            }
        }
        return convertView;
    }

    public class CellViewHolder {
        ImageView avatarImage;
        TextView name;
        Button editButton, useButton;
        String mainid, accoundid;
    }

    private void disableButton(CellViewHolder cellviewholder) {
        cellviewholder.editButton.setEnabled(false);
        cellviewholder.useButton.setEnabled(false);
    }

    private void enableButton(CellViewHolder cellviewholder) {
        cellviewholder.editButton.setEnabled(true);
        cellviewholder.useButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cell_avatar_from_friends_button_edit:
                // While the application's countdown timer is active, the click is recorded with
                // addProcess as the three string resources joined together.
                if (CommicApplication.isInCountDownTimer()) {
                    String editStr = CommicApplication.getContext().getResources().getString(R.string.avatar_from_friends) + CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.avatar_from_friends_edit);
                    CommicApplication.addProcess(editStr);
                }
                // The clicked button's grandparent is the row view that carries the holder as its
                // tag, so the buttons must stay exactly two layout levels below the row root.
                CellViewHolder cellviewholder = (CellViewHolder) ((View) v.getParent().getParent()).getTag();
                AvatarData avatarData = FileHelper.getInstance().getUserAvarar(cellviewholder.mainid, cellviewholder.accoundid);
                AvatarDataMgr.getInstance().setAvatarData(avatarData);
                // The edit path hands the avatar to AvatarDataMgr, opens the create screen and
                // closes the current activity.
                TransitionHelper.startCreate(5, 2);
                CommicApplication.getsCurrentActivity().finish();
                break;
            case R.id.cell_avatar_from_friends_button_use:
                if (CommicApplication.isInCountDownTimer()) {
                    String useStr = CommicApplication.getContext().getResources().getString(R.string.avatar_from_friends) + CommicApplication.getContext().getResources().getString(R.string.click) + CommicApplication.getContext().getResources().getString(R.string.avatar_from_friends_use);
                    CommicApplication.addProcess(useStr);
                }
                cellviewholder = (CellViewHolder) ((View) v.getParent().getParent()).getTag();
                avatarData = FileHelper.getInstance().getUserAvarar(cellviewholder.mainid, cellviewholder.accoundid);
                WePlayerMgr.getUserPlayer().setAvatarData(avatarData);


                // The busy dialog shown next is dismissed only in onEventMainThread, on an upload
                // success or failure event.
                WePlayerMgr.getUserPlayer().save(true);
                BusyDialog.createDialog().show();
                break;
        }
    }


    public void onEvent(DownloadAvatarEventMsg eventmsg) {
        if (eventmsg.id == EventID.DOWNLOAD_AVATAR_SUCCESS) {
            LogHelper.w(TAG, "DOWNLOAD_AVATAR_SUCCESS:mainid->" + eventmsg.account1 + ", accountid2->" + eventmsg.account2);
            // Only ids this adapter requested are handled; ids are compared as strings, so
            // account2 is turned into its string form before the lookup.
            if (downloading.contains(eventmsg.account2 + "")) {
                LogHelper.w(TAG, "refresh:" + eventmsg.account2);
                Bitmap bitmap = FileHelper.getInstance().getUserIcon("" + eventmsg.account1, "" + eventmsg.account2, 1);
                avatars.put("" + eventmsg.account2, bitmap);
                downloading.remove(eventmsg.account2 + "");
                // The refresh is posted through the current activity's runOnUiThread so that
                // notifyDataSetChanged runs on the UI thread. On the next bind of that row the id
                // is no longer pending, so the cached bitmap, if the file gave one, is shown and
                // its buttons are enabled.
                CommicApplication.getsCurrentActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });

            }
        }
    }

    public void onEventMainThread(UploadEventMsg ev) {
        if (ev.id == EventID.UPLOAD_AVATAR_SUCCESS) {
            LogHelper.w(TAG, "UPLOAD_AVATAR_SUCCESS");
            BusyDialog.disappear();
            // On success the flow moves to the name editing screen with the argument "select" and
            // closes this activity; on failure a toast is shown and the user stays on the list.
            TransitionHelper.startEditName("select");
            CommicApplication.getsCurrentActivity().finish();
        } else if (ev.id == EventID.UPLOAD_AVATAR_FAIL) {
            BusyDialog.disappear();
            ToastHelper.makeText(CommicApplication.getContext(), CommicApplication.getContext().getResources().getString(R.string.upload_friend_avatar_failed), 1000).show();
        }

    }
}
