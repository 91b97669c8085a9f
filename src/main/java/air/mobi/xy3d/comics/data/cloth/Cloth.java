/*
 * Gson data holder for one clothing entry: its name, sex code, the empty array and its ClothData
 * items.
 */
package air.mobi.xy3d.comics.data.cloth;

public class Cloth {

	private String name;
	private int sex;
	private String[] empty;
	private ClothData[] data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSex() {
		return sex;
	}

	public String[] getEmpty() {
		return empty;
	}

	public ClothData[] getData() {
		return data;
	}

}
