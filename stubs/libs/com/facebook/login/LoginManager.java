// Stand-in for the Facebook SDK (com.facebook.login.LoginManager), which can't be had.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONObject;

import java.util.Collection;

/**
 * There is no login screen: logInWithReadPermissions answers on the main looper through the last
 * registered CallbackManager, as the screen's activity result would, with the account set by
 * FacebookSdk.setSignedInAccount (success) or none (cancel).
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    private CallbackManager callbackManager;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        callbackManager = manager;
        ((CallbackManagerImpl) manager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            JSONObject account = FacebookSdk.getSignedInAccount();
            if (resultCode != Activity.RESULT_OK || account == null) {
                callback.onCancel();
                return true;
            }
            // the token names the account: "fb:<email>", or "fb:<id>" when the email is withheld
            AccessToken token = new AccessToken("fb:" + account.optString("email", account.optString("id")), account.optString("id"));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
            return true;
        });
    }

    /**
     * The permissions are ignored here; the real SDK asks the user for them and throws a
     * FacebookException when a publish permission is passed to this read-permission call.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final CallbackManager manager = callbackManager;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (manager != null)
                manager.onActivityResult(REQUEST_CODE, FacebookSdk.getSignedInAccount() != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        });
    }
}
