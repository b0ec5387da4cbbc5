/*
 * Fetches the current request from OrderModule as a MyAsyncTask and hands it to a single
 * IRequestStatusListener, which also serves as the task's web-service exception handler. Success
 * delivers the request and failure delivers null; both clear the listener, so it is told at most
 * once. Server errors are passed on to the listener together with this task.
 */
package com.cyrelor.utils.tasks;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

public class GetCurrentRequestAsyncTask extends MyAsyncTask<Void, Request> {

    IRequestStatusListener listener;

    public GetCurrentRequestAsyncTask(IRequestStatusListener l, Context context) {
        super(l);
        listener = l;
        // The inherited context field is assigned directly in the constructor instead of in
        // onPreExecute.
        this.context = context;
    }

    public interface IRequestStatusListener extends IWebServiceExceptionHandler{
        void RequestReceived(Request request);

        void handleError(MyAsyncTask<?, ?> myAsyncTask, ServerResponse<?> response);
    }

    @Override
    public void onSuccess(Request result) {
        // A null result logs "None" in place of a status.
        SWAGLogger.Log("RequestCurrentOrderAsyncTask", "--> RequestStatus : " + (result != null ? result.getRequestStatus().toString() : "None") );
        if (listener != null) {
            listener.RequestReceived(result);
            // Because the listener is cleared after delivery, a later onSuccess only logs and a
            // later onFail does nothing.
            listener = null;
        } else {
            SWAGLogger.Log(GetCurrentRequestAsyncTask.class.getSimpleName(), "listener == null");
        }
    }

    @Override
    public void onFail(String exception, String type) {
        SWAGLogger.Log("RequestCurrentOrderAsyncTask", "Fail");
        if (listener != null) {
            listener.RequestReceived(null);
            listener = null;
        }
    }

    @Override
    protected ServerResponse<Request> doInBackground(Void... params) {
        ServerResponse<Request> request = null;
        try {
            request = OrderModule.getCurrentRequest();
        } catch (Exception e) {
            exceptionMessage = e.getMessage();
            if (e instanceof WebException) {
                exceptionType = ((WebException) e).type;
            }
            e.printStackTrace();
        }

        return request;
    }

    @Override
    public void handleError(ServerResponse<Request> response) {
        // The listener receives this task alongside the response, and it is not cleared on this
        // path.
        listener.handleError(this, response);
    }
}
