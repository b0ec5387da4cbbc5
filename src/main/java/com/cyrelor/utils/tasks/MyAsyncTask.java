/*
 * Base AsyncTask for web-service calls. onPreExecute loads the saved token into
 * WebServiceInteraction before the background work starts. On the main thread, onPostExecute sends
 * error responses to handleError and clean ones to onSuccess, then reports any recorded exception
 * to onFail. Subclasses fill exceptionMessage and exceptionType in doInBackground when the call
 * throws. A bad-connection failure opens a single BadConnectionFragment, while any other failure
 * shows a warning dialog whose button can trigger logout.
 */
package com.cyrelor.utils.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.activities.SWAGMainActivity;
import com.cyrelor.utils.controls.dialogs.BadConnectionFragment;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

public abstract class MyAsyncTask<T1, T3> extends AsyncTask<T1, Void, ServerResponse<T3>> {

    protected static String TAG = "MyAsyncTask";

    public interface IWebServiceExceptionHandler {
        boolean isAvailable();
        void onLockedException();
        Activity getActivity();
    }

    /**
     * Released in onCancelled, and in onPostExecute when no exception is pending. It is kept
     * otherwise because the onFail runnable and its dialog read it later.
     */
    protected IWebServiceExceptionHandler iExceptionHandler;
    protected Context context;
    protected String exceptionMessage;
    protected String exceptionType;


    /**
     * Must be set before execute, since onPreExecute reads the stored token through it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public MyAsyncTask(IWebServiceExceptionHandler iExceptionHandler) {
        this.iExceptionHandler = iExceptionHandler;
    }

    public MyAsyncTask() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the main thread before doInBackground, so the request uses the token stored
        // under "pref_last_token" at the moment of execution.
        WebServiceInteraction.token = Prefs.getStringProperty(context, "pref_last_token");
    }

    @Override
    protected void onPostExecute(ServerResponse<T3> response) {
        super.onPostExecute(response);

        onFinish();
        if (response != null) {
            SWAGLogger.Log(TAG,"onPostExecute : onSuccess with " + (response.Data != null ? response.Data.toString() : "null"));

            // Results are ignored while the screen reports it is unavailable, but the exception
            // check below still runs.
            if (iExceptionHandler.isAvailable()) {
                // Either an error code or an error message marks the response as an error,
                // whatever Data holds.
                if ((response.ErrorCode != null) || (response.ErrorMessage != null)) {
                    handleError(response);
                } else
                    onSuccess(response.Data);
            }
        } else
            SWAGLogger.Log(TAG,"onPostExecute : response = null");

        // A request that threw leaves its failure only in these fields, so it is reported apart
        // from the response branch above.
        if (exceptionMessage != null) {
            onFail(exceptionMessage, exceptionType);
        } else iExceptionHandler = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        iExceptionHandler = null;
        context = null;
    }

    public abstract void handleError(ServerResponse<T3> result);

    public abstract void onSuccess(T3 result);


    /**
     * Does nothing unless both the handler and its activity are present. The bad-connection case
     * casts the activity to SWAGMainActivity.
     */
    public void onFail(final String exception, final String type) {
        if ((iExceptionHandler != null) && (iExceptionHandler.getActivity() != null)) {
            iExceptionHandler.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SWAGLogger.Log(MyAsyncTask.class.getSimpleName(), "onFail iExceptionHandler");

                    if (exception != null) {
                        // Bad-connection errors show a fragment instead of a dialog. Every other
                        // type gets a warning dialog built from the message and type.
                        if ("Bad connection".equals(type)) {
                            // Commits a screen that another failed task has just added.
                            ((SWAGMainActivity) iExceptionHandler.getActivity()).getSupportFragmentManager().executePendingTransactions();
                            if (((SWAGMainActivity) iExceptionHandler.getActivity()).getSupportFragmentManager().findFragmentByTag(BadConnectionFragment.class.getSimpleName()) == null)
                                ((SWAGMainActivity) iExceptionHandler.getActivity()).AddFragment(new BadConnectionFragment(), BadConnectionFragment.class.getSimpleName(), true);
                        } else Utils.showWarningDialog(iExceptionHandler.getActivity(), exception, type, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Once the user taps the dialog button, Utils.errorCausedLogout
                                // decides from the type and message whether the session must end.
                                // Logout runs only on a SWAGMainActivity.
                                if (Utils.errorCausedLogout(type, exception, context) && iExceptionHandler.getActivity() instanceof SWAGMainActivity)
                                    ((SWAGMainActivity) iExceptionHandler.getActivity()).logout();
                            }
                        });
                    }
                }
            });
        }

    }

    public void onFinish() {
        context = null;

    }

    public IWebServiceExceptionHandler getIWebServiceExceptionHandler() {
        return iExceptionHandler;
    }
}
