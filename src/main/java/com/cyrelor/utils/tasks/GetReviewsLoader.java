/*
 * Builds a MyAsyncLoader that loads reviews for a geek through GeekModule or for a user through
 * UserModule, chosen by isGeek and keyed by id. onForceLoad announces the start before loading. If
 * the fetch throws, loadInBackground records the exception's message and WebException type and
 * returns null; otherwise it returns the server response. The loader then reports a list through
 * onSuccess or an error through handleError. Unlike the task-based classes, this uses a loader,
 * and the context is passed to its constructor.
 */
package com.cyrelor.utils.tasks;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.Review;
import com.cyrelor.utils.webserviceinteraction.GeekModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.ArrayList;
import java.util.List;

public class GetReviewsLoader {

    public interface IReviewsUploaded {
        void onReviewsUploaded(List<Review> reviews);
        void onStartReviewsUpload();
    }


    /**
     * Each call returns a new loader; the same callback receives both the start notice and the
     * reviews.
     */
    public static MyAsyncLoader<ArrayList<Review>> getReviewsTaskInstance(final IReviewsUploaded callback,
                                                                           final MyAsyncLoader.ILoaderHandler iExceptionHandler,
                                                                           final boolean isGeek,
                                                                           final Long id,
                                                                           final Context swagContext) {
        MyAsyncLoader<ArrayList<Review>> getReviewsLoader = new MyAsyncLoader<ArrayList<Review>>(swagContext, iExceptionHandler) {

            @Override
            protected void onForceLoad() {
                // The start callback fires on every forced load, before the base onForceLoad
                // begins the work.
                SWAGLogger.Log(TAG, this.hashCode() + " onForceLoad");
                if(callback != null) {
                    callback.onStartReviewsUpload();
                }
                super.onForceLoad();
            }

            @Override
            public ServerResponse<ArrayList<Review>> loadInBackground() {
                SWAGLogger.Log(GetReviewsLoader.class.getSimpleName(), this.hashCode() + " loadInBackground start");
                ServerResponse<ArrayList<Review>> reviews = null;
                try {
                    // For example, isGeek true with id 7 calls GeekModule.getReviewsList(7), while
                    // false calls UserModule.getReviewsList(7).
                    if(isGeek) {
                        reviews = GeekModule.getReviewsList(id);
                    } else {
                        reviews = UserModule.getReviewsList(id);
                    }
                } catch (Exception e) {
                    if (e instanceof WebException) {
                        exceptionType = ((WebException) e).type;
                    }
                    exceptionMessage = e.getMessage();
                    e.printStackTrace();
                }
                return reviews;
            }

            @Override
            public void deliverResult(ServerResponse<ArrayList<Review>> reviews) {
                super.deliverResult(reviews);
            }

            @Override
            public void onSuccess(ArrayList<Review> reviews) {
                SWAGLogger.Log(GetReviewsLoader.class.getSimpleName(), this.hashCode() + " onSuccess");

                if (callback != null) {
                    // A null review list is only logged, so onReviewsUploaded is not called.
                    if (reviews != null) {
                        callback.onReviewsUploaded(reviews);
                    } else {
                        SWAGLogger.LogDebug("GetCertsTask : CertsList == null");
                    }
                }
            }

            @Override
            public void handleError(ServerResponse<ArrayList<Review>> response) {
                SWAGLogger.Log(GetReviewsLoader.class.getSimpleName(), this.hashCode() + " handleError");
                // Codes 414 and 421 also call onLockedException before onFail; any other code goes
                // straight to onFail with the same arguments.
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

        return getReviewsLoader;
    }
}
