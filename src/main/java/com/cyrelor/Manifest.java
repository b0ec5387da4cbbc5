package com.cyrelor;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cyrelor.permission.C2D_MESSAGE";
	}
}
