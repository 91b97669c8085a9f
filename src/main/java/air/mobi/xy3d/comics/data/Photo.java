package air.mobi.xy3d.comics.data;

/**
 * One image of the device gallery: its MediaStore id and file path.
 */
public class Photo {
	private int id;
	private String filePath;

	public Photo(int id, String filePath) {
		this.id = id;
		this.filePath = filePath;
	}

	public int getId() {
		return id;
	}

	public String getFilePath() {
		return filePath;
	}
}
