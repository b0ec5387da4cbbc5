// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient), which can't be had.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

/**
 * connect() reports on the main looper: connected, unless an API that needs a Google account was
 * added and no account is signed in (Plus.setSignedInAccount), which fails with SIGN_IN_REQUIRED. Its
 * resolution is Play services' account chooser; whoever runs the app plays it and answers the
 * activity result (RESULT_OK after signing an account in, RESULT_CANCELED when the user picks none).
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This is never called here; the real client calls it when its service connection is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final boolean needsSignIn;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private GoogleApiClient(Builder b) {
        context = b.context;
        needsSignIn = b.needsSignIn;
        callbacks = b.callbacks;
        failedListeners = b.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) return;
            if (needsSignIn && Plus.AccountApi.getAccountName(this) == null) {
                for (OnConnectionFailedListener l : failedListeners)
                    l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, PendingIntent.getActivity(context, 0,
                            new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT"), PendingIntent.FLAG_IMMUTABLE)));
            } else {
                connected = true;
                for (ConnectionCallbacks c : callbacks) c.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;
        private boolean needsSignIn;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            needsSignIn |= api.needsSignIn;
            return this;
        }

        public Builder addScope(Scope scope) {
            // The scope is dropped here; the real client asks the user to grant it when signing
            // in.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
            failedListeners.add(l);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
