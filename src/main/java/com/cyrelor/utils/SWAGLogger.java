/*
 * Writes info and error messages to the Android log, skipping null info messages and truncating
 * long ones.
 */
package com.cyrelor.utils;

import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper Logger class
 */
public class SWAGLogger {
    public static final boolean LOGGING_TO_FILE_ENABLED = false;
    final static Logger logger = LoggerFactory.getLogger(SWAGLogger.class);

    /**
     * Longer messages keep their first 4000 characters plus "...", e.g. a 5000-character message
     * logs 4003 characters.
     */
    private static final int MAX_LENGTH = 4000;

    public static void Log(String tag, String logMessage) {
        if (logMessage != null) {
            // cutting down logMessage if exceed max length
            if (MAX_LENGTH < logMessage.length()) {
                Log.i(tag, logMessage.subSequence(0, MAX_LENGTH) + "...");
            } else {
                Log.i(tag, logMessage);
            }
        }
    }

    public static void Error(Throwable th) {
        // Logs the throwable's stack trace at error level with an empty message.
        Log.e("UNCAUGHTEXCEPTION!", "", th);
    }

    public static void LogDebug(String logMessage) {
        if (logMessage != null) {
            // cutting down logMessage if exceed max length
            if (MAX_LENGTH < logMessage.length()) {
                Log.i("GEEK DEBUG", logMessage.subSequence(0, MAX_LENGTH) + "...");
            } else {
                Log.i("GEEK DEBUG", logMessage);
            }
        }
    }
}
