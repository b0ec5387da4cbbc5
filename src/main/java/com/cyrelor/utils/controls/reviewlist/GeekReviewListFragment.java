/*
 * Lists the reviews for one geek, taking the geek's id from the "Geek" argument. The base fragment
 * does the loading and builds the list. This subclass supplies the id, the tag, the layout and a
 * true isGeek flag, so each row shows Company. It also reruns the loader when the connection comes
 * back.
 */
package com.cyrelor.utils.controls.reviewlist;

import android.os.Bundle;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.tasks.MyAsyncLoader;

public class GeekReviewListFragment extends ReviewListFragment {

    @Override
    public String getFragmentTag() {
        return GeekReviewListFragment.class.getSimpleName();
    }

    @Override
    protected void initId(Bundle arguments) {
        // Without the "Geek" key entityId stays null, and the base class passes that null straight
        // to the reviews loader.
        if (arguments != null && arguments.containsKey("Geek")) {
            entityId = (Long) arguments.getSerializable("Geek");
        }
    }

    @Override
    protected boolean isGeek() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_view_review_list_client;
    }

    @Override
    public void onFinished() {
        SWAGLogger.Log(GeekReviewListFragment.class.getSimpleName(), "onFinished()");
    }

    @Override
    public void onConnectionRecovered() {
        SWAGLogger.Log(GeekReviewListFragment.class.getSimpleName(), "onConnectionRecovered()");
        MyAsyncLoader loader = (MyAsyncLoader) getLoaderManager().getLoader(GET_ASYNC_LOADER);
        // Reloads only when a loader was started earlier and its retry flag is set. Clearing the
        // flag before forceLoad means a later recovery event does nothing until the flag is set
        // again.
        if (loader != null && loader.retry) {
            SWAGLogger.Log(GeekReviewListFragment.class.getSimpleName(), hashCode() + " loader.retry");
            loader.retry = false;
            loader.forceLoad();
        }
    }
}
