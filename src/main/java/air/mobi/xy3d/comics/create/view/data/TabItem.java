package air.mobi.xy3d.comics.create.view.data;

/**
 * One editor tab from the steps list: part name, sex (0 = both), type, colour table ("blank" = none),
 * the two resource versions, its step group and its order id.
 */
public class TabItem {
	private String name;
	private int sex;
	private String type;
	private String color;
	private int ver1;
	private int ver2;
	private int step;
	private int id;

	public TabItem(String name, int sex, String type, String color, int ver1, int ver2, int step, int id) {
		this.name = name;
		this.sex = sex;
		this.type = type;
		this.color = color;
		this.ver1 = ver1;
		this.ver2 = ver2;
		this.step = step;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getSex() {
		return sex;
	}

	public String getType() {
		return type;
	}

	public String getColor() {
		return color;
	}

	public int getStep() {
		return step;
	}

	public int getId() {
		return id;
	}
}
