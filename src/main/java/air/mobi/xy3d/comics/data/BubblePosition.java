package air.mobi.xy3d.comics.data;

/**
 * Speech bubble of a comic entry (Gson).
 */
public class BubblePosition {
	private String txt;

	public String getTxt() {
		return txt;
	}
}
