// Stand-in for the Facebook SDK (com.facebook.FacebookCallback), which can't be had.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
