/*
 * Shows the store inventory as a RecyclerView list whose rows have a title, a subtitle, an icon,
 * and either a get button or a download progress bar. Rows at position 0 and at StoreDataMgr's hot
 * inventory count use the section layout with a heading; every other row uses the plain item
 * layout. Binding loads each icon through the Volley ImageLoader and caches the first immediate
 * bitmap in the item details table. It also compares the item's version with the stored one to
 * choose the button text. The adapter registers on the EventBus when built, and purchase and
 * download events refresh a row by the cell position recorded during binding.
 */
package air.mobi.xy3d.comics.store;

import air.mobi.xy3d.comics.R;
import air.mobi.xy3d.comics.create.view.controller.ResourceUtil;
import air.mobi.xy3d.comics.event.EventID;
import air.mobi.xy3d.comics.event.UIEventMsg;
import air.mobi.xy3d.comics.file.WeFileManager;
import air.mobi.xy3d.comics.log.LogHelper;
import air.mobi.xy3d.comics.transition.TransitionHelper;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class StoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String TAG = StoreListAdapter.class.getSimpleName();
    /**
     * View type values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int SECTION_ITEM = 1;
    private static final int NORMAL_ITEM = 0;
    private List<StoreInventoryData> storeItemList;
    private ImageLoader imageLoader;
    /**
     * Placeholder icon, loaded once per adapter and set on each new holder until its icon response
     * arrives.
     */
    private final Bitmap defaultBitmap;
    private boolean isUpdate = false;

    /**
     * Passed unchanged to the detail screen when a row's icon frame is clicked.
     */
    private boolean isFromCamera;

    /**
     * Because this extends ItemViewHolder, the parent constructor looks up all item views and sets
     * the placeholder on the icon, so the section layout must contain the item view ids as well as
     * its title.
     */
    public class SectionViewHolder extends ItemViewHolder {

        TextView sectionTitle;

        public SectionViewHolder(View v) {
            super(v);

            sectionTitle = (TextView) v.findViewById(R.id.store_section_title);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleTextView;
        private final TextView subtitleTextView;
        private final ImageView iconImageView;
        private final FrameLayout iconImageFrame;
        private final ProgressBar downLoadProgressBar;
        private final Button downloadButton;

        public ItemViewHolder(View v) {
            super(v);

            titleTextView = (TextView) v.findViewById(R.id.store_item_title);
            subtitleTextView = (TextView) v.findViewById(R.id.store_item_subtitle);
            iconImageView = (ImageView) v.findViewById(R.id.store_item_img);
            iconImageFrame = (FrameLayout) v.findViewById(R.id.store_item_image_frame);
            downloadButton = (Button) v.findViewById(R.id.store_item_downloadButton);
            downLoadProgressBar = (ProgressBar) v.findViewById(R.id.store_item_downloadProgressbar);
            // Set only when the holder is created; a recycled holder instead gets whatever the
            // next response delivers, which is null while the icon is not yet cached.
            iconImageView.setImageBitmap(defaultBitmap);
        }
    }

    public StoreListAdapter(List<StoreInventoryData> storeItemList, boolean isFromCamera) {
        imageLoader = VolleyRequsetMgr.getInstance().getImageLoader();
        defaultBitmap = ResourceUtil.getBitmapByDpi("ComicImgs/else3.1/empty3.1.png");
        this.storeItemList = storeItemList;
        this.isFromCamera = isFromCamera;
        // The check prevents registering the same subscriber on the default bus a second time.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }		
    }

    /**
     * Records the row index on the data item, fills the texts, starts the icon request, and sets
     * the button or progress state from the item and the items table.
     */
    private void bindItemViewHolder(final int position, final ItemViewHolder viewHolder) {
        // onEventMainThread uses this stored index for notifyItemChanged, so it stays correct only
        // as long as the row was last bound at this position.
        storeItemList.get(position).setCellPosition(position);
        viewHolder.titleTextView.setText(storeItemList.get(position).getTitle());
        viewHolder.subtitleTextView.setText(storeItemList.get(position).getSubtitle());
        // The URL is the download path, the shop folder and the item's icon name joined by plain
        // concatenation, with no separator added between them.
        final String url = new StringBuilder(String.valueOf(WeFileManager.getInstance().getconfig().getdownPath())).append(WeFileManager.getInstance().getconfig().getShopFolder()).append(storeItemList.get(position).getIcon()).toString();
        
        // The tag marks which URL this holder waits for now, so a late response for an older URL
        // after the view is recycled is dropped in onResponse.
        viewHolder.iconImageView.setTag(url);
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogHelper.e(TAG, "Image Load Error: " + error.getMessage());
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if(!url.equals(viewHolder.iconImageView.getTag())){
                    return;
                }
                viewHolder.iconImageView.setImageBitmap(response.getBitmap());

                if(response.getBitmap() != null){
                    // Only an immediate, cached delivery is written to the database, and only when
                    // the item has no icon row yet; a bitmap fetched later arrives with
                    // isImmediate false and is not stored here.
                    if(isImmediate){
                        try {
                            if(!StoreDBMgr.getInstance().hasIconInItemsDetailTable(storeItemList.get(position).getItem_id())){
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();                           
                                // PNG is lossless, so the quality value 85 has no effect; the
                                // bytes are stored under the detail name "icon".
                                response.getBitmap().compress(Bitmap.CompressFormat.PNG, 85, baos);    
                                StoreDBMgr.getInstance().writeToItemDetailTable(String.valueOf(storeItemList.get(position).getItem_id()), "icon", baos.toByteArray());
                                baos.flush();
                                baos.close();
                            }    
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                       
                    }
                }

                // This is set on every response for the row's current URL, including the immediate null one, so the frame
                // opens the detail page even before the icon arrives.
                viewHolder.iconImageFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position captured at bind time picks which item the detail page
                        // opens.
                        TransitionHelper.startStoreItemDetail(position, isFromCamera);
                    }
                });
            }
        });

        if(storeItemList.get(position).isDownloading()){
            //display progress
            viewHolder.downloadButton.setVisibility(View.GONE);
            viewHolder.downLoadProgressBar.setVisibility(View.VISIBLE);
            viewHolder.downLoadProgressBar.setProgress(storeItemList.get(position).getDownloadPercentage());
        } else {
            viewHolder.downloadButton.setVisibility(View.VISIBLE);
            viewHolder.downLoadProgressBar.setVisibility(View.GONE);
            
            // An item found in the items table counts as owned. For example, a stored version of 2
            // against a list version of 3 marks it for update and enables the get button, while
            // equal versions disable it with the got text. An item not found in the table always
            // gets an enabled get button.
            if(StoreDBMgr.getInstance().getItemInItemsTable(storeItemList.get(position).getItem_id()) != null){
                StoreInventoryData tempItemData = StoreDBMgr.getInstance().getItemInItemsTable(storeItemList.get(position).getItem_id());
                if(tempItemData.getVersion() != storeItemList.get(position).getVersion()){
                    storeItemList.get(position).setUpdate(true);
                    viewHolder.downloadButton.setEnabled(true);
                    viewHolder.downloadButton.setText(R.string.get_store_item);
                } else {
                    storeItemList.get(position).setUpdate(false);
                    viewHolder.downloadButton.setText(R.string.got_store_item);
                    viewHolder.downloadButton.setEnabled(false);
                }
            } else{
                viewHolder.downloadButton.setEnabled(true);
                viewHolder.downloadButton.setText(R.string.get_store_item);
            }
        }
		
        // The listener is set again on every bind, and a click requests a purchase of the item
        // with the type string "paster".
        viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreController.getInstance().requestPurchase(storeItemList.get(position).getItem_id(), "paster");
            }
        });
    }

    private void bindSectionViewHolder(final int position, final SectionViewHolder viewHolder) {
        // Section rows bind all item fields too. The first section is the hot one; a recycled row
        // gets its title set again.
        bindItemViewHolder(position, viewHolder);

        // For example, with a hot count of 5, row 0 shows the hot heading and row 5 shows the more
        // heading.
        viewHolder.sectionTitle.setText(position > 0 ? R.string.store_section_more : R.string.store_section_hot);
    }

    @Override
    public int getItemCount() {
        return storeItemList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with a hot count of 5, rows 0 and 5 are section rows and the rest are
        // normal. With a hot count of 0, only row 0 is a section row.
        return position == 0 || position == StoreDataMgr.getInstance().getHotInventoryCount() ? SECTION_ITEM : NORMAL_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ItemViewHolder holder = null;

        switch(viewType) {
        case NORMAL_ITEM:
            holder = new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_row_item, viewGroup, false));
            break;
        case SECTION_ITEM:
            holder = new SectionViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.store_row_section, viewGroup, false));
            break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // SectionViewHolder is tested first because it is also an ItemViewHolder and would
        // otherwise get the plain binding only.
        if(viewHolder instanceof SectionViewHolder) {
            bindSectionViewHolder(position, (SectionViewHolder)viewHolder);
        } else {
            bindItemViewHolder(position, (ItemViewHolder)viewHolder);
        }
    }

    /**
     * Runs on the main thread. Each handled event carries the item id in subSequence, which is
     * resolved to the data item and then to the row through the cell position stored at the last
     * bind.
     */
    public void onEventMainThread(UIEventMsg eventMsg) {
        if(eventMsg.id == EventID.PURCHASE_ITEM_SUCCESS){
            StoreInventoryData dataModel = StoreDataMgr.getInstance().findStoreDataById(eventMsg.subSequence);
            notifyItemChanged(dataModel.getCellPosition());
        } else if(eventMsg.id == EventID.PURCHASE_ITEM_FAIL) {

        } else if(eventMsg.id == EventID.GET_DOWNLOAD_LINK_SUCCESS) {
            StoreInventoryData dataModel = StoreDataMgr.getInstance().findStoreDataById(eventMsg.subSequence);
            // startDownload is called before the refresh so the rebound row reflects the item's
            // new download state.
            dataModel.startDownload();
            notifyItemChanged(dataModel.getCellPosition());
        } else if(eventMsg.id == EventID.GET_DOWNLOAD_LINK_FAIL) {

        } else if(eventMsg.id == EventID.DOWNLOAD_ITEM_PROGRESS_UPDATE) {
            StoreInventoryData dataModel = StoreDataMgr.getInstance().findStoreDataById(eventMsg.subSequence);
            notifyItemChanged(dataModel.getCellPosition());
        } else if (eventMsg.id == EventID.DOWNLOAD_ITEM_FINISHI) {
            StoreInventoryData dataModel = StoreDataMgr.getInstance().findStoreDataById(eventMsg.subSequence);
            notifyItemChanged(dataModel.getCellPosition());
        }
    }
}
