/*
 * Backs a photo-picking grid whose first cell is a fixed camera icon and whose remaining cells
 * show the Photo objects handed over through setDatas, each shifted one position along.
 * getItemViewType splits cells into the camera type and the photo type, and getView inflates or
 * reuses a view per type and then binds it. setSelectId marks one grid position as selected.
 * Neither setter refreshes the grid, because the list and the selection are only read when cells
 * are bound, so callers must refresh the grid themselves.
 */
package air.mobi.xy3d.comics.view.adapter;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.communicate.view.AlbumThumbnailCellView;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Photo;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class AlbumGridAdapter extends BaseAdapter {

    private List<Photo> mList;
    private LayoutInflater layoutInflater;
    private final int TYPE_CAMERA = 0;
    private final int TYPE_NORMAL = 1;
    private Bitmap mCameraBitmap;
    /**
     * Grid position of the selected cell, counted with the camera cell included; -1 matches no
     * cell because positions start at 0.
     */
    private int selectId = -1;
    public AlbumGridAdapter() {
        layoutInflater = LayoutInflater.from(CommicApplication.getContext());
        mCameraBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/camera/pho-ico-takepic.png");
    }
    
    public void setDatas(List<Photo> list){
        mList = list;
    }

    public void setSelectId(int id) {
        this.selectId = id;
    }
    
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        int type = TYPE_NORMAL;
        if(position == 0) {
            type = TYPE_CAMERA;
        } else {
            type = TYPE_NORMAL;
        }
        return type;
    }
    
    @Override
    public int getCount() {
        // One extra cell holds the camera: a list of 5 photos gives 6 cells, and a null list still
        // gives the camera cell alone.
        return mList != null ? mList.size() + 1 : 1;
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
        View view = convertView;
        int type = getItemViewType(position);
        ViewHolder viewHolder = new ViewHolder();
        if(convertView == null) {
            switch (type) {
                case TYPE_CAMERA:
                    view =layoutInflater.inflate(R.layout.cell_grid_photo, parent, false);
                    viewHolder.cameraImg = (ImageView)view.findViewById(R.id.photo_grid_photoImg);
                    viewHolder.mLayout  = (LinearLayout)view.findViewById(R.id.photo_grid_linear_layout);
                    view.setTag(viewHolder);
                    break;
                case TYPE_NORMAL:
                    // Photo cells come from SquareViewMgr rather than from the inflater, and the
                    // binding step below expects their tag to be an AlbumThumbnailCellView.
                    view = SquareViewMgr.getInstance().getAlbumThumbnailView();
                    break;
                default:
                    break;
            }
        } else {
            switch (type) {
                case TYPE_CAMERA:
                    viewHolder = (ViewHolder)view.getTag();
                    break;
                case TYPE_NORMAL:

                    break;
                default:

                    break;
            }
        }
        switch (type) {
            case TYPE_CAMERA:
                // The camera cell is square at a quarter of the screen width, for example 270 by
                // 270 pixels on a screen 1080 pixels wide.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(CommicApplication.ScreenWidth/4, CommicApplication.ScreenWidth/4);
                viewHolder.mLayout.setLayoutParams(params);
                viewHolder.cameraImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                viewHolder.cameraImg.setImageBitmap(mCameraBitmap);
                break;
            case TYPE_NORMAL:
                final AlbumThumbnailCellView albumThumbnailCellView = (AlbumThumbnailCellView)view.getTag();
                // The position is shifted back by one for the camera cell, so grid position 3
                // shows list item 2 and is drawn selected when selectId is 3.
                if(mList != null && mList.get(position - 1) != null) {
                    albumThumbnailCellView.setData(mList.get(position - 1),position==selectId ? true:false);
                }
                break;
            default:

                break;
        }
        return view;
    }
    
    public class ViewHolder {
        public ImageView cameraImg;
        public LinearLayout mLayout;
    }

}
