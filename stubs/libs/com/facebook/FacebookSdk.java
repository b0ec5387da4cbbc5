// Stand-in for the Facebook SDK (com.facebook.FacebookSdk), which can't be had.
package com.facebook;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the account the Facebook app would sign in, set by whoever runs the app through
 * setSignedInAccount; with none, login is cancelled.
 */
public final class FacebookSdk {
    private static JSONObject account;

    private FacebookSdk() {
    }

    /**
     * Only logs, while the SDK reads the app ID and sets up its state.
     */
    public static void sdkInitialize(Context context) {
        Log.d("FacebookSdk", "initialized");
    }

    /**
     * Stand-in control: the signed-in Facebook account (null email: the user withholds it), or
     * all null for none.
     */
    public static synchronized void setSignedInAccount(String email, String firstName, String lastName) {
        if (email == null && firstName == null && lastName == null) {
            account = null;
            return;
        }
        try {
            // The same email, or the same names without one, always gives the same id.
            String key = email != null ? email : firstName + " " + lastName;
            account = new JSONObject().put("id", String.valueOf(1000000000L + (key.hashCode() & 0x7fffffffL)))
                    .putOpt("email", email).put("first_name", firstName).put("last_name", lastName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Stand-in helper: the signed-in account's Graph profile (a copy), or null. */
    public static synchronized JSONObject getSignedInAccount() {
        try {
            return account == null ? null : new JSONObject(account.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
