/*
 * Fetches the total time for one request id from OrderModule in the background and hands the
 * result to a single listener at most once. After success or failure the listener is cleared, so
 * later results are dropped. Server errors go to the listener together with the task itself.
 */
package com.cyrelor.utils.tasks;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.TotalTime;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;

public class GetTotalTimeAsyncTask  extends MyAsyncTask<Void, TotalTime> {

	public interface ITotalTimeListener extends MyAsyncTask.IWebServiceExceptionHandler {
		public void TotalTimeReceived(TotalTime reply);

		public void handleError(MyAsyncTask<?, ?>   asyncTask,  ServerResponse<?> response);
	}

	
	/**
	 * Set to null after the first delivery, so any later onSuccess or onFail does nothing.
	 */
	ITotalTimeListener listener;
	// the request id
	long id;

	public GetTotalTimeAsyncTask(ITotalTimeListener listener, Context context, long requestId) {
		super(listener);
		this.listener = listener;
		this.context = context;
		this.id = requestId;
	}

	@Override
	protected ServerResponse<TotalTime> doInBackground(Void... params) {
		return OrderModule.getTotalTime(id);
	}

	@Override
	public void onSuccess(TotalTime totalTime) {
		SWAGLogger.Log("GetTotalTimeAsyncTask", "--> time : " + (totalTime != null ? totalTime.StartPending + " " + totalTime.TimeSpent : "None"));

		if(listener != null){
			listener.TotalTimeReceived(totalTime);
			listener = null;
		}
	}

	@Override
	public void onFail(String exception, String type) {
		SWAGLogger.Log("RequestCurrentOrderAsyncTask", "Fail");

		if(listener != null){
			// Failure is reported through the same method as success, with null in place of the
			// time.
			listener.TotalTimeReceived(null);
			listener = null;
		}
	}

	@Override
	public void handleError(ServerResponse<TotalTime> response) {
		// Passes the task itself along so the listener can tell which request failed.
		listener.handleError(this,  response);
	}
}
