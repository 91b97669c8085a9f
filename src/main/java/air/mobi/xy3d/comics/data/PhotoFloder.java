package air.mobi.xy3d.comics.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery folder and the photos in it.
 */
public class PhotoFloder {
	private String name;
	private List<Photo> photoList = new ArrayList<Photo>();

	public PhotoFloder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Photo> getPhotoList() {
		return photoList;
	}
}
