package air.mobi.xy3d.comics.data;

/**
 * Head scale of a body config (Gson): scale x/y and a vertical adjust, kept as text.
 */
public class HeadScale {
	private String sx;
	private String sy;
	private String adjust;

	public void setSx(String sx) {
		this.sx = sx;
	}

	public void setSy(String sy) {
		this.sy = sy;
	}

	public void setAdjust(String adjust) {
		this.adjust = adjust;
	}
}
