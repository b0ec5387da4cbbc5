/*
 * Hosts both the login and the sign-up screens in one activity. It swaps fragments into a single
 * placeholder and acts as the callback target for those fragments through the login and sign-up
 * interfaces. Each route (email/password, Facebook, Google Plus, LinkedIn) first obtains a
 * provider access token. The shared activityMode then decides whether that token goes straight to
 * a server login task, or whether profile details are fetched and an email availability check
 * leads to a confirmation fragment. The authMethod field, set when a button is pressed, later
 * steers how server errors are shown and which provider is retried when a sign-up email is already
 * registered. A successful login starts the main client activity and finishes this one.
 */
package com.cyrelor.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.gson.Gson;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.utils.FragmentArgs;
import com.cyrelor.utils.LinkedInUtils;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.dialogs.VerificationEmailDialogFragment;
import com.cyrelor.utils.entities.AuthMethod;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.entities.UserRole;
import com.cyrelor.utils.login.ILoginActivity;
import com.cyrelor.utils.login.ISignUpActivity;
import com.cyrelor.utils.login.LoginSelectMethodFragment;
import com.cyrelor.utils.login.LoginSignUpMode;
import com.cyrelor.utils.login.LoginWithSWAGEmailFragment;
import com.cyrelor.utils.login.SignUpFragmentBase;
import com.cyrelor.utils.login.SignUpSelectMethodFragment;
import com.cyrelor.utils.login.SignUpWithEmailPassFragment;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebException;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Google connection results arrive through the two GoogleApiClient listener interfaces, and the
 * fragments shown here call back through ILoginActivity and ISignUpActivity.
 */
public class LoginSignUpActivity extends ActionBarActivity implements ILoginActivity, ISignUpActivity, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Shared by the Google resolution intent and the recoverable-auth consent intent, so
     * onActivityResult handles both the same way: reconnect on RESULT_OK, otherwise dismiss the
     * progress dialog.
     */
    private static final int OUR_REQUEST_CODE = 49404;

    // Logcat tag
    private static final String LOG_TAG = LoginSignUpActivity.class.getSimpleName();

    /**
     * Built once in onCreate but connected only on demand, when the user picks Google Plus for
     * login or sign-up.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Set to this in onCreate; the worker thread in showSocialConfirmFragment casts it to Activity
     * to reach runOnUiThread, and callbacks pass it to Prefs.
     */
    Context context;

    /**
     * Only sees the Facebook login result because onActivityResult forwards the Facebook login
     * request code to it.
     */
    CallbackManager callbackManager;
    /**
     * Provider chosen by the last button press, None until then. onLoginToSWAGServiceNotSucceded
     * uses it to pick an error branch (None matches no branch, so nothing is shown), and the
     * existing-email path uses it to retry with the same provider.
     */
    AuthMethod authMethod = AuthMethod.None;

    /**
     * Read when a provider returns a token, not when the button is pressed: Login sends the token
     * to the login task, SignUp fetches profile data first. Changed only through setActivityMode.
     */
    LoginSignUpMode activityMode = LoginSignUpMode.Login;

    /**
     * True only during a user-started Google connection, so onConnectionFailed launches a
     * resolution just then. It is cleared before a resolution starts and once connected, so
     * resolutions are not stacked.
     */
    private boolean mResolveOnFail;

    /**
     * Last connection failure that has a resolution, kept so the next Google button press can
     * start the resolution at once instead of reconnecting first.
     */
    private ConnectionResult mConnectionResult;

    /**
     * One dialog shared by the Google and LinkedIn flows: shown when a connection starts,
     * dismissed on connection, on a cancelled resolution, on a LinkedIn result or on a social
     * login error.
     */
    private ProgressDialog mConnectionProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The upgrade dialog reads its text from preferences, not from the intent; if no text was
        // saved, the extra leads to no dialog.
        if (getIntent().getBooleanExtra("upgradeRequired", false)) {
            dialogUpgradeVersion();
        }

        overridePendingTransition(0, 0);
        setContentView(com.cyrelor.R.layout.activity_empty_fragment);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().hide();

        context = this;
        getSupportFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);

        // The sign-up method chooser is added without a back stack entry, so it is the root that
        // back navigation returns to and the first entry getCurrentFragment can return.
        AddFragment(new SignUpSelectMethodFragment(), "FirstSignUpFragment");

        googleApiClient = buildGoogleApiClient();
        mConnectionProgressDialog = new ProgressDialog(this);
        mConnectionProgressDialog.setMessage("Signing in...");
        // Starts false so a failure reported before any button press is only stored in
        // mConnectionResult, never resolved.
        mResolveOnFail = false;

        // Both stored flags are reset each time this screen is created.
        Prefs.clearPreferences(this, "shouldNotShowLocationSettings");
        Prefs.clearPreferences(this, "isWorkOptionsRemote");

        // The SDK is initialised before the CallbackManager and LoginManager below are used.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        // Registered once for the activity's lifetime, so both Facebook login and Facebook sign-up
        // end up in these callbacks, separated only by activityMode.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        SWAGLogger.Log("FacebookLogin", "onSuccess : " + loginResult);

                        final String token = loginResult.getAccessToken().getToken();

                        switch (activityMode) {
                            case Login:
                                LoginSignUpAsyncTasks.getLoginTaskInstance(LoginSignUpActivity.this, AuthMethod.Facebook).execute(token);
                                break;
                            case SignUp: {
                                // The Graph "me" request runs asynchronously; its callback passes
                                // the profile to showSocialConfirmFragment together with the same
                                // token, which is later sent with the new account.
                                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                        SWAGLogger.Log("LoginActivity", response.toString());
                                        SWAGLogger.Log("LoginActivity", String.valueOf(jsonObject));
                                        if (jsonObject != null) {
                                            // Absent JSON fields come back from optString as empty
                                            // strings, so a missing email reaches
                                            // showSocialConfirmFragment as "" and stops the flow
                                            // there with a warning.
                                            showSocialConfirmFragment(jsonObject.optString("email") != null ? jsonObject.optString("email").toString() : "", jsonObject.optString("first_name").toString(), jsonObject.optString("last_name").toString(), AuthMethod.Facebook, token);
                                        } else {
                                            SWAGLogger.Log("LoginSignUpActivity", "newMeRequest asynk task : null from facebook!!");
                                            Toast.makeText(LoginSignUpActivity.this, "Facebook error, try again!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                                Bundle parameters = new Bundle();
                                // Only these four fields are asked for; first_name, last_name and
                                // email feed the confirmation fragment.
                                parameters.putString("fields", "id,first_name,last_name,email");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }
                            break;
                        }

                    }

                    @Override
                    public void onCancel() {
                        SWAGLogger.Log("FacebookLogin", "onCancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        SWAGLogger.Log("FacebookLogin", "onError : " + e.getMessage());
                        String message = null;
                        // Keeps only the text after "errorMessage: ". For example
                        // "...errorMessage: Bad token}" splits into two parts, the second is "Bad
                        // token}", and the trailing brace is removed to give "Bad token". Without
                        // that marker the whole SDK message is reported.
                        String[] messageArr = e.getMessage().split("errorMessage: ");
                        if (messageArr != null && messageArr.length > 1)
                            message = messageArr[1];
                        if (message != null) {
                            if (message.charAt(message.length() - 1) == '}')
                                onLoginToSWAGServiceNotSucceded(message.substring(0, message.length() - 1));
                            else
                                onLoginToSWAGServiceNotSucceded(message);
                        } else
                            onLoginToSWAGServiceNotSucceded(e.getMessage());
                    }
                }
        );
    }

    /**
     * Shows the up arrow only while the back stack has entries, meaning the user has moved past
     * the root fragment; onOptionsItemSelected turns the arrow into a back press.
     */
    FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            boolean hasAnyEntries = getSupportFragmentManager().getBackStackEntryCount() > 0;
            getSupportActionBar().setDisplayHomeAsUpEnabled(hasAnyEntries);
            getSupportActionBar().setDisplayShowHomeEnabled(hasAnyEntries);
        }
    };

    /**
     * Registers this activity for both connection outcomes and asks for the Plus profile and email
     * scopes; the client is returned unconnected.
     */
    private GoogleApiClient buildGoogleApiClient() {

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)

                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);

        builder.addApi(Plus.API)
                .addScope(new Scope("https://www.googleapis.com/auth/plus.me"))
                .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                .addScope(new Scope("https://www.googleapis.com/auth/userinfo.email"))
                .addScope(new Scope("https://www.googleapis.com/auth/userinfo.profile"));

        return builder.build();

    }

    /**
     * Reads the saved upgrade text and then deletes it together with the saved code, so each saved
     * message is shown at most once. A missing or empty text only logs and returns.
     */
    private void dialogUpgradeVersion() {
        final String message = Prefs.getStringProperty(this, "lastExceptionText");
        Prefs.clearPreferences(this, "lastExceptionText");
        Prefs.clearPreferences(this, "lastException");
        if (message == null || message.isEmpty()) {
            SWAGLogger.Log(LoginSignUpActivity.class.getSimpleName(), "dialogUpgradeVersion : message == null");
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        Dialog b = alertDialogBuilder.setMessage(message)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.go_to_google_play, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appName = getPackageName();
                        try {
                            // The market scheme opens the store app. When no app handles it,
                            // ActivityNotFoundException falls back to the store web page for the
                            // same package name.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                        }
                    }
                })
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                }).create();
        b.show();

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Analytics sessions opened here are paired with the closing calls in onStop.
        FlurryAgent.onStartSession(this);
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        AppEventsLogger.activateApp(this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        AppEventsLogger.deactivateApp(this);

    }


    @Override
    public void onConnected(Bundle arg0) {
        // The dialog was shown by the button handler; the token fetch that follows has no dialog
        // of its own.
        mConnectionProgressDialog.dismiss();
        onGooglePlusClientConnected();
    }

    /**
     * GoogleAuthUtil.getToken blocks, so it runs in doInBackground. The scope string is "oauth2:"
     * followed by four space-separated scopes, and the account name of the connected client
     * selects the account.
     */
    private void onGooglePlusClientConnected() {
        mResolveOnFail = false;

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                String accessToken = null;
                try {
                    accessToken = GoogleAuthUtil.getToken(LoginSignUpActivity.this,
                            Plus.AccountApi.getAccountName(googleApiClient),
                            "oauth2:"
                                    + Plus.SCOPE_PLUS_LOGIN
                                    + " "
                                    + Plus.SCOPE_PLUS_PROFILE
                                    + " "
                                    + "https://www.googleapis.com/auth/userinfo.email"
                                    + " "
                                    + "https://www.googleapis.com/auth/userinfo.profile");

                    SWAGLogger.Log("google plus token", accessToken);

                } catch (Exception ex) {

                    ex.printStackTrace();

                    SWAGLogger.Log(LOG_TAG, "GooglePlayServicesClient onConnected : " + ex.getMessage());

                    // When consent is needed, the exception's intent is started with
                    // OUR_REQUEST_CODE; RESULT_OK reconnects, onConnected then calls this method
                    // again, and the token is requested anew. Meanwhile the token stays null, so
                    // onPostExecute does nothing.
                    if (ex instanceof UserRecoverableAuthException) {
                        startActivityForResult(((UserRecoverableAuthException) ex).getIntent(), OUR_REQUEST_CODE);
                    }
                }

                return accessToken;
            }

            @Override
            protected void onPostExecute(String accessToken) {
                if (!SWAGApp.Instance.checkInternetConnection(LoginSignUpActivity.this)) {
                    return;
                }

                // A null token means getToken failed; nothing further happens and no message is
                // shown here.
                if (accessToken != null) {
                    switch (activityMode) {
                        case Login:
                            LoginSignUpAsyncTasks.getLoginTaskInstance(LoginSignUpActivity.this, AuthMethod.GooglePlus).execute(accessToken);
                            break;
                        case SignUp:
                            if ((Plus.AccountApi.getAccountName(googleApiClient) != null) && (Plus.PeopleApi != null)) {
                                // The Google account name is used as the sign-up email; names and
                                // image default to empty strings when the person or its fields are
                                // missing.
                                String email = Plus.AccountApi.getAccountName(googleApiClient);
                                String firstName = "";
                                if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null && Plus.PeopleApi.getCurrentPerson(googleApiClient).hasName())
                                    firstName = Plus.PeopleApi.getCurrentPerson(googleApiClient).getName().getGivenName();
                                String lastName = "";
                                if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null && Plus.PeopleApi.getCurrentPerson(googleApiClient).hasName())
                                    lastName = Plus.PeopleApi.getCurrentPerson(googleApiClient).getName().getFamilyName();
                                String image = "";
                                if (Plus.PeopleApi.getCurrentPerson(googleApiClient) != null && Plus.PeopleApi.getCurrentPerson(googleApiClient).hasImage())
                                    image = Plus.PeopleApi.getCurrentPerson(googleApiClient).getImage().getUrl();
                                SWAGLogger.LogDebug("google image " + image);
                                // Forces a larger image size: "...photo.jpg?sz=50" becomes
                                // "...photo.jpg?sz=512". URLs without an sz= parameter, including
                                // the empty default, stay unchanged. The saved value is cleared
                                // again if sign-up fails.
                                image = image.replaceFirst("sz=\\d+", "sz=512");
                                Prefs.setStringProperty(context, "googleImage", image);
                                showSocialConfirmFragment(email, firstName, lastName, AuthMethod.GooglePlus, accessToken);
                            } else
                                SWAGLogger.Log(LOG_TAG, "onGooglePlusClientConnected asynk task : null from google plus!!");
                            break;
                    }
                }
            }

        }.execute();

    }

    /**
     * Reuses an existing connection directly. Otherwise it shows the dialog and marks the
     * connection as user-started, and either resolves a failure stored earlier or connects, in
     * which case onConnected or onConnectionFailed continues the flow.
     */
    private void onLoginWithGooglePlusButtonClicked() {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }

        authMethod = AuthMethod.GooglePlus;

        if (!googleApiClient.isConnected()) {
            mConnectionProgressDialog.show();
            mResolveOnFail = true;
            if (mConnectionResult != null) {
                startResolution();
            } else {
                googleApiClient.connect();
            }
        } else {
            onGooglePlusClientConnected();
        }
    }

    @Override
    public void onLoginWithSWAGEmailButtonClicked() {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }
        // Unlike the social routes, no server call starts here; the email fragment later calls
        // onGoButtonClicked with the credentials.
        authMethod = AuthMethod.SWAG;

        AddFragment(new LoginWithSWAGEmailFragment(), "SecondLoginFragment", true);

    }

    @Override
    public void onLoginWithSocialNetworkButtonClicked(AuthMethod authMethod) {
        // AuthMethod values other than the three providers are ignored.
        if (authMethod.equals(AuthMethod.Facebook)) {
            onLoginWithFacebookButtonClicked();
        } else if (authMethod.equals(AuthMethod.GooglePlus)) {
            onLoginWithGooglePlusButtonClicked();
        } else if (authMethod.equals(AuthMethod.LinkedIn)) {
            onLoginWithLinkedInButtonClicked();
        }
    }

    private void onLoginWithFacebookButtonClicked() {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }
        authMethod = AuthMethod.Facebook;

        // The result comes back through onActivityResult to callbackManager and then to the
        // callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Gate between provider profile data and the social confirmation screen. An empty email shows
     * a warning for Facebook and only logs for other providers. Otherwise a worker thread asks the
     * server whether the email is free for the client role; if it is, the confirmation fragment
     * receives email, names, provider name and token as string arguments.
     */
    private void showSocialConfirmFragment(final String userEmail, final String firstName, final String lastName, final AuthMethod fragmentMode, final String token) {
        SWAGLogger.Log(LoginSignUpActivity.class.getSimpleName(), "showSocialConfirmFragment");
        if (userEmail.isEmpty()) {
            if (fragmentMode == AuthMethod.Facebook) {
                showWarningDialog(getResources().getString(R.string.error_facebook_email_empty), null);
            } else {
                SWAGLogger.Log(LoginSignUpActivity.class.getSimpleName(), "showSocialConfirmFragment no email " + fragmentMode.name());
            }
        } else {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // A network call, hence the worker thread; any exception is reported on
                        // the UI thread through onLoginToSWAGServiceNotSucceded, which uses
                        // authMethod to choose its dialog.
                        final ServerResponse.BooleanServerResponse result = UserModule.emailValid(userEmail, UserRole.toInt(UserRole.Client));
                        if (result.Data) {
                            SignUpWithSocialAccountConfirmationFragment f = new SignUpWithSocialAccountConfirmationFragment();
                            FragmentArgs.setFragmentArguments(f, "UserEmail", userEmail);
                            FragmentArgs.setFragmentArguments(f, "FirstName", firstName);
                            FragmentArgs.setFragmentArguments(f, "LastName", lastName);
                            FragmentArgs.setFragmentArguments(f, "FragmentMode", fragmentMode.toString());
                            FragmentArgs.setFragmentArguments(f, "Token", token);
                            AddFragment(f, "SignUpWithSocialAccountConfirmationFragment", true);
                        } else {
                            ((Activity) context).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // 409: the email is already registered, so log in instead
                                    if (result.ErrorCode.equals(String.valueOf(WebServiceInteraction.user_exists))) {
                                        // Switching to Login first makes the retried provider flow
                                        // send its token to the login task instead of coming back
                                        // here. LinkedIn reuses the token it already has, Google
                                        // and Facebook request theirs again, and any other
                                        // authMethod falls through to Facebook.
                                        setActivityMode(LoginSignUpMode.Login);
                                        if (authMethod == AuthMethod.GooglePlus)
                                            onLoginWithGooglePlusButtonClicked();
                                        else if (authMethod == AuthMethod.LinkedIn)
                                            onLinkedInConnected(token);
                                        else onLoginWithFacebookButtonClicked();
                                    } else {
                                        // Any other error code shows the server's own message in
                                        // the email-in-use dialog.
                                        emailAnotherRoleExist(result.ErrorMessage);
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLoginToSWAGServiceNotSucceded(e.getMessage());
                            }
                        });
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * The dialog is informational only: OK and cancel both just close it and leave the current
     * fragment in place.
     */
    private void emailAnotherRoleExist(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        AlertDialog dialog = alertDialogBuilder
                .setCancelable(true)
                .setMessage(message)
                .setTitle(getString(R.string.email_in_use_title))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }

        });

        dialog.show();
    }

    Fragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Indexes the manager's fragment list by the back stack count: with only the root shown
        // the count is 0 and the first fragment is returned; after one pushed fragment the count
        // is 1 and the second is returned.
        return fm.getFragments().get(fm.getBackStackEntryCount());
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == OUR_REQUEST_CODE) {
            // If the error resolution was successful we should continue
            // processing errors.
            if (responseCode == RESULT_OK) {
                // Marks the reconnect as user-started again, so a further resolvable failure
                // starts another resolution instead of being only stored.
                mResolveOnFail = true;
                googleApiClient.connect();
            } else {
                // If the error resolution was not successful or the user canceled,
                // don't try to connect.
                mConnectionProgressDialog.dismiss();
            }
        } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            // This is the request code the Facebook SDK uses for its login activity.
            SWAGLogger.Log("FacebookLogin", "onActivityResult requestCode " + requestCode+" resultCode "+responseCode+" data "+data.getData());
            callbackManager.onActivityResult(requestCode, responseCode, data);
        } else {
            // Any other request code is passed to the fragment chosen by getCurrentFragment.
            getCurrentFragment().onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // Failures without a resolution are not stored or acted on here.
        if (connectionResult.hasResolution()) {
            mConnectionResult = connectionResult;
            // A resolution starts immediately only during a user-started connection; otherwise the
            // failure waits for the next Google button press.
            if (mResolveOnFail) {
                startResolution();
            }
        }

    }


    /**
     * Requires mConnectionResult to be set; callers reach it only after a resolvable failure has
     * been stored.
     */
    private void startResolution() {
        try {
            // Don't start another resolution now until we have a result from the activity we're about to start
            mResolveOnFail = false;
            // If we can resolve the error, then call start resolution and pass it an integer tag
            // we can use to track. This means that when we get the onActivityResult callback we'll
            // know it's from being started here.
            mConnectionResult.startResolutionForResult(this, OUR_REQUEST_CODE);

        } catch (IntentSender.SendIntentException e) {
            // The intent was canceled before it was sent.  Return to the default
            // state and attempt to connect to get an updated ConnectionResult.
            googleApiClient.connect();
        }
    }

    private void onLoginWithLinkedInButtonClicked() {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            SWAGLogger.LogDebug("LinkedIn : no internet connection.");
            return;
        }
        // Set before connecting so that the error handling and the existing-email retry both know
        // LinkedIn is in use.
        authMethod = AuthMethod.LinkedIn;
        SWAGLogger.LogDebug("LinkedIn : try to connect.");
        mConnectionProgressDialog.show();
        // The key and secret come from string resources. On failure the dialog is dismissed here;
        // on success it is dismissed in the sign-up profile callback or, for login, by the error
        // path if the login fails.
        LinkedInUtils.connectToLinkedIn(this, getString(R.string.LINKED_IN_API_KEY), getString(R.string.LINKED_IN_API_SECRET), new LinkedInUtils.OnAuthListener() {
            @Override
            public void onAuthSuccess(String accessToken) {
                onLinkedInConnected(accessToken);
            }

            @Override
            public void onAuthFail() {
                Toast.makeText(LoginSignUpActivity.this, "LinkedIn error, try again!", Toast.LENGTH_SHORT).show();
                if (mConnectionProgressDialog.isShowing())
                    mConnectionProgressDialog.dismiss();
            }
        });
    }

    /**
     * Like the other providers, the mode at the moment the token arrives picks login or sign-up.
     */
    private void onLinkedInConnected(String accessToken) {
        switch (activityMode) {
            case Login:
                loginLinkedInProfile(accessToken);
                break;
            case SignUp:
                sighUpLinkedInProfile(accessToken);
                break;
        }
    }

    private void sighUpLinkedInProfile(final String accessToken) {
        // The finally block dismisses the progress dialog whether the profile was used, was null
        // or threw.
        LinkedInUtils.getUserProfile(accessToken, new LinkedInUtils.ProfileRequestListener() {
            @Override
            public void onRequestSuccess(LinkedInUtils.LinkedInProfile profile) {
                try {
                    if (profile != null) {
                        // The avatar URL is saved before the email check, so it is available for
                        // the later avatar step; it is cleared again if sign-up fails.
                        Prefs.setStringProperty(context, "linkedinAvatar", profile.getAvatarUrl());
                        showSocialConfirmFragment(profile.emailAddress, profile.firstName, profile.lastName, AuthMethod.LinkedIn, accessToken);
                    } else {
                        SWAGLogger.LogDebug("LinkedIn : profile parsing error");
                        Toast.makeText(LoginSignUpActivity.this, "Error occurred!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    SWAGLogger.LogDebug("LinkedIn : profile parsing error");
                    SWAGLogger.Error(e);
                    Toast.makeText(LoginSignUpActivity.this, "Error occurred!", Toast.LENGTH_SHORT).show();
                } finally {
                    if (mConnectionProgressDialog.isShowing())
                        mConnectionProgressDialog.dismiss();
                }
            }

            @Override
            public void onRequestFail() {
                Toast.makeText(LoginSignUpActivity.this, "LinkedIn error, try again!", Toast.LENGTH_SHORT).show();
                if (mConnectionProgressDialog.isShowing())
                    mConnectionProgressDialog.dismiss();
            }
        });
    }

    private void loginLinkedInProfile(String accessToken) {
        // Login with LinkedIn needs no profile fetch; the token alone goes to the server login
        // task.
        LoginSignUpAsyncTasks.getLoginTaskInstance(this, AuthMethod.LinkedIn).execute(accessToken);
    }

    @Override
    public void onSignUpButtonClicked(View v) {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }

        // Pushed onto the back stack with slide animations, so back slides the previous screen in
        // from the left.
        AddFragment(new SignUpSelectMethodFragment(), "SignUpMethodFragment", true, R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }

    @Override
    public void onLoginButtonClicked(View v) {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }

        // Same push-with-slide pattern as onSignUpButtonClicked, but it opens the login method
        // chooser.
        AddFragment(new LoginSelectMethodFragment(), "LoginMethodFragment", true, R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right);

    }

    @Override
    public void onGoButtonClicked(String username, String password) {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }
        // The login task receives the username and the password as two varargs, in that order.
        LoginSignUpAsyncTasks.getLoginTaskInstance(this, AuthMethod.SWAG).execute(username, password);
    }

    @Override
    public void onForgotPassButtonClicked(final String email) {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }

        // The task's fields carry the exception text and the WebException type from the worker
        // thread to onPostExecute.
        new AsyncTask<String, Void, Boolean>() {

            String exception = null;
            String type;

            @Override
            protected Boolean doInBackground(String... arg0) {
                String email = arg0[0];
                boolean result = false;
                try {

                    result = UserModule.remindPassword(email);

                } catch (Exception e) {
                    exception = e.getMessage();
                    if (e instanceof WebException)
                        type = ((WebException) e).type;
                    SWAGLogger.Log("onForgotPassButtonClicked", exception);
                }

                // False is returned both when the server says no and when the call throws; in the
                // first case exception stays null, so the warning dialog gets no message.
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // Uses the outer email parameter, which is the same value passed to execute.
                    VerificationEmailDialogFragment dialog = VerificationEmailDialogFragment.newInstance(email);
                    dialog.show(getSupportFragmentManager(), "verificationDialog");
                } else {
                    showWarningDialog(exception, type);
                }
            }

        }.execute(email);
    }

    private void showWarningDialog(String message, String type) {
        // Passes an empty click listener, so the dialog's button only closes it.
        Utils.showWarningDialog(this, message, type, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
    }

    @Override
    public void onLoginToSWAGServiceSucceded() {
        getSupportActionBar().hide();
        // The app is told about the login before the main activity starts.
        SWAGApp.Instance.onLoggedIn();
        Intent intent = new Intent(this, SWAGClientMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing removes this screen, so back from the main activity does not return to login.
        finish();
    }

    @Override
    public void onLoginToSWAGServiceNotSucceded(String exception) {
        // Errors arrive as "code#message": "12#Please update" gives code 12 and message "Please
        // update". Text without '#' keeps the default user_not_found code and becomes the whole
        // message; null leaves the message empty. A non-numeric prefix makes Integer.valueOf
        // throw.
        String message = "";
        // errors arrive as "code#message"
        int code = WebServiceInteraction.user_not_found;
        if (exception != null) {
            if (exception.contains("#")) {
                code = Integer.valueOf(exception.split("#")[0]);
                message = exception.split("#")[1];
            } else message = exception;
        }
        switch (authMethod) {
            case SWAG:
                // The email branch acts only if the email login fragment is still attached under
                // its tag; otherwise the error is dropped.
                Fragment fr = getSupportFragmentManager().findFragmentByTag("SecondLoginFragment");

                if (fr != null) {
                    LoginWithSWAGEmailFragment loginFragment = (LoginWithSWAGEmailFragment) fr;

                    switch (code) {
                        case WebServiceInteraction.user_not_found:
                        case WebServiceInteraction.incorrect_password: {
                            // Wrong user or password passes false to onTryLogin; every other code
                            // passes true and also shows a dialog.
                            loginFragment.onTryLogin(false);
                        }
                        break;
                        case WebServiceInteraction.connection_timeout: {
                            loginFragment.onTryLogin(true);
                            showWarningDialog(getResources().getString(R.string.unable_to_connect), "Bad connection");
                        }
                        break;
                        case WebServiceInteraction.new_version_exists:
                        case WebServiceInteraction.upgrade_required: {
                            // Saves the code and text so that dialogUpgradeVersion can read them
                            // back, and it deletes them once read.
                            Prefs.setIntegerProperty(context, "lastException", code);
                            Prefs.setStringProperty(this, "lastExceptionText", message);
                            loginFragment.onTryLogin(true);
                            dialogUpgradeVersion();
                        }
                        break;
                        default: {
                            loginFragment.onTryLogin(true);
                            showWarningDialog(message, null);
                        }
                        break;
                    }
                }
                break;
            case Facebook:
            case GooglePlus:
            case LinkedIn:

                // Social routes may still show the shared progress dialog, so it is closed before
                // any message.
                if (mConnectionProgressDialog.isShowing())
                    mConnectionProgressDialog.dismiss();
                switch (code) {
                    case WebServiceInteraction.new_version_exists:
                    case WebServiceInteraction.upgrade_required: {
                        Prefs.setIntegerProperty(context, "lastException", code);
                        Prefs.setStringProperty(this, "lastExceptionText", message);
                        dialogUpgradeVersion();
                    }
                    // Upgrade codes return here, so the general warning below is skipped for them.
                    return;
                }
                showWarningDialog(message, null);
                break;
        }
    }

    @Override
    public void onSignUpWithSWAGEmailButtonClicked() {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }
        // Unlike the social sign-up routes, this opens the first step of the email sign-up form.
        authMethod = AuthMethod.SWAG;
        AddFragment(new SignUpWithEmailNameFragment(), "SignUpWithEmailNameFragment", true, R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onSignUpWithSocialNetworkButtonClicked(AuthMethod authMethod) {
        // AuthMethod values other than the three providers are ignored.
        if (authMethod.equals(AuthMethod.Facebook)) {
            onSignUpWithFacebookButtonClicked();
        } else if (authMethod.equals(AuthMethod.GooglePlus)) {
            onSignUpWithGooglePlusButtonClicked();
        } else if (authMethod.equals(AuthMethod.LinkedIn)) {
            onSignUpWithLinkedInButtonClicked();
        }
    }

    /**
     * Sign-up reuses the login entry points; only activityMode, set by the fragments through
     * setActivityMode, makes the token lead to sign-up.
     */
    private void onSignUpWithFacebookButtonClicked() {
        onLoginWithFacebookButtonClicked();
    }

    private void onSignUpWithGooglePlusButtonClicked() {
        onLoginWithGooglePlusButtonClicked();
    }

    private void onSignUpWithLinkedInButtonClicked() {
        onLoginWithLinkedInButtonClicked();
    }

    @Override
    public void onEmailSignUpNextClicked(final String userEmail) {
        // The email is handed to the password step as the "User" argument, and the step goes on
        // the back stack.
        SignUpWithEmailPassFragment f = new SignUpWithEmailPassFragment();
        FragmentArgs.setFragmentArguments(f, "User", userEmail);
        AddFragment(f, "SignUpWithEmailPassFragment", true);

    }

    @Override
    public void onCreateAccountClicked(UserProfile user) {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }
        // The whole profile object goes to the sign-up task, which reports back through
        // onSignUpToSWAGServiceSucceded or onSignUpToSWAGServiceNotSucceded.
        LoginSignUpAsyncTasks.getSignUpWithSWAGCredentialsTaskInstance(this).execute(user);
    }

    @Override
    public void onCreateAccountWithSocialNetworkButtonClicked(AuthMethod authMethod, String token, UserProfile user) {
        // Each branch checks connectivity, starts the social sign-up task with the token and the
        // profile serialised to JSON, and sets a flag that a failure clears again.
        if (authMethod.equals(AuthMethod.Facebook)) {
            onCreateAccountWithFacebookButtonClicked(token, user);
        } else if (authMethod.equals(AuthMethod.GooglePlus)) {
            onCreateAccountWithGooglePlusButtonClicked(token, user);
        } else if (authMethod.equals(AuthMethod.LinkedIn)) {
            onCreateAccountWithLinkedInButtonClicked(token, user);
        }
    }

    @Override
    public AuthMethod getAuthMethod() {
        return authMethod;
    }

    @Override
    public void onSignUpToSWAGServiceSucceded() {
        // The avatar step is pushed next; onBackPressed refuses to leave it while it is the
        // current fragment.
        AddFragment(new SignUpAvatarFragment(), "SignUpAvatarFragment", true);
        Prefs.setBooleanProperty(this, "shouldShowHelpDialog", true);
        // The two preference changes follow a successful sign-up only.
        Prefs.clearPreferences(this, "pref_ref");
    }

    /**
     * Root-style add with no back stack entry, used for the first fragment in onCreate.
     */
    protected void AddFragment(Fragment f, String tag) {
        AddFragment(f, tag, false);
    }

    public void AddFragment(Fragment f, String tag, boolean addToBackStack) {
        AddFragment(f, tag, addToBackStack, 0, 0, 0, 0);
    }

    /**
     * Replaces whatever is in the placeholder. Custom animations apply only when the enter and
     * pop-exit resources are non-zero, so the overloads passing zeros use the default transitions.
     */
    public void AddFragment(Fragment f, String tag, boolean addToBackStack, int enterAnim, int exitAnim, int popEnter, int popExit) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (enterAnim != 0 && popExit != 0)
            ft.setCustomAnimations(enterAnim, exitAnim, popEnter, popExit);
        ft.replace(R.id.fragment_place_holder, f, tag);
        // The back stack entry is named by the same tag, so a pop returns to the fragment that was
        // replaced.
        if (addToBackStack) ft.addToBackStack(tag);
        ft.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home arrow, enabled by the back stack listener, behaves exactly like the system
            // back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSignUpToSWAGServiceNotSucceded(String exception) {
        // Clears the provider flags and images saved during social sign-up so that a later attempt
        // starts clean.
        Prefs.clearPreferences(this, "fbSignUp");
        Prefs.clearPreferences(this, "gpSignUp");
        Prefs.clearPreferences(this, "linkedInSignUp");
        Prefs.clearPreferences(this, "googleImage");
        Prefs.clearPreferences(this, "linkedinAvatar");
        showWarningDialog(exception, null);
        Fragment f = getCurrentFragment();
        // Re-enables the current sign-up form; fragments that are not SignUpFragmentBase are left
        // as they are.
        if (f != null && f instanceof SignUpFragmentBase)
            ((SignUpFragmentBase) f).setEnable(true);
    }

    private void onCreateAccountWithFacebookButtonClicked(String token, UserProfile user) {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }
        // The flag is set after the task is started; onSignUpToSWAGServiceNotSucceded clears it
        // again.
        LoginSignUpAsyncTasks.getSignUpWithSocialAccountTaskInstance(this, AuthMethod.Facebook).execute(token, new Gson().toJson(user));
        Prefs.setBooleanProperty(this, "fbSignUp", true);
    }

    private void onCreateAccountWithGooglePlusButtonClicked(String token, UserProfile user) {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }
        // Same as the Facebook case, with the Google token and the gpSignUp flag.
        LoginSignUpAsyncTasks.getSignUpWithSocialAccountTaskInstance(this, AuthMethod.GooglePlus).execute(token, new Gson().toJson(user));
        Prefs.setBooleanProperty(this, "gpSignUp", true);
    }

    private void onCreateAccountWithLinkedInButtonClicked(String token, UserProfile user) {
        if (!SWAGApp.Instance.checkInternetConnection(this)) {
            return;
        }
        // Same as the Facebook case, with the LinkedIn token and the linkedInSignUp flag.
        LoginSignUpAsyncTasks.getSignUpWithSocialAccountTaskInstance(this, AuthMethod.LinkedIn).execute(token, new Gson().toJson(user));
        Prefs.setBooleanProperty(this, "linkedInSignUp", true);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is swallowed while the avatar step is showing; any exception from the fragment
            // lookup is printed and back proceeds normally.
            if (getCurrentFragment() instanceof SignUpAvatarFragment)
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    /**
     * A suspended Google connection is not acted upon.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void setActivityMode(LoginSignUpMode mode) {
        // Only records the mode; it takes effect the next time a provider delivers a token.
        activityMode = mode;
    }
}
