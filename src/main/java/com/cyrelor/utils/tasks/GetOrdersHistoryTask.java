/*
 * Loads the order history from OrderModule in a MyAsyncTask and delivers the list of
 * OrderHistoryItem entries through IOrdersHistoryUploaded. onPreExecute sets the context and
 * announces the start. If the background call throws, it records the exception's message and
 * WebException type and returns null. onSuccess prepares each item before delivery. handleError
 * maps server error codes, and 414 and 421 also call onLockedException.
 */
package com.cyrelor.utils.tasks;

import android.content.Context;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.OrderHistoryArray;
import com.cyrelor.utils.entities.OrderHistoryItem;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.List;

public class GetOrdersHistoryTask {

    public interface IOrdersHistoryUploaded {
        void onOrdersHistoryUploaded(List<OrderHistoryItem> ordersHistory);
        void onStartOrdersHistoryUpload();
    }

    public static MyAsyncTask<Void, OrderHistoryArray> getOrdersHistoryTaskInstance(final IOrdersHistoryUploaded callback,
                                                                                    final MyAsyncTask.IWebServiceExceptionHandler iExceptionHandler,
                                                                                    final Context swagContext) {
        MyAsyncTask<Void, OrderHistoryArray> getOrdersHistoryTask = new MyAsyncTask<Void, OrderHistoryArray>(iExceptionHandler) {

            @Override
            protected void onPreExecute() {
                setContext(swagContext);
                // The start notice is skipped when no callback was given, and the base
                // onPreExecute runs after it.
                if(callback != null) {
                    callback.onStartOrdersHistoryUpload();
                }
                super.onPreExecute();
            }

            @Override
            protected ServerResponse<OrderHistoryArray> doInBackground(Void... params) {
                ServerResponse<OrderHistoryArray> ordersHistory = null;
                try {
                    // Left null if the call throws.
                    ordersHistory= OrderModule.getOrdersHistory();
                } catch (Exception e) {
                    if (e instanceof WebException) {
                        exceptionType = ((WebException) e).type;
                    }
                    exceptionMessage = e.getMessage();
                    e.printStackTrace();
                }

                return ordersHistory;
            }

            @Override
            public void onSuccess(OrderHistoryArray orders) {
                if (callback != null) {
                    if (orders != null) {
                        // Each item is prepared in place after deserialization, before the list
                        // reaches the callback, so receivers see prepared items.
                        for (OrderHistoryItem order : orders.Orders) {
                            order.prepareAfterDeserialization();
                        }
                        callback.onOrdersHistoryUploaded(orders.Orders);
                    } else {
                        // A null history is only logged, and no callback fires.
                        SWAGLogger.LogDebug("GetOrdersHistoryTask : OrdersHistory == null");
                    }
                }
            }

            @Override
            public void handleError(ServerResponse<OrderHistoryArray> response) {
                SWAGLogger.Log(TAG, "onPostExecute : onFail with "+response.ErrorCode+" : " + response.ErrorMessage);

                // Codes 414 and 421 call onLockedException and then onFail; every other code only
                // calls onFail, with the same message and label.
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

        return getOrdersHistoryTask;
    }
}
