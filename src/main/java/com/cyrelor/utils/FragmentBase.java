/*
 * Base fragment that finds a callback owner for a fragment and logs the user out on a
 * locked-account web-service error. The lookup tries the parent fragment first, one level higher
 * when that parent is a GeeksViewPagerFragment. It then falls back to the host activity and
 * returns null when neither implements the requested type.
 */
package com.cyrelor.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.cyrelor.utils.activities.SWAGMainActivity;
import com.cyrelor.utils.controls.GeeksViewPagerFragment;
import com.cyrelor.utils.tasks.MyAsyncTask;

public class FragmentBase extends Fragment implements MyAsyncTask.IWebServiceExceptionHandler {

    public static <T> T getParent(Fragment frag, Class<T> callbackInterface) {

        T parent = null;

        Object lastParent = frag.getParentFragment();
        if (lastParent instanceof GeeksViewPagerFragment) {
            lastParent = frag.getParentFragment().getParentFragment();
        }

        if (lastParent != null && callbackInterface.isInstance(lastParent)) {
            parent = (T) lastParent;
        } else {
            FragmentActivity activity = frag.getActivity();
            if (activity != null && callbackInterface.isInstance(activity)) {
                parent = (T) activity;
            }
        }

        return parent;
    }

    public <T> T getParent(Class<T> callbackInterface) {
        return getParent(this, callbackInterface);
    }

    public static enum ProfileFragmentMode {
        View,
        Edit,
        Filter,
        HiringFilter
    }

    public FragmentBase() {
    }


    @Override
    public void onLockedException() {
        SWAGLogger.LogDebug("FragmentBase : onLockedException()");
        if (getActivity() != null)
            ((SWAGMainActivity) getActivity()).logout();
    }

    @Override
    public boolean isAvailable() {
        return !isDetached() && !isRemoving();
    }

}
