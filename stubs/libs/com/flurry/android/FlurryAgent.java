// Stand-in for Flurry analytics (com.flurry.android.FlurryAgent), which can't be had. Sessions are logged, not sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * The apiKey is ignored here; the real agent starts session reporting with it.
     */
    public static void init(Context context, String apiKey) {
        if (logEnabled) Log.d(TAG, "init");
    }

    public static void onStartSession(Context context) {
        if (logEnabled) Log.d(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        if (logEnabled) Log.d(TAG, "session end " + context.getClass().getSimpleName());
    }
}
