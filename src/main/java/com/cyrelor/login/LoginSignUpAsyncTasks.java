/*
 * Builds background tasks that log in or sign up a client against the web service and report back
 * through event callbacks. Each task makes its network call in doInBackground. On success it
 * stores the login method, auth token and Twilio token in preferences, and on most failures it
 * clears them. onPostExecute then calls the success or failure callback on the UI thread, passing
 * any captured exception message. logout clears the stored login keys along with saved filter and
 * address values.
 */
package com.cyrelor.login;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.cyrelor.SWAGApp;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.AuthMethod;
import com.cyrelor.utils.entities.LoginResponce;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.entities.UserRole;
import com.cyrelor.utils.login.ILoginEvents;
import com.cyrelor.utils.login.ISignUpEvents;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.UserModule;

public final class LoginSignUpAsyncTasks {
	
	/**
	 * Device id stored in preferences for the client role, sent with every login and sign-up
	 * request.
	 */
	private static String getUUID(){
		return Prefs.getUUID(SWAGApp.Instance, UserRole.Client);
	}

	private static void setStringProperty(String key, String value) {
		Prefs.setStringProperty(SWAGApp.Instance, key, value);
	}
	
	private static void clearPreferences(String key) {
		Prefs.clearPreferences(SWAGApp.Instance, key);
	}
	
	/**
	 * Returns an unstarted task; callers pass email and password for SWAG, or the social network
	 * token alone for the social methods.
	 */
	public static AsyncTask<String, Void, Boolean> getLoginTaskInstance(final ILoginEvents eventCallBack, final AuthMethod method) {
		AsyncTask<String, Void, Boolean> res = new AsyncTask<String, Void, Boolean>() {
			// Holds the exception message for the failure callback; it stays null when the failure
			// comes from an empty token instead of a thrown error.
			String exception;

			@Override
			protected Boolean doInBackground(String... params) {
				boolean loginSucceded = true;
				String token = "";
				LoginResponce responce = null;
				try {
					switch (method) {
					case SWAG:
						String email = params[0];
						String pass = params[1];
						responce = UserModule.tryLoginWithSWAGEmail(UserRole.Client, email, pass, getUUID());
						break;
					case Facebook:
					case LinkedIn:
					case GooglePlus:
						final String socialNetworkToken = params[0];
						responce = UserModule.socialLogin(UserRole.Client, socialNetworkToken, method, getUUID());
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					exception = e.getMessage();
					SWAGLogger.Log("LoginSignUpAsyncTasks", "getLoginTaskInstance : " + exception);
					return false;
				}

				// A null response leaves token as the empty string, so the check below marks the
				// login failed; this also means responce is non-null whenever the success branch
				// runs.
				if(responce!= null){
					token = responce.AuthenticationToken;
				}

				// Example: a response whose AuthenticationToken is empty fails here, the three
				// keys are cleared, and the failure callback gets a null message.
				if (token == null || token.isEmpty()
						|| exception != null)
					loginSucceded = false;

				if (loginSucceded) {
					setStringProperty("pref_login_method",
							method.toString());
					setStringProperty("pref_last_token", token);
					setStringProperty("tvilio_token", responce.TwilioToken);
				} else {
					clearPreferences("pref_login_method");
					clearPreferences("pref_last_token");
					clearPreferences("tvilio_token");
				}
				return loginSucceded;
			}

			// Runs on the UI thread after doInBackground, so the callbacks can update views.
			protected void onPostExecute(Boolean result) {
				if (result)
					eventCallBack.onLoginToSWAGServiceSucceded();
				else
					eventCallBack.onLoginToSWAGServiceNotSucceded(exception);
			}
		};
		return res;
	}
	
	/**
	 * Expects a single UserProfile; on success records SWAG as the login method.
	 */
	public static AsyncTask<UserProfile, Void, Boolean> getSignUpWithSWAGCredentialsTaskInstance(ISignUpEvents eventCallBack){
		AsyncTask<UserProfile, Void, Boolean> res = new AsyncTask<UserProfile, Void, Boolean>(){
			String exception;
			@Override
			protected Boolean doInBackground(UserProfile... params) {
				UserProfile user = params[0];
				try {
					LoginResponce responce = UserModule.signUp(user, getUUID());
					// A null response ends as a failed sign-up.
					if (responce == null) {
						clearPreferences("pref_login_method");
						clearPreferences("pref_last_token");
						clearPreferences("tvilio_token");
						return false;
					}
					String token = responce.AuthenticationToken;
					setStringProperty("tvilio_token", responce.TwilioToken);
					
					setStringProperty("pref_login_method",
							AuthMethod.SWAG.toString());
					setStringProperty("pref_last_token", token);
					
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					exception = e.getMessage();
					SWAGLogger.Log(
							"LoginSignUpAsyncTasks",
							"getSignUpWithSWAGCredentialsTaskInstance : "
									+ exception);
					clearPreferences("pref_login_method");
					clearPreferences("pref_last_token");
					clearPreferences("tvilio_token");
					return false;
				}
			}
			
			protected void onPostExecute(Boolean result) {
				if (result)
					eventCallBack.onSignUpToSWAGServiceSucceded();
				else
					eventCallBack.onSignUpToSWAGServiceNotSucceded(exception);
			}
			
		};
		return res;
	}
	
	/**
	 * Expects the social network token first and a JSON-serialized UserProfile second, which Gson
	 * turns back into an object.
	 */
	public static AsyncTask<String, Void, Boolean> getSignUpWithSocialAccountTaskInstance(ISignUpEvents eventCallBack, final AuthMethod method){
		AsyncTask<String, Void, Boolean> res = new AsyncTask<String, Void, Boolean>(){
			String exception;
			@Override
			protected Boolean doInBackground(String... params) {
				try {
					String socialNetworkToken = params[0];
					UserProfile user = new Gson().fromJson(params[1], UserProfile.class);
					LoginResponce responce = UserModule.socialSignUp(socialNetworkToken, method, user, getUUID());
					if (responce == null) {
						clearPreferences("pref_login_method");
						clearPreferences("pref_last_token");
						return false;
					}
					String token = responce.AuthenticationToken;
					setStringProperty("tvilio_token", responce.TwilioToken);
					
					setStringProperty("pref_login_method", method.toString());
					setStringProperty("pref_last_token", token);
					
					
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					exception = e.getMessage();
					SWAGLogger.Log(
							"LoginSignUpAsyncTasks",
							"getSignUpWithSocialAccountTaskInstance : "
									+ exception);
					clearPreferences("pref_login_method");
					clearPreferences("pref_last_token");
					return false;
				}
			}
			
			protected void onPostExecute(Boolean result) {
				if (result)
					eventCallBack.onSignUpToSWAGServiceSucceded();
				else
					eventCallBack.onSignUpToSWAGServiceNotSucceded(exception);
			}
			
		};
		return res;
	}
	
	/**
	 * Clears the stored login method and token plus the saved filter and address preferences.
	 */
	public static void logout(){
		clearPreferences("pref_login_method");
		clearPreferences("pref_last_token");
		clearPreferences("filterCerts");
		clearPreferences("filterSkills");
		clearPreferences("filterMaxPrice");
		clearPreferences("workOptionsFilter");
		clearPreferences("address");
	}
}
