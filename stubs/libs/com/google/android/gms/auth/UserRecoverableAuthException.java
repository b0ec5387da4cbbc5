// Stand-in for Google Play services auth (com.google.android.gms.auth.UserRecoverableAuthException), which can't be had.
package com.google.android.gms.auth;

import android.content.Intent;

/** Never thrown by the stand-in: its accounts need no consent screen. */
public class UserRecoverableAuthException extends Exception {
    private final Intent intent;

    /**
     * This class extends Exception here; the real class extends GoogleAuthException.
     */
    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
