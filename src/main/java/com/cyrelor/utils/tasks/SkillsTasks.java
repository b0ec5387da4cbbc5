/*
 * Factory methods that build MyAsyncLoader instances to read, replace and add a geek's skills or
 * certifications through GeekModule. In each one, isSkill chooses between the skill call and the
 * cert call. Every loader calls callback.onStartLoad when forced, sets retry before the request
 * and stores any exception in the base-class fields. Delivery is left to
 * MyAsyncLoader.deliverResult, which calls the overridden onSuccess or handleError. Results reach
 * the caller through ISkillsCertsUploaded.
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

public class SkillsTasks{

    /**
     * One listener serves all three loaders; each uses onStartLoad plus the single method that
     * matches its result type.
     */
    public interface ISkillsCertsUploaded {
        void onGeekSkillsCertsUploaded(List<GeekSkillCert> skillsCerts);
        void onAllSkillsCertsUploaded(List<GeekSkillCert> skillsCerts);
        void onGeekSkillsCertsSeted(Boolean result);
        void onGeekSkillsCertsAdded(Long skillId);

        void onStartLoad();
    }

    /**
     * isSpecificGeek and geekId are passed unchanged to GeekModule, and isSpecificGeek also picks
     * which list callback fires. onForceLoad calls onStartLoad without a null check, so pass a
     * non-null callback.
     */
    public static MyAsyncLoader<ArrayList<GeekSkillCert>> getSkillsCertsTaskInstance(ISkillsCertsUploaded callback, MyAsyncLoader.ILoaderHandler iExceptionHandler, boolean isSpecificGeek, Long geekId, boolean isSkill, Context swagContext){
        return new MyAsyncLoader<ArrayList<GeekSkillCert>>(swagContext,iExceptionHandler) {

            @Override
            protected void onForceLoad() {
                SWAGLogger.Log(TAG, hashCode() + " onForceLoad");

                super.onForceLoad();
                // Runs after super.onForceLoad has started the background load.
                callback.onStartLoad();
            }

            @Override
            public ServerResponse<ArrayList<GeekSkillCert>> loadInBackground() {
                SWAGLogger.Log(TAG,hashCode() + " loadInBackground start");
                // Set before the request so that a failure reported afterwards can open the
                // bad-connection screen; a successful delivery clears it.
                retry = true;
                // Stays null when the request throws, and deliverResult then reports only the
                // stored exception.
                ServerResponse<ArrayList<GeekSkillCert>> skillsCertsList = null;
                try {
                    SWAGLogger.Log(TAG,hashCode() + " loadInBackground isSpecificGeek " + isSpecificGeek);
                    if(isSkill)
                        skillsCertsList = GeekModule.getSkillsList(isSpecificGeek, geekId);
                    else
                        skillsCertsList = GeekModule.getCertsList(isSpecificGeek, geekId);
                } catch (Exception ex) {
                    // Only a WebException carries a type. For any other exception, exceptionType
                    // keeps whatever value it already had.
                    if (ex instanceof WebException)
                        exceptionType = ((WebException)ex).type;
                    exceptionMessage = ex.getMessage();
                    ex.printStackTrace();
                }
                return skillsCertsList;
            }

            @Override
            public void deliverResult(ServerResponse<ArrayList<GeekSkillCert>> data) {
                super.deliverResult(data);
            }

            @Override
            public void onSuccess(ArrayList<GeekSkillCert> skillsCertsList) {
                if (callback != null) {
                    // A successful response with null Data is only logged, and neither list
                    // callback fires.
                    if (skillsCertsList != null) {
                        // The flag that chose the request also picks the callback: true goes to
                        // onGeekSkillsCertsUploaded, false to onAllSkillsCertsUploaded.
                        if (isSpecificGeek) {
                            callback.onGeekSkillsCertsUploaded(skillsCertsList);
                        } else {
                            callback.onAllSkillsCertsUploaded(skillsCertsList);
                        }
                    } else
                        SWAGLogger.LogDebug("GetSkillsTask : skillsList == null");
                }
            }

            @Override
            public void handleError(ServerResponse<ArrayList<GeekSkillCert>> result) {
                SWAGLogger.Log(TAG,"onPostExecute : onFail with " + result.ErrorCode + " : " + result.ErrorMessage);
                // ErrorCode is parsed as an integer, and codes 414 and 421 also notify the handler
                // through onLockedException. Every code then reports the message through onFail
                // with type "Server error message". That type never matches "Bad connection", so
                // no bad-connection screen follows.
                switch (Integer.valueOf(result.ErrorCode)) {
                    case 414:
                    case 421:
                        iLoaderHandler.onLockedException();
                        onFail(result.ErrorMessage, "Server error message");
                        break;
                    default:
                        onFail(result.ErrorMessage, "Server error message");
                        break;
                }
            }
        };
    }

    /**
     * skillsCerts is the whole list of ids sent to setSkillsForGeek or setCertsForGeek. onSuccess
     * passes the server's Boolean straight to onGeekSkillsCertsSeted, including null.
     */
    public static MyAsyncLoader<Boolean> setSkillsCertsTaskInstance(ISkillsCertsUploaded callback, final ArrayList<Long> skillsCerts, MyAsyncLoader.ILoaderHandler iExceptionHandler, boolean isSkill, SWAGUtilsApp swagContext) {
        return new MyAsyncLoader<Boolean>(swagContext, iExceptionHandler) {
            @Override
            protected void onForceLoad() {
                SWAGLogger.Log(TAG,hashCode() + " onForceLoad + progressBar");

                super.onForceLoad();
                callback.onStartLoad();
            }

            @Override
            public ServerResponse<Boolean> loadInBackground() {
                SWAGLogger.Log(TAG,hashCode() + " loadInBackground start");
                retry = true;
                ServerResponse<Boolean> result = null;

                try {
                    if(isSkill)
                        result = GeekModule.setSkillsForGeek(skillsCerts);

                    else
                        result = GeekModule.setCertsForGeek(skillsCerts);
                } catch (Exception ex) {
                    if (ex instanceof WebException)
                        exceptionType = ((WebException)ex).type;
                    exceptionMessage = ex.getMessage();
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            public void onSuccess(Boolean result) {
                if (callback != null)
                    callback.onGeekSkillsCertsSeted(result);
            }

            @Override
            public void handleError(ServerResponse<Boolean> result) {
                SWAGLogger.Log(TAG,"onPostExecute : onFail with " + result.ErrorCode + " : " + result.ErrorMessage);
                // Same routing as the reading loader: 414 and 421 notify onLockedException first,
                // then all codes go to onFail.
                switch (Integer.valueOf(result.ErrorCode)) {
                    case 414:
                    case 421:
                        iLoaderHandler.onLockedException();
                        onFail(result.ErrorMessage, "Server error message");
                        break;
                    default:
                        onFail(result.ErrorMessage, "Server error message");
                        break;
                }
            }
        };
    }

    /**
     * Sends one GeekSkillCert to addSkillsForGeek or addCertsForGeek. On success, the server's
     * Long is passed to onGeekSkillsCertsAdded.
     */
    public static MyAsyncLoader<Long> addSkillsCertsTaskInstance(final ISkillsCertsUploaded callback,final GeekSkillCert skillCert, MyAsyncLoader.ILoaderHandler iExceptionHandler, boolean isSkill, SWAGUtilsApp swagContext) {
        return new MyAsyncLoader<Long>(swagContext, iExceptionHandler) {
            @Override
            protected void onForceLoad() {
                SWAGLogger.Log(TAG,hashCode() + " onForceLoad");

                super.onForceLoad();
                callback.onStartLoad();
            }

            @Override
            public ServerResponse<Long> loadInBackground() {
                SWAGLogger.Log(TAG,hashCode() + " loadInBackground start");
                retry = true;
                ServerResponse<Long> result = null;
                try {
                    SWAGLogger.Log(SkillsTasks.class.getSimpleName(),"skill.Name " + skillCert.Name);
                    if(isSkill)
                        result = GeekModule.addSkillsForGeek(skillCert);

                    else
                        result = GeekModule.addCertsForGeek(skillCert);
                } catch (Exception ex) {
                    if (ex instanceof WebException)
                        exceptionType = ((WebException)ex).type;
                    exceptionMessage = ex.getMessage();
                    ex.printStackTrace();
                }

                return result;
            }

            @Override
            public void deliverResult(ServerResponse<Long> data) {
                super.deliverResult(data);
            }

            @Override
            public void onSuccess(Long result) {
                if (callback != null)
                    callback.onGeekSkillsCertsAdded(result);
            }

            @Override
            public void handleError(ServerResponse<Long> result) {
                SWAGLogger.Log(TAG,"onPostExecute : onFail with " + result.ErrorCode + " : " + result.ErrorMessage);
                // Error routing matches the other two loaders, with the message going to onFail
                // under the non-bad-connection type.
                switch (Integer.valueOf(result.ErrorCode)) {
                    case 414:
                    case 421:
                        iLoaderHandler.onLockedException();
                        onFail(result.ErrorMessage, "Server error message");
                        break;
                    default:
                        onFail(result.ErrorMessage, "Server error message");
                        break;
                }
            }
        };
    }
}
