/*
 * Plain holder for a native connector handle, where zero marks it released.
 */
package mobi.privevik;

public class Avatar_con {
	public Avatar_con(int ptr) {
		mPtr = ptr;
	}

	/**
	 * Written back to 0 by LibAvatar.avatar_con_release, and every LibAvatar connector call checks
	 * for 0 before using it.
	 */
	public int mPtr;
}
