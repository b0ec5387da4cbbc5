package com.cyrelor.utils;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
