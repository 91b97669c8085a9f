/*
 * Declares two no-argument callbacks, startAnimation and finishAnimation, for implementers.
 */
package air.mobi.xy3d.comics.util;

public interface AnimatorBehavierListener {
	public void startAnimation();
	public void finishAnimation();
}
