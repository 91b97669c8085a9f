package air.mobi.xy3d.comics.communicate;

import android.graphics.Bitmap;

/**
 * addBuffer stores under bufferId, and getBuffer reads by key; GetPackageRequest passes the same
 * generateBufferId() value to both.
 */
public interface IGetDataInterface {

	/**
	 * to get the buffer.
	 * 
	 * @param key
	 * @param requestType
	 * @param requestId
	 * @return
	 */
	public Bitmap getBuffer(int key, int requestType, long requestId);

	/**
	 * to add buffer
	 * 
	 * @param url
	 * @param requestType
	 * @param requestId
	 * @param bufferId
	 */
	public boolean addBuffer(String url, int requestType, long requestId, int bufferId);

	/**
	 * to get datainterface alive state
	 * 
	 * @return
	 */
	public boolean isAvaliable();

	/**
	 * release buffer.
	 */
	public void release();

	/**
	 * set datainterface alive state
	 * 
	 * @param isalive
	 */
	public void setAvaliable(boolean isalive);

	/**
	 * to open a thread loop.
	 */
	public void open(int type);

	public void clearIconBuffer();

	public void clearImageBuffer();

}
