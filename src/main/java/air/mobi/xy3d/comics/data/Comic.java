/*
 * Models one comic whose data may live in Java fields, in a native library slot named by
 * _nativeKey, or in both. Most getters are lazy: when a field still holds its -1 or null default
 * and a native key is set, they fetch the value from LibComic and cache it. dispose releases the
 * Java fields and the native slot, but waits while ComicsMgr reports this comic as the static
 * comic. checkDispose later completes that deferred release. The type bit flags drive
 * hasCameraComic, hasDanMuLink and hasAwardLink.
 */
package air.mobi.xy3d.comics.data;

import air.mobi.xy3d.comics.comics.ComicsMgr;
import air.mobi.xy3d.comics.log.LogHelper;

import mobi.privevik.LibComic;

public class Comic {
	private static final String TAG = Comic.class.getSimpleName();

	/**
	 * -1 means no native slot is held. Any other value is the key passed to LibComic, and dispose
	 * or finalize unloads it.
	 */
	private int _nativeKey = -1;
	private boolean _hasLoadedInJava = false;
	private int m_version = -1;
	private int m_id = -1;
	private int poseID = -1;
	private AvatarData avatarData;
	private String TypeList[];
	private int avatarNum = -1;
	private String CoverAvatarArr[];
	private String m_name;
	private int cameraComic = -1;
	private int type = -1; // 1 : 是摄像头模式做的，2:分享链接
	private int sharetype = -1;
	private MatrixData[] matrix;
	private String text;
	private ComicMulti multi;
	private String pngName;

	/**
	 * Set when dispose is refused because this comic is the static comic. checkDispose clears it
	 * and tries again.
	 */
	private boolean _hasPendingDispose = false;

	public synchronized void checkDispose() {
		if (_hasPendingDispose) {
			_hasPendingDispose = false;
			dispose();
		}
	}

	public synchronized void dispose() {
		// Comparing keys keeps alive the comic that ComicsMgr holds as static. The flag makes the
		// next checkDispose try again, and that call defers once more if the comic is still
		// static.
		if (ComicsMgr.getStaticComicKey() == ComicsMgr.getComicModelKey(this)) {
			_hasPendingDispose = true;
		} else {
			LogHelper.d("DEBUG", "dispose comic:" + this);
			avatarData = null;
			CoverAvatarArr = null;
			matrix = null;
			multi = null;
			pngName = null;
			text = null;
			TypeList = null;
			// The native slot is unloaded and the key reset, so finalize does not unload the same
			// slot a second time.
			if (_nativeKey != -1) {
				LibComic.unLoadComic(_nativeKey);
				_nativeKey = -1;
			}
			setLoadedInJava(false);
		}
	}

	/**
	 * Copies the Java-side fields of another comic into this one and returns this. The native key,
	 * sharetype and pngName keep their own values, so a natively loaded comic keeps its slot.
	 */
	public Comic mergeJavaComic(Comic javaComic) {
		_hasLoadedInJava = javaComic._hasLoadedInJava;
		m_version = javaComic.m_version;
		m_id = javaComic.m_id;
		poseID = javaComic.poseID;
		avatarData = javaComic.avatarData;
		TypeList = javaComic.TypeList;
		avatarNum = javaComic.avatarNum;
		CoverAvatarArr = javaComic.CoverAvatarArr;
		m_name = javaComic.m_name;
		cameraComic = javaComic.cameraComic;
		type = javaComic.type;
		matrix = javaComic.matrix;
		text = javaComic.text;
		multi = javaComic.multi;
		return this;
	}

	public boolean hasThumbPNGExist() {
		int comicKey = ComicsMgr.getComicModelKey(this);
		return ComicsMgr.getInstance().getFileStatus(comicKey, 1) == 2;
	}

	public boolean hasJsonExist() {
		int comicKey = ComicsMgr.getComicModelKey(this);
		return ComicsMgr.getInstance().getFileStatus(comicKey, 2) == 2;
	}

	public boolean hasComicPNGExist() {
		int comicKey = ComicsMgr.getComicModelKey(this);
		return ComicsMgr.getInstance().getFileStatus(comicKey, 3) == 2;
	}

	public int getSharetype() {
		// A native result of -1 looks the same as "not fetched", so each later call asks LibComic
		// again.
		if (sharetype == -1 && _nativeKey != -1) {
			sharetype = LibComic.getComicInt(_nativeKey, "sharetype");
		}
		return sharetype;
	}

	public void setSharetype(int sharetype) {
		this.sharetype = sharetype;
	}

	public int getType() {
		if (type == -1 && _nativeKey != -1) {
			type = LibComic.getComicInt(_nativeKey, "type");
		}
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getCameraComic() {
		if (cameraComic == -1 && _nativeKey != -1) {
			cameraComic = LibComic.getComicInt(_nativeKey, "cameraComic");
		}
		return cameraComic;
	}

	public void setCameraComic(int cameraComic) {
		this.cameraComic = cameraComic;
	}

	public int getM_version() {
		if (m_version == -1 && _nativeKey != -1) {
			m_version = LibComic.getComicInt(_nativeKey, "m_version");
		}
		return m_version;
	}

	public void setM_version(int m_version) {
		this.m_version = m_version;
	}

	public int getM_id() {
		return m_id;
	}

	public void setM_id(int m_id) {
		this.m_id = m_id;
	}

	public String getM_name() {
		if (m_name == null && _nativeKey != -1) {
			m_name = LibComic.getComicStr(_nativeKey, "m_name");
		}
		return m_name;
	}

	public void setM_name(String m_name) {
		this.m_name = m_name;
	}

	public int getPoseID() {
		if (poseID == -1 && _nativeKey != -1) {
			poseID = LibComic.getComicInt(_nativeKey, "poseID");
		}
		return poseID;
	}

	public void setPoseID(int poseID) {
		this.poseID = poseID;
	}

	public AvatarData getAvatarData() {
		return avatarData;
	}

	public void setAvatarData(AvatarData avatarData) {
		this.avatarData = avatarData;
	}

	public String[] getTypeList() {
		if (TypeList == null && _nativeKey != -1) {
			// Only the first entry is read from native, giving a one-element array. A null result
			// leaves TypeList null, so the next call retries.
			String typeList = LibComic.getComicStr(_nativeKey, "TypeList[0]");
			if (typeList != null) {
				TypeList = new String[1];
				TypeList[0] = typeList;
			}
		}
		return TypeList;
	}

	public void setTypeList(String[] typeList) {
		TypeList = typeList;
	}

	public int getAvatarNum() {
		if (avatarNum == -1 && _nativeKey != -1) {
			avatarNum = LibComic.getComicInt(_nativeKey, "avatarNum");
		}
		return avatarNum;
	}

	public void setAvatarNum(int avatarNum) {
		this.avatarNum = avatarNum;
	}

	public String getPngName() {
		if (pngName == null && _nativeKey != -1) {
			pngName = LibComic.getComicStr(_nativeKey, "pngName");
		}
		return pngName;
	}

	public void setPngName(String pngName) {
		this.pngName = pngName;
	}

	public String[] getCoverAvatarArr() {
		return CoverAvatarArr;
	}

	public void setCoverAvatarArr(String[] coverAvatarArr) {
		CoverAvatarArr = coverAvatarArr;
	}

	public MatrixData[] getMatrix() {
		return matrix;
	}

	public void setMatrix(MatrixData[] matrix) {
		this.matrix = matrix;
	}

	public String getText() {
		if (text == null && _nativeKey != -1) {
			text = LibComic.getComicStr(_nativeKey, "text");
		}
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ComicMulti getMulti() {
		return multi;
	}

	public void setMulti(ComicMulti multi) {
		this.multi = multi;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Frees a native slot still held when a comic that was never disposed is garbage
		// collected.
		if (_nativeKey != -1) {
			LibComic.unLoadComic(_nativeKey);
			_nativeKey = -1;
		}
	}

	/**
	 * 可选: 为了使native comic 加锁与传统编程兼容，外部代码对其是否为-1的判定都要写上 synchronized !
	 * 
	 */
	public synchronized boolean isLoadedInNative() {
		return _nativeKey != -1;
	}

	public synchronized int getNativeKey() {
		return _nativeKey;
	}

	public synchronized boolean isLoadedInJava() {
		return _hasLoadedInJava;
	}

	public synchronized void setLoadedInNative(int paramNative) {
		_nativeKey = paramNative;
	}

	public synchronized void setLoadedInJava(boolean choice) {
		_hasLoadedInJava = choice;
	}

	public boolean isLoaded() {
		// True if either side holds data. For example, a comic with only a native key counts as
		// loaded.
		return isLoadedInNative() || isLoadedInJava();
	}

	public boolean hasAwardLink() {
		// Type is a bit set. For type 10 (8 + 2) this is true, and hasDanMuLink is false because
		// 10 & 4 is 0.
		return getType() != -1 && (getType() & COMIC_TYPE_SHARE_LINK_AWARD) > 0;
	}

	public boolean hasDanMuLink() {
		return getType() != -1 && (getType() & COMIC_TYPE_SHARE_LINK_DANMU) > 0;
	}

	public boolean hasCameraComic() {
		// With a known type, bit 1 decides, so type 5 (4 + 1) gives true. With type -1, the
		// cameraComic field decides instead.
		return getType() != -1 ? (getType() & COMIC_TYPE_CAMERA) > 0 : getCameraComic() == 1;
	}

	public static enum ComicStatus {
		INVALID, NOT_LOADED, LOAD_FAIL, LOAD_FINISH, THUMBNAIL_ONLY, THUMBNAIL_CACHE
	}

	public static final int COMIC_TYPE_CAMERA = 1;
	public static final int COMIC_TYPE_SHARE_LINK = 2;
	public static final int COMIC_TYPE_SHARE_LINK_DANMU = 4;
	public static final int COMIC_TYPE_SHARE_LINK_AWARD = 8;

}
