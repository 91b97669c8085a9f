package air.mobi.xy3d.comics;

public final class Manifest {
	/**
	 * The permission name is the push service prefix followed by this app's package name.
	 */
	public static final class permission {
		/**
		 * permission used by the third-party push service to communicate with
		 * the application
		 */
		public static final String comics = "getui.permission.GetuiService."
				+ "air.mobi.xy3d.comics";
	}
}
