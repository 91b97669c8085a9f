/*
 * Gson holder for a user's profile page: identity fields, counts and the user's MediaPopularData
 * array. getPersonalViewMediaItemWrappers wraps that array lazily in MediaItemWrapper objects and
 * caches the list in a transient field, so Gson neither writes nor reads it.
 */
package air.mobi.xy3d.comics.data.square;

import air.mobi.xy3d.comics.communicate.MediaItemWrapper;

import java.util.ArrayList;
import java.util.List;

public class UserDetailData {

	private int userid;

	private String username;

	private String useravatar;

	private String subscribe_status;

	private String nienie_id;

	private CountsData counts;

	private MediaPopularData[] data;

	private transient List<MediaItemWrapper> personalViewMediaItemWrappers;

	public int getUserid() {
		return userid;
	}

	public String getUsername() {
		return username;
	}

	public String getUseravatar() {
		return useravatar;
	}

	public String getSubscribe_status() {
		return subscribe_status;
	}

	public void setSubscribe_status(String subscribe_status) {
		this.subscribe_status = subscribe_status;
	}

	public String getNienie_id() {
		return nienie_id;
	}

	public CountsData getCounts() {
		return counts;
	}

	public MediaPopularData[] getData() {
		return data;
	}

	/**
	 * The media of this user wrapped for the list views; built once, empty when there is no data.
	 */
	public List<MediaItemWrapper> getPersonalViewMediaItemWrappers() {
		// Later calls return this same list, so changes a caller makes to it persist; with three
		// media items it holds three wrappers in array order.
		if (personalViewMediaItemWrappers == null) {
			personalViewMediaItemWrappers = new ArrayList<MediaItemWrapper>();
			if (data != null) {
				for (MediaPopularData media : data) {
					MediaItemWrapper wrapper = new MediaItemWrapper();
					wrapper.setmMediaPopularData(media);
					personalViewMediaItemWrappers.add(wrapper);
				}
			}
		}
		return personalViewMediaItemWrappers;
	}

}
