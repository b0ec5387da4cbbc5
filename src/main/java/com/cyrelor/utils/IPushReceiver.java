/*
 * Callback for a push received, given by its numeric type value.
 */
package com.cyrelor.utils;

public interface IPushReceiver {
    void onPushReceived(int type);
}
