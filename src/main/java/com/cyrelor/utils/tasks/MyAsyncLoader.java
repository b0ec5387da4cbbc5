/*
 * Runs a web-service request as a support-library loader and routes its ServerResponse on the main
 * thread. Subclasses fetch in loadInBackground and record any thrown exception in exceptionMessage
 * and exceptionType. deliverResult then sends error responses to handleError and clean ones to
 * onSuccess, and finally reports a recorded exception through onFail. The ILoaderHandler supplies
 * the hosting activity and an availability check that gates result handling. The retry flag ties
 * the paths together: loads set it, a success clears it, and onFail shows the bad-connection
 * screen only while it is still set.
 */
package com.cyrelor.utils.tasks;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.activities.SWAGMainActivity;
import com.cyrelor.utils.controls.dialogs.BadConnectionFragment;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;

public abstract class MyAsyncLoader<T1> extends AsyncTaskLoader<ServerResponse<T1>> {

    protected static String TAG = "MyAsyncLoader";

    /**
     * Callbacks the hosting screen implements. isAvailable gates result handling, and getActivity
     * must return a SWAGMainActivity for the fragment handling in this class to run.
     */
    public interface ILoaderHandler {
        boolean isAvailable();
        void onFinished();
        void onConnectionRecovered();
        void onLockedException();
        Activity getActivity();
    }

    /**
     * Set to null on cancel, after which deliverResult skips both the success and error branches
     * and onFail only logs.
     */
    protected ILoaderHandler iLoaderHandler;
    protected Context context;

    /**
     * Written on the background thread when the request throws and read later in deliverResult.
     * exceptionMessage is cleared once reported so a later delivery does not repeat it, while
     * exceptionType is left as is.
     */
    protected String exceptionMessage;
    protected String exceptionType;
    /**
     * Set to true when a load begins and back to false after a successful delivery; onFail adds
     * the bad-connection screen only while it is true.
     */
    public boolean retry;
    public int loaderId;

    public MyAsyncLoader(Context context, ILoaderHandler iExceptionHandler) {
        super(context);
        this.context = context;
        iLoaderHandler = iExceptionHandler;
    }

    @Override
    protected void onForceLoad() {
        SWAGLogger.Log(TAG,hashCode() + " onForceLoad");

        super.onForceLoad();
    }

    @Override
    protected void onStartLoading() {
        SWAGLogger.Log(TAG,hashCode() + " onStartLoading");

        super.onStartLoading();
    }

    @Override
    protected void onStopLoading() {
        SWAGLogger.Log(TAG,hashCode() + " onStopLoading");

        super.onStopLoading();
    }


    @Override
    public void onCanceled(ServerResponse<T1> data) {
        SWAGLogger.Log(TAG,hashCode() + " onCanceled");
        super.onCanceled(data);
        // Releasing the handler and context here means any later deliverResult call handles no
        // response.
        iLoaderHandler = null;
        context = null;
    }

    @Override
    public void deliverResult(ServerResponse<T1> response) {
        SWAGLogger.Log(TAG,hashCode() + " deliverResult");

        // Results are only handled while the loader is started.
        if (isStarted()) {
            if (response != null) {
                SWAGLogger.Log(TAG,"onPostExecute : onSuccess with " + (response.Data != null ? response.Data.toString() : "null"));

                if ((iLoaderHandler != null) && iLoaderHandler.isAvailable()) {
                    // A response with either an error code or an error message counts as an error
                    // even if Data is set. Errors go to handleError and skip the framework
                    // delivery below.
                    if ((response.ErrorCode != null) || (response.ErrorMessage != null)) {
                        handleError(response);
                    } else {
                        onSuccess(response.Data);

                        // IF BAD CONNECTION FRAGMENT EXISTS IN SUPPORTMANAGER THEN REMOVE BAD CONNECTION FRAGMENT
                        removeBadConnectionFragmentIfExist();

                        // Cleared before delivery so that a later failure report from this loader
                        // does not open the bad-connection screen until the next load sets it
                        // again.
                        retry = false;
                        // Only this branch hands the response to the LoaderManager, which is what
                        // leads to MyLoaderCallback.onLoadFinished.
                        super.deliverResult(response);
                    }
                }
            } else
                SWAGLogger.Log(TAG,"onPostExecute : response = null");

            // Checked even when the response is null or the handler is gone, because a request
            // that threw leaves its failure only in these fields.
            if (exceptionMessage != null) {
                onFail(exceptionMessage, exceptionType);
                exceptionMessage = null;
            }
        }
    }

    /**
     * Pops a single back-stack entry when a fragment with the bad-connection tag is found,
     * treating that screen as the top entry.
     */
    private void removeBadConnectionFragmentIfExist() {
        if (iLoaderHandler != null && iLoaderHandler.getActivity() instanceof SWAGMainActivity) {
            final SWAGMainActivity activity = (SWAGMainActivity) iLoaderHandler.getActivity();
            if (activity != null && activity.getSupportFragmentManager().findFragmentByTag(BadConnectionFragment.class.getSimpleName()) != null) {
                SWAGLogger.Log(BadConnectionFragment.class.getSimpleName(),"onRequestSucceded");

                activity.getSupportFragmentManager().popBackStack();
            }
        }
    }

    public abstract void handleError(ServerResponse<T1> result);

    public abstract void onSuccess(T1 result);


    /**
     * Acts only when the handler's activity is a SWAGMainActivity, and posts its work with
     * runOnUiThread, which runs it at once if already on that thread. Only the type "Bad
     * connection" with retry set leads to a screen; other failures are just logged.
     */
    public void onFail(final String exception, final String type) {

        if (iLoaderHandler != null && iLoaderHandler.getActivity() instanceof SWAGMainActivity) {
            final SWAGMainActivity activity = (SWAGMainActivity) iLoaderHandler.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SWAGLogger.Log(MyAsyncTask.class.getSimpleName(),"onFail iLoaderHandler");

                        if (exception != null) {
                            // Runs a bad connection screen that another loader's onFail has added
                            // but not yet committed, so the check below sees it.
                            activity.getSupportFragmentManager().executePendingTransactions();
                            // The tag lookup after executePendingTransactions keeps this to at
                            // most one bad-connection screen, even when several loaders fail
                            // together.
                            if ("Bad connection".equals(type) && retry && activity.getSupportFragmentManager().findFragmentByTag(BadConnectionFragment.class.getSimpleName()) == null)
                                activity.AddFragment(new BadConnectionFragment(), BadConnectionFragment.class.getSimpleName(), true);
                        }
                    }
                });
            }
        } else
            SWAGLogger.Log(MyAsyncTask.class.getSimpleName(),"onFail");
    }

    public void onFinish() {
        context = null;
    }

    public ILoaderHandler getIWebServiceExceptionHandler() {
        return iLoaderHandler;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
