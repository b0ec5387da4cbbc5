package com.cyrelor;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
