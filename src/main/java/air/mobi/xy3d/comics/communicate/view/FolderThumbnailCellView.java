/*
 * Builds one row of the user's album list for a single photo folder. The constructor inflates the
 * row once and tags the view with this object. setData shows the folder name and photo count with
 * a shared default image, then requests a thumbnail for the folder's first photo using tag 34,
 * with that photo's id as the resource. checkImageRequest and handlerRequest act only when the
 * incoming resource equals getResourceId, so a row rebound to another folder ignores replies meant
 * for the old one. The remaining interface methods are empty or return fixed values.
 */
package air.mobi.xy3d.comics.communicate.view;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.communicate.BaseNetRequest;
import air.mobi.xy3d.comics.communicate.BitmapController;
import air.mobi.xy3d.comics.communicate.IViewRequest;
import air.mobi.xy3d.comics.communicate.SquareViewMgr;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.data.Photo;
import air.mobi.xy3d.comics.data.PhotoFloder;
import air.mobi.xy3d.comics.log.LogHelper;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * @描述 用户相册进入以后，列表中每个文件夹的显示
 */
public class FolderThumbnailCellView implements IViewRequest {
    private static final String TAG = FolderThumbnailCellView.class.getSimpleName();
    private View mView;

    private ImageView mPhotoImg;
    private TextView mFileName;          // 文件夹名字
    private TextView mPhotoNum;          // 文件夹内照片数目
    private int mId;
    private PhotoFloder mPhotoFloder;
    private LayoutInflater mLayoutInflater;

    public FolderThumbnailCellView() {
        mLayoutInflater = LayoutInflater.from(CommicApplication.getContext());
        mView = mLayoutInflater.inflate(R.layout.fragment_album_file, null);
        mPhotoImg = (ImageView) mView.findViewById(R.id.file_image);
        mFileName = (TextView) mView.findViewById(R.id.file_name);
        mPhotoNum = (TextView) mView.findViewById(R.id.file_number);
        // The default bitmap is a static field on AlbumThumbnailCellView shared by every row, and
        // it is loaded only while it is still null.
        if (AlbumThumbnailCellView.mDefaulltBitmap == null) {
            AlbumThumbnailCellView.mDefaulltBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/empty.png");
        }
        // With the tag set, code that holds only the View can get this cell object back.
        mView.setTag(this);
    }

    /**
     * 设置数据
     */
    public void setData(PhotoFloder photoFloder) {
        mPhotoFloder = photoFloder;
        // The default image is set first, so a reused row does not keep the previous folder's
        // thumbnail while the new one loads.
        mPhotoImg.setImageBitmap(AlbumThumbnailCellView.mDefaulltBitmap);
        mFileName.setText(mPhotoFloder.getName());
        mPhotoNum.setText(mPhotoFloder.getPhotoList().size() + "");
        if (mPhotoFloder.getPhotoList() != null && mPhotoFloder.getPhotoList().get(0) != null) {
            // The first photo's id identifies the thumbnail, and it is kept in mId so
            // getResourceId can match later replies.
            mId = ((Photo) mPhotoFloder.getPhotoList().get(0)).getId();

            // The same id is passed both as the resource and as the last argument, and tag 34 is
            // the only tag the two callbacks below act on.
            SquareViewMgr.getInstance().requestAlbumThumbNail(34, mId, this, mId);
        }
    }

    @Override
    public <V> void request(V obj) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public <T> T getData() {
        return null;
    }

    @Override
    public int getResourceId(int requestTag) {
        // Returns -1 until setData has run, so no reply matches. After that the tag is ignored and
        // every tag maps to the first photo's id.
        return mPhotoFloder == null ? -1 : mId;
    }

    @Override
    public String getMedia_link() {
        return null;
    }

    @Override
    public int getUserid() {
        return 0;
    }

    @Override
    public void setImage(Bitmap bitmap) {
        mPhotoImg.setImageBitmap(bitmap);
    }

    @Override
    public void setIcon(Bitmap bitmap) {
    }

    @Override
    public String getLog() {
        return null;
    }

    @Override
    public int getIconVersion() {
        return 0;
    }

    @Override
    public View generateView() {
        return mView;
    }

    @Override
    public void getDate(long things) {

    }

    @Override
    public void updateCommendImage(boolean isCommend) {

    }

    @Override
    public boolean handlerRequest(Integer resource, Integer tag, Integer version) {
        boolean hasHandled = false;
        // Replies are matched by resource. For example, if the row first showed a folder whose
        // first photo id is 7 and was then rebound to id 9, a late reply for 7 is only logged.
        if (getResourceId(tag) != resource) {
            LogHelper.w(TAG, "handlerRequest " + resource + " not in the map!");
        } else {
            if (tag == 34) {
                // The buffer id is built from the same resource, tag and version that
                // checkImageRequest uses when it registers a file, so the bitmap stored there is
                // found here.
                int id = BaseNetRequest.getBufferId(resource, tag, version);
                Bitmap bitmap = BitmapController.getInstance().getBuffer(id, tag, version);
                mPhotoImg.setImageBitmap(bitmap);
                hasHandled = true;
            }
        }
        return hasHandled;
    }

    @Override
    public boolean checkImageRequest(Integer resource, Integer tag, Integer version) {
        boolean hasImage = false;
        if (resource != getResourceId(tag)) {
            LogHelper.w(TAG, "checkImageRequest resource: " + resource + " not match!");
        } else if (tag == 34) {
            String path = BaseNetRequest.getRequestImagePath(14, getMedia_link());
            // If the cached file exists, it is registered in BitmapController under the buffer id
            // that handlerRequest reads, and true is reported.
            if (new File(path).exists()) {
                int id = BaseNetRequest.getBufferId(resource, tag, version);
                BitmapController.getInstance().addBuffer(path, tag, version, id);
                hasImage = true;
            }
        }

        // Returns false on a resource mismatch, on any tag other than 34, or when no file exists
        // at the path.
        return hasImage;
    }
}
