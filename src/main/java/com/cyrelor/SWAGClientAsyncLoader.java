/*
 * Adds server-error routing to the loader base class. Each failed response is logged and passed to
 * onFail, and a locked user or an invalid token first notifies the loader handler.
 */
package com.cyrelor;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

public abstract class SWAGClientAsyncLoader<T1> extends MyAsyncLoader<T1> {

	public SWAGClientAsyncLoader(Context context, ILoaderHandler iLoaderHandler) {
		super(context, iLoaderHandler);
	}

	public void handleError(ServerResponse<T1> response) {
		SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);

		// ErrorCode is read as an integer. Both matched codes share the lock handling, and every
		// other code only reports the message through onFail.
		switch (Integer.valueOf(response.ErrorCode)) {
		case WebServiceInteraction.user_is_locked:
		case WebServiceInteraction.invalid_authentication_token:
			iLoaderHandler.onLockedException();
			onFail(response.ErrorMessage, "Server error message");
			break;
		default:
			onFail(response.ErrorMessage, "Server error message");
			break;
		}
	}

	/**
	 * Applies the same routing to any task, using that task's own exception handler and onFail, so
	 * it needs no loader instance.
	 */
	public static void handleClientError(MyAsyncTask<?, ?> task, ServerResponse<?> response) {
		SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);

		switch (Integer.valueOf(response.ErrorCode)) {
		case WebServiceInteraction.user_is_locked:
		case WebServiceInteraction.invalid_authentication_token:
			task.getIWebServiceExceptionHandler().onLockedException();
			task.onFail(response.ErrorMessage, "Server error message");
			break;
		default:
			task.onFail(response.ErrorMessage, "Server error message");
			break;
		}
	}
}
