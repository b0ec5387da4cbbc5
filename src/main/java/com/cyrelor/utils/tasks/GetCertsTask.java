/*
 * Creates MyAsyncTask instances for three certificate operations: fetching a list (either all
 * certificates or one geek's selection), setting a geek's certificates from a list of ids, and
 * adding a single certificate. If the background call throws, each task stores the message, and
 * the type for a WebException, in inherited fields and returns null. On the UI thread, a
 * successful value goes to one ICertsUploaded method, and a server error goes through handleError.
 * In all three tasks, codes 414 and 421 also trigger the handler's onLockedException before
 * onFail.
 */
package com.cyrelor.utils.tasks;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.webserviceinteraction.GeekModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.ArrayList;
import java.util.List;

public class GetCertsTask {
    /**
     * One listener interface serves all three tasks; each task calls only the methods for its own
     * operation, and the add task sends no start notification.
     */
    public interface ICertsUploaded {
        void onAllCertsUploaded(List<GeekSkillCert> allGeekCerts);
        void onStartAllCertsUpload();

        void onCertsUploaded(List<GeekSkillCert> geekSelectedCerts);
        void onStartGeekCertsUpload();

        void onStartGeekCertsSet();
        void onCertsSeted(Boolean result);

        void onCertsAdded(Long certID);
    }

    /**
     * isSpecificGeek picks both the start callback and the result callback; it is also passed with
     * geekId to GeekModule.getCertsList.
     */
    public static MyAsyncTask<Void, ArrayList<GeekSkillCert>> getCertsTaskInstance(final ICertsUploaded callback, final MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final boolean isSpecificGeek, final Long geekId, final Context swagContext) {
        MyAsyncTask<Void, ArrayList<GeekSkillCert>> getCertsTask =
                new MyAsyncTask<Void, ArrayList<GeekSkillCert>>(iExceptionHandler) {

                    @Override
                    protected ServerResponse<ArrayList<GeekSkillCert>> doInBackground(Void... params) {
                        ServerResponse<ArrayList<GeekSkillCert>> certs = null;
                        try {
                            // Stays null when getCertsList throws, so the task then returns a null
                            // response.
                            certs = GeekModule.getCertsList(isSpecificGeek, geekId);
                        } catch (Exception e) {
                            if (e instanceof WebException) {
                                exceptionType = ((WebException) e).type;
                            }
                            exceptionMessage = e.getMessage();
                            e.printStackTrace();
                        }

                        return certs;
                    }

                    @Override
                    protected void onPreExecute() {
                        setContext(swagContext);
                        // The start callback chosen by isSpecificGeek fires after setContext and
                        // before the base onPreExecute.
                        if(isSpecificGeek){
                            callback.onStartGeekCertsUpload();}
                        else{
                            callback.onStartAllCertsUpload();}
                        super.onPreExecute();
                    }

                    @Override
                    public void onSuccess(ArrayList<GeekSkillCert> certs) {
                        if (callback != null) {
                            // A null list is only logged, so neither result callback fires for it.
                            if (certs != null) {
                                // For example, with isSpecificGeek true the list goes to
                                // onCertsUploaded; with false it goes to onAllCertsUploaded.
                                if(isSpecificGeek){
                                    callback.onCertsUploaded(certs);
                                } else {
                                    callback.onAllCertsUploaded(certs);
                                }
                            } else {
                                SWAGLogger.LogDebug("GetCertsTask : CertsList == null");
                            }
                        }
                    }

                    @Override
                    public void handleError(ServerResponse<ArrayList<GeekSkillCert>> response) {
                        SWAGLogger.Log(TAG, "onPostExecute : onFail with "+response.ErrorCode+" : " + response.ErrorMessage);
                        // Codes 414 and 421 share one branch that calls onLockedException and then
                        // onFail; any other code only calls onFail, with the same message and
                        // label.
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

        return getCertsTask;
    }

    /**
     * Reads only the first execute argument, a list of certificate ids sent to
     * GeekModule.setCertsForGeek, and reports the server's boolean through onCertsSeted.
     */
    public static MyAsyncTask<ArrayList<Long>, Boolean> setCertsTaskInstance(final ICertsUploaded callback, final MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final SWAGUtilsApp swagContext) {
        MyAsyncTask<ArrayList<Long>, Boolean> setCertsTask =
                new MyAsyncTask<ArrayList<Long>, Boolean>(iExceptionHandler) {

                    @Override
                    protected ServerResponse<Boolean> doInBackground(ArrayList<Long>... params) {
                        ServerResponse<Boolean> res = null;
                        try {
                            res = GeekModule.setCertsForGeek(params[0]);
                        } catch (Exception e) {
                            if (e instanceof WebException) {
                                exceptionType = ((WebException) e).type;
                            }
                            exceptionMessage = e.getMessage();
                            e.printStackTrace();
                        }

                        return res;
                    }

                    @Override
                    protected void onPreExecute() {
                        setContext(swagContext);
                        // Here too the start callback fires after the context is set and before
                        // the base onPreExecute.
                        callback.onStartGeekCertsSet();
                        super.onPreExecute();
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        if (callback != null) {
                            // Unlike the list task, the result is forwarded without a null check.
                            callback.onCertsSeted(result);
                        }
                    }

                    @Override
                    public void handleError(ServerResponse<Boolean> response) {
                        SWAGLogger.Log(TAG, "onPostExecute : onFail with "+response.ErrorCode+" : " + response.ErrorMessage);
                        // Same mapping as the list task: 414 or 421 calls onLockedException before
                        // onFail; other codes only call onFail.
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

        return setCertsTask;
    }

    /**
     * Sends the first GeekSkillCert passed to execute through GeekModule.addCertsForGeek and hands
     * the returned Long to onCertsAdded.
     */
    public static MyAsyncTask<GeekSkillCert, Long> addCertsTaskInstance(final ICertsUploaded callback, final MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler, final SWAGUtilsApp swagContext) {
        MyAsyncTask<GeekSkillCert, Long> newCertsAddingTask =
                new MyAsyncTask<GeekSkillCert, Long>(iExceptionHandler) {

                    @Override
                    protected ServerResponse<Long> doInBackground(GeekSkillCert... params) {
                        ServerResponse<Long> res = null;
                        try {
                            res = GeekModule.addCertsForGeek(params[0]);
                        } catch (Exception e) {
                            if (e instanceof WebException) {
                                exceptionType = ((WebException) e).type;
                            }
                            exceptionMessage = e.getMessage();
                            e.printStackTrace();
                        }

                        return res;
                    }

                    @Override
                    protected void onPreExecute() {
                        // Only the context is set here, because the interface has no start
                        // callback for adding.
                        setContext(swagContext);
                        super.onPreExecute();
                    }

                    @Override
                    public void onSuccess(Long result) {
                        if (callback != null) {
                            callback.onCertsAdded(result);
                        }
                    }

                    @Override
                    public void handleError(ServerResponse<Long> response) {
                        SWAGLogger.Log(TAG, "onPostExecute : onFail with "+response.ErrorCode+" : " + response.ErrorMessage);
                        // Same mapping as the other tasks: 414 or 421 calls onLockedException
                        // before onFail with the same arguments.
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

        return newCertsAddingTask;
    }
}
