/*
 * Wraps the upload of one GeekInterview in a MyAsyncTask whose callbacks tell the caller when
 * sending starts and whether it succeeded. If the background call throws, it stores the
 * exception's message, plus the type when it is a WebException, in the inherited exceptionMessage
 * and exceptionType fields and returns null. onSuccess forwards the server's boolean. handleError
 * reports false and then maps the server error code.
 */
package com.cyrelor.utils.tasks;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.GeekInterview;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebException;

public class GeekInterviewTasks {
    public interface SendingInterviewCallback {
        void onSendingStart();
        void onSendingResponse(boolean isSuccessful);
    }

    public static MyAsyncTask<Void, Boolean> sendNewInterview(
            final SendingInterviewCallback callback,
            final MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler,
            final GeekInterview data,
            final SWAGUtilsApp swagContext) {
        MyAsyncTask<Void, Boolean> sendingInterviewTask =
                new MyAsyncTask<Void, Boolean>(iExceptionHandler) {

                    @Override
                    protected ServerResponse<Boolean> doInBackground(Void... params) {
                        // Stays null when the call throws, so in that case the task returns no
                        // response.
                        ServerResponse<Boolean> interviewSuccesfullySended = null;

                        try {
                            interviewSuccesfullySended = UserModule.sendNewInterview(data);
                        } catch (Exception e) {
                            if (e instanceof WebException) {
                                exceptionType = ((WebException) e).type;
                            }
                            exceptionMessage = e.getMessage();
                            e.printStackTrace();
                        }
                        return interviewSuccesfullySended;
                    }
                    @Override
                    protected void onPreExecute() {
                        // The context is set before the base onPreExecute runs, and the start
                        // callback fires after both.
                        setContext(swagContext);
                        super.onPreExecute();
                        callback.onSendingStart();
                    }

                    @Override
                    public void onSuccess(Boolean interviewSuccesfullySended) {
                        callback.onSendingResponse(interviewSuccesfullySended);
                    }

                    @Override
                    public void handleError(ServerResponse<Boolean> response) {
                        SWAGLogger.Log(TAG, "onPostExecute : onFail with "+response.ErrorCode+" : " + response.ErrorMessage);
                        // The caller hears false before the error code is examined, whatever that
                        // code is.
                        callback.onSendingResponse(false);
                        // For example, code 421 triggers onLockedException and then onFail, while
                        // code 500 goes straight to onFail with the same message and label.
                        switch (Integer.valueOf(response.ErrorCode)) {
                            case 414:
                            case 421:
                                iExceptionHandler.onLockedException();
                                onFail(response.ErrorMessage, "Server error message");
                                break;
                            default:
                                onFail(response.ErrorMessage, "Server error message");
                        }
                    }
                };

        return sendingInterviewTask;
    }
}
