package com.cyrelor.utils;

/**
 * Define for GCM notifications permissions
 */
public final class Manifest {
	/**
	 * The lowercase nested class lets callers write Manifest.permission.C2D_MESSAGE.
	 */
	public static final class permission {

		public static final java.lang.String C2D_MESSAGE = "com.cyrelor.permission.C2D_MESSAGE";

		public permission() {
		}
	}

}
