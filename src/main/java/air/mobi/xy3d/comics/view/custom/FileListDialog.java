/*
 * Lets the user pick one photo folder. The caller passes the folders to setFloderDatas, opens the
 * dialog with show(name), and after it closes reads getmPosition for the tapped folder's index.
 * The private adapter reads mFloders directly, so a new list shows after a notify.
 */
package air.mobi.xy3d.comics.view.custom;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.view.FolderThumbnailCellView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.PhotoFloder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Folder picker of the album screen. It drops down from the top with the current folder name as
 * its title; tapping a folder records its position and closes the dialog, while closing it any
 * other way leaves the position at -1.
 */
public class FileListDialog extends Dialog implements View.OnClickListener {
    /**
     * The list the adapter reads; null shows as an empty list.
     */
    private List<PhotoFloder> mFloders;
    /**
     * Index into mFloders of the tapped folder, or -1 if nothing was tapped since the last show.
     */
    private int mPosition = -1;
    private String mSelectedName;
    private TextView mTitleTextView;
    private FloderAdapter mAdapter;

    public FileListDialog(Context context, int style) {
        super(context, style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_album_file);
        Window window = getWindow();
        // Pinned to the top edge at full width, with a height that follows the list's content.
        window.setGravity(Gravity.TOP);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mTitleTextView = (TextView) findViewById(R.id.dialog_photo_titleTextView);
        ImageView triangle = (ImageView) findViewById(R.id.dialog_photo_triangle_up);
        triangle.setImageBitmap(ResourceUtil.getBitmapByDpi("ComicImgs/camera/pho-nav-arrow.png"));
        findViewById(R.id.dialog_photo_titleLayout).setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.dialog_photo_listView);
        mAdapter = new FloderAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the list position is the index in mFloders.
                mPosition = position;
                dismiss();
            }
        });
    }

    /**
     * This may run before the first show, when the adapter does not exist yet. The list is then
     * only stored, and the adapter reads it once onCreate sets it on the ListView.
     */
    public void setFloderDatas(List<PhotoFloder> floders) {
        mFloders = floders;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the folder list titled with the folder now on screen.
     */
    public void show(String selectedName) {
        mSelectedName = selectedName;
        // Reset so that a choice from an earlier opening is not read back.
        mPosition = -1;
        // Must come first: on the first show this runs onCreate, which creates the title view and
        // adapter used below.
        super.show();
        mTitleTextView.setText(mSelectedName);
        mAdapter.notifyDataSetChanged();
    }

    public int getmPosition() {
        return mPosition;
    }

    @Override
    public void onClick(View v) {
        // The title bar closes the list without a choice.
        dismiss();
    }

    private class FloderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFloders == null ? 0 : mFloders.size();
        }

        @Override
        public Object getItem(int position) {
            return mFloders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderThumbnailCellView cell;
            // A recycled row's tag is taken as its FolderThumbnailCellView and filled again,
            // instead of building a new cell.
            if (convertView == null) {
                cell = new FolderThumbnailCellView();
            } else {
                cell = (FolderThumbnailCellView) convertView.getTag();
            }
            cell.setData(mFloders.get(position));
            return cell.generateView();
        }
    }
}
