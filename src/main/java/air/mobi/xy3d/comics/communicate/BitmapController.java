package air.mobi.xy3d.comics.communicate;

import air.mobi.xy3d.comics.CommicApplication;
import air.mobi.xy3d.comics.helper.Util;
import air.mobi.xy3d.comics.store.StoreDBMgr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;

/**
 * The bitmap buffer behind the square, store and album cells. addBuffer decodes an image and keeps
 * it under its buffer id; getBuffer reads it back. User icons and other images are kept in two
 * separate LRU caches.
 */
public class BitmapController implements IGetDataInterface {

	/** Sizes the server thumbnails are asked for; set from the screen width by MultyScreenAdapter. */
	public static int SQUARE_IMAGE_WIDTH;
	public static int SQUARE_IMAGE_HEIGHT;
	public static int PERSONAL_IMAGE_WIDTH;
	public static int PERSONAL_IMAGE_HEIGHT;
	public static int SQUARE_ICON_WIDTH;
	public static int SQUARE_ICON_HEIGHT;
	public static int SMALL_IMAGE_WIDTH;
	public static int SMALL_IMAGE_HEIGHT;

	private static final int IMAGE_BUFFER_SIZE = 16 * 1024 * 1024;
	private static final int ICON_BUFFER_SIZE = 4 * 1024 * 1024;

	private static BitmapController instance;

	private final LruCache<Integer, Bitmap> mImageBuffer = new BitmapBuffer(IMAGE_BUFFER_SIZE);
	private final LruCache<Integer, Bitmap> mIconBuffer = new BitmapBuffer(ICON_BUFFER_SIZE);
	private volatile boolean mAvaliable = true;

	private BitmapController() {
	}

	public static synchronized BitmapController getInstance() {
		if (instance == null) {
			instance = new BitmapController();
		}
		return instance;
	}

	public IGetDataInterface getCurrentBuffer() {
		return this;
	}

	// user icons: drawn round, like the default head they replace
	private static boolean isIconType(int requestType) {
		switch (requestType) {
		case IRequest.REQUEST_MAINVIEW_GETICON:
		case IRequest.REQUEST_COMMENT_GETICON:
		case IRequest.REQUEST_COMMEND_GETICON:
		case IRequest.REQUEST_NOTIFICATION_GETICON:
		case IRequest.REQUEST_SUBSCRIBE_GETICON:
		case IRequest.REQUEST_SEARCH_GETICON:
		case IRequest.REQUEST_INTERACTION_GETICON:
		case IRequest.REQUEST_SQUARE_GETICON:
			return true;
		default:
			return false;
		}
	}

	private LruCache<Integer, Bitmap> bufferOf(int requestType) {
		return isIconType(requestType) ? mIconBuffer : mImageBuffer;
	}

	@Override
	public Bitmap getBuffer(int key, int requestType, long requestId) {
		return bufferOf(requestType).get(key);
	}

	/**
	 * url is a file path, except for album thumbnails (34: a MediaStore image id), store package
	 * icons (35: an item id) and store item images (36: item id << 8 | position), which come as
	 * digits.
	 */
	@Override
	public boolean addBuffer(String url, int requestType, long requestId, int bufferId) {
		Bitmap bitmap;
		if (requestType == IRequest.REQUEST_GET_ALBUM_THUMBNAIL && TextUtils.isDigitsOnly(url)) {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(CommicApplication.getContext().getContentResolver(),
					Long.parseLong(url), MediaStore.Images.Thumbnails.MINI_KIND, null);
		} else if (requestType == IRequest.REQUEST_GET_STORE_THUMBNAIL && TextUtils.isDigitsOnly(url)) {
			bitmap = StoreDBMgr.getInstance().getIconOfItemInItemDetailsTableBitmap(Integer.parseInt(url));
		} else if (requestType == IRequest.REQUEST_GET_STOREITEM_THUMBNAIL && TextUtils.isDigitsOnly(url)) {
			int id = Integer.parseInt(url);
			bitmap = StoreDBMgr.getInstance().getResourceByPositionInItemDetailTable(id >> 8, id & 0xff);
		} else {
			bitmap = BitmapFactory.decodeFile(url);
			if (bitmap != null && isIconType(requestType)) {
				Bitmap round = Util.toRoundCorner(bitmap, bitmap.getWidth() / 2);
				bitmap.recycle();
				bitmap = round;
			}
		}
		if (bitmap == null) {
			return false;
		}
		bufferOf(requestType).put(bufferId, bitmap);
		return true;
	}

	@Override
	public boolean isAvaliable() {
		return mAvaliable;
	}

	@Override
	public void setAvaliable(boolean isalive) {
		mAvaliable = isalive;
	}

	/**
	 * Bitmaps are dropped, not recycled: a cell may still be showing one.
	 */
	@Override
	public void release() {
		mImageBuffer.evictAll();
		mIconBuffer.evictAll();
	}

	@Override
	public void open(int type) {
		mAvaliable = true;
	}

	@Override
	public void clearIconBuffer() {
		mIconBuffer.evictAll();
	}

	@Override
	public void clearImageBuffer() {
		mImageBuffer.evictAll();
	}

	private static class BitmapBuffer extends LruCache<Integer, Bitmap> {
		BitmapBuffer(int maxBytes) {
			super(maxBytes);
		}

		@Override
		protected int sizeOf(Integer key, Bitmap value) {
			return value.getByteCount();
		}
	}
}
