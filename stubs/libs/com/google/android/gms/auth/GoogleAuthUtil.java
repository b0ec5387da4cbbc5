// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil), which can't be had.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** "google:&lt;account&gt;", so the backend replacement can tell accounts apart. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException {
        if (accountName == null) throw new IOException("No Google account");
        return "google:" + accountName;
    }
}
