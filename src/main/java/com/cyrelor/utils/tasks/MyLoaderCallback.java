/*
 * Adapts one prebuilt MyAsyncLoader to LoaderManager callbacks. onCreateLoader hands back that
 * same instance whatever id is requested, and onLoadFinished tells the loader's handler the load
 * is done.
 */
package com.cyrelor.utils.tasks;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.cyrelor.utils.SWAGLogger;

public class MyLoaderCallback<T1> implements LoaderManager.LoaderCallbacks<T1>{

    MyAsyncLoader<T1> loader;
    String loaderTag;

    public MyLoaderCallback(MyAsyncLoader<T1> myAsyncLoader, String loaderTag) {
        if(myAsyncLoader == null)
            throw new IllegalArgumentException("The loader cannot be null!");

        this.loader = myAsyncLoader;
        this.loaderTag = loaderTag == null ? MyLoaderCallback.class.getSimpleName() : loaderTag;
    }

    @Override
    public Loader<T1> onCreateLoader(int i, Bundle args) {
        SWAGLogger.Log(loaderTag,"onCreateLoader: " + loader.hashCode());
        return (Loader<T1>) loader;
    }

    @Override
    public void onLoadFinished(Loader<T1> objectLoader, T1 data) {
        SWAGLogger.Log(loaderTag,"onLoadFinished: " + objectLoader.hashCode());
        // Reached only when MyAsyncLoader called super.deliverResult, which happens after a
        // response with no error code or message.
        loader.iLoaderHandler.onFinished();
    }

    @Override
    public void onLoaderReset(Loader<T1> objectLoader) {
        SWAGLogger.Log(loaderTag,"onLoaderReset: " + objectLoader.hashCode());
    }
}
