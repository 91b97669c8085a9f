/*
 * Pairs two string identifiers, a piece id and an art id, with plain accessors; either is null
 * until set.
 */
package air.mobi.xy3d.comics.data.cloth;

public class ClothHeadItem {

	private String piece_id;
	private String art_id;

	public String getPiece_id() {
		return piece_id;
	}

	public void setPiece_id(String piece_id) {
		this.piece_id = piece_id;
	}

	public String getArt_id() {
		return art_id;
	}

	public void setArt_id(String art_id) {
		this.art_id = art_id;
	}

}
