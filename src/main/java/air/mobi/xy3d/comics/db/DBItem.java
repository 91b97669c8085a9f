package air.mobi.xy3d.comics.db;

/**
 * One resource row: id, blob, version and md5. isMainTable false marks a temp row (id + "_temp").
 */
public class DBItem {

	public String resourceId;
	public byte[] data;
	public int version;
	public String md5;
	public boolean isMainTable;

	public DBItem(String resourceId, byte[] data, int version, String md5) {
		this(resourceId, data, version, md5, true);
	}

	public DBItem(String resourceId, byte[] data, int version, String md5, boolean isMainTable) {
		this.resourceId = resourceId;
		this.data = data;
		this.version = version;
		this.md5 = md5;
		this.isMainTable = isMainTable;
	}
}
