/*
 * Exposes one flag telling callers whether an activity is currently resumed.
 */
package air.mobi.xy3d.comics;

public interface ActivityState {
	boolean isResume();
}
