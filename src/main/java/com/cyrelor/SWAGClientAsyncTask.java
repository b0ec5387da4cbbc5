/*
 * Base for client tasks that routes failed server responses. Each one is logged and sent to
 * onFail, and a locked user or an invalid token first triggers the exception handler's
 * onLockedException.
 */
package com.cyrelor;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

public abstract class SWAGClientAsyncTask<T1, T3> extends MyAsyncTask<T1, T3> {

	public SWAGClientAsyncTask(IWebServiceExceptionHandler iExceptionHandler) {
		super(iExceptionHandler);
		// Only this constructor sets context, to the application instance; the no-argument one
		// leaves context as the base class sets it.
		context = SWAGApp.Instance;
	}

	public SWAGClientAsyncTask() {
		super();
	}

	public void handleError(ServerResponse<T3> response) {
		SWAGLogger.Log(TAG, "onPostExecute : onFail with " + response.ErrorCode + " : " + response.ErrorMessage);

		// Only the two lock-related codes differ from the default, and both still end in onFail
		// with the server's message.
		switch (Integer.valueOf(response.ErrorCode)) {
		case WebServiceInteraction.user_is_locked:
		case WebServiceInteraction.invalid_authentication_token:
			iExceptionHandler.onLockedException();
			onFail(response.ErrorMessage, "Server error message");
			break;
		default:
			onFail(response.ErrorMessage, "Server error message");
			break;
		}
	}

	/**
	 * Static form of handleError for any MyAsyncTask, which reaches the handler through the task's
	 * getter.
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
