// Stand-in for Yozio deep links (com.yozio.android.Yozio), which can't be had.
package com.yozio.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public final class Yozio {
    private Yozio() {
    }

    public static void initialize(Context context) {
        // Only logs here; the real SDK sets itself up in this call.
        Log.d("Yozio", "initialized");
    }

    /** The query parameters of the intent's link (e.g. "ref"), or null without a hierarchical link. */
    public static HashMap<String, Object> getMetaData(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null || !uri.isHierarchical()) return null;
        HashMap<String, Object> metaData = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) metaData.put(name, uri.getQueryParameter(name));
        return metaData;
    }
}
