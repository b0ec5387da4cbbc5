package com.cyrelor.utils.controls.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.IPushReceiver;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.RequestStatus;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.tasks.GetCurrentRequestAsyncTask;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;

/**
 * Represents common behaviour of maps for geeks.<br/>
 * <ul>
 *     <li>Retrieve user request status</li>
 *     <li>Handle push notifications</li>
 * </ul>
 */
public abstract class BaseMapDrawerFragment extends DrawerFragmentBase implements GetCurrentRequestAsyncTask.IRequestStatusListener, IPushReceiver {
    /**
     * Used as the log tag by updateRequestStatus and onPushReceived; subclasses may overwrite it.
     */
    protected String TAG = "MapDrawerFragment";

    /**
     * Displays progress fragment until information about user request status is received.
     */
    public void updateRequestStatus() {
        SWAGLogger.Log(TAG, "updateRequestStatus <--");
        // The progress fragment replaces whatever status screen is shown, so a stale status is
        // never visible while the request is fetched.
        final Fragment progressBarFragment = Fragment.instantiate(getActivity(), emptyFragmentClass().getName());
        ReplaceFragment(progressBarFragment, null);

        // With no connection no task is started, and the progress fragment stays until a later
        // refresh.
        if (((SWAGUtilsApp) getActivity().getApplicationContext()).checkInternetConnection(getActivity()))
            new GetCurrentRequestAsyncTask(this, getActivity()).execute();

        SWAGLogger.Log(TAG, "updateRequestStatus -->");
    }

    /**
     * Creates its fragment with progress bar, that is represented until more definite fragment will be specified.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Fragment progressBarFragment = Fragment.instantiate(getActivity(), emptyFragmentClass().getName());

        ReplaceFragment(progressBarFragment, null);
    }

    /**
     * Sets currently used request.
     * @param request Currently used request
     */
    @Override
    public void RequestReceived(Request request) {
        SWAGLogger.LogDebug("BaseMapDrawerFragment : RequestReceived");
        // The task can complete after the fragment is detached; then the request is not even
        // recorded.
        if (getActivity() == null) {
            SWAGLogger.LogDebug("BaseMapDrawerFragment : getActivity() == null");
            return;
        }

        ((SWAGUtilsApp) getActivity().getApplicationContext()).RequestManager.onRequestMade(request);

        if (!isResumed()) {
            SWAGLogger.LogDebug("BaseMapDrawerFragment : !isResumed()");
            return;
        }

        // A null request means there is no current request and is shown as
        // RequestStatus.Undefined.
        if (request != null)
            setStatus(request.getRequestStatus());
        else {
            SWAGLogger.LogDebug("BaseMapDrawerFragment : request == null");
            setStatus(RequestStatus.Undefined);
        }
    }

    @Override
    public abstract void handleError(MyAsyncTask<?, ?> task, ServerResponse<?> response);

    /**
     * Sets request status and displays corresponding fragment.
     * @param newStatus New request status
     */
    public abstract void setStatus(final RequestStatus newStatus);

    /**
     * Returns class of representational fragment about progress of something.
     * @return class of representational fragment about progress of something.
     */
    protected abstract Class emptyFragmentClass();

    @Override
    public void onStart() {
        super.onStart();
        SWAGLogger.Log(TAG, "onStart()");
        // Refreshes on every start, so the status screen is rebuilt each time the fragment becomes
        // visible.
        updateRequestStatus();
    }

    @Override
    public void onPushReceived(int type) {
        // The push type is saved under "lastStatus" before the status is fetched again.
        Prefs.setIntegerProperty(getActivity(), "lastStatus", type);
        SWAGLogger.Log(TAG, "onPushReceived : type = " + String.valueOf(type));
        updateRequestStatus();
    }
}
