/*
 * Callback contract reporting a share attempt's error, completion or cancellation.
 */
package air.mobi.xy3d.comics.sns;

public interface IShareListener {
	public void error();

	public void complete();

	public void cancle();
}
