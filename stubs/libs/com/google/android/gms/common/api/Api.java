// Stand-in for Google Play services (com.google.android.gms.common.api.Api), which can't be had.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with; some need a signed-in Google account. */
public final class Api {
    final boolean needsSignIn;

    public Api(boolean needsSignIn) {
        this.needsSignIn = needsSignIn;
    }
}
