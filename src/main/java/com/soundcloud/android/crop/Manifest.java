package com.soundcloud.android.crop;

/**
 * Holds the same C2D_MESSAGE string as com.cyrelor.Manifest.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cyrelor.permission.C2D_MESSAGE";
	}
}
