/*
 * Builds one shared Picasso with an LRU memory cache on the first call and returns that same
 * instance afterwards. The method is synchronized so two threads making the first call at once
 * cannot build two instances. Using the application context keeps the instance from holding on to
 * an activity.
 */
package com.cyrelor.utils;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * One Picasso for the geek photos, built on the application context, so its memory cache keeps
 * the photos while the map cards come and go.
 */
public class PicassoCache {

    private static Picasso picassoInstance;

    public static synchronized Picasso getPicassoInstance(Context context) {
        if (picassoInstance == null) {
            Context appContext = context.getApplicationContext();
            picassoInstance = new Picasso.Builder(appContext)
                    .memoryCache(new LruCache(appContext))
                    .build();
        }
        return picassoInstance;
    }
}
