/*
 * Runs a LinkedIn OAuth 2 authorization-code login in a WebView, then fetches profile data with
 * the resulting access token. connectToLinkedIn stores the key, secret and listener in static
 * fields and starts LinkedInLoginActivity, which loads an authorization URL carrying a fresh
 * random state. On the redirect, OauthTask checks that state and exchanges the code for a token in
 * the background. getUserProfile and getUserProfileLink append the token to a profile endpoint,
 * and their AsyncTasks map the JSON reply with Gson into LinkedInProfile or LinkedInPublicUrl for
 * the listener.
 */
package com.cyrelor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * <pre>
 * Utils class for LinkedIn login and profile requests
 * Callings:
 * 		-getProfilePublicLinkUrlWithToken(String) - builds the profile public url link request
 * 		-getProfileUrlWithToken(String) - builds the profile request
 * 		-connectToLinkedIn(Context, String, String, OnAuthListener) - get LinkedIn access token needed for profile API
 *   	-getUserProfileLink(String, ProfileUrlRequestListener) - get user LinkedIn profile public URL
 *   	-getUserProfile(String, ProfileRequestListener) - get user LinkedIn profile object
 * </pre>
 * 
 */
public class LinkedInUtils {
	/**
	 * Callings
	 */
	private static final String EQUALS = "=";
	private static final String AMPERSAND = "&";
	private static final String CLIENT_ID_PARAM = "client_id";
	private static final String REDIRECT_URI_PARAM = "redirect_uri";
	private static final String RESPONSE_TYPE_PARAM = "response_type";
	private static final String RESPONSE_TYPE_VALUE = "code";
	private static final String SECRET_KEY_PARAM = "client_secret";
	private static final String STATE_PARAM = "state";
	private static final String STATE = "E3ZYKC1T6H2yP4z";
	private static final String GRANT_TYPE_PARAM = "grant_type";
	private static final String GRANT_TYPE = "authorization_code";

	/**
	 * The login activity intercepts any page navigation starting with this value instead of
	 * loading it, and the same value is sent in both the authorization request and the token
	 * request.
	 */
	private static final String REDIRECT_URI = "http://auth-redirect.example/oauth/linkedin";

	/**
	 * LinkedIn callings
	 */
	private static final String PROFILE_LINK_URL = "https://api.linkedin.com/v1/people/~:(public-profile-url)";
	/**
	 * The field selector asks for names, email and original-size picture URLs; the reply's
	 * emailAddress, firstName, lastName and pictureUrls keys fill LinkedInProfile.
	 */
	private static final String PROFILE_URL = "https://api.linkedin.com/v1/people/~:(first-name,last-name,email-address,picture-urls::(original))";
	private static final String OAUTH_ACCESS_TOKEN_PARAM = "oauth2_access_token";
	private static final String QUESTION_MARK = "?";
	private static final String AUTHORIZATION_URL = "https://www.linkedin.com/uas/oauth2/authorization";
	private static final String ACCESS_TOKEN_URL = "https://www.linkedin.com/uas/oauth2/accessToken";

	// members
	private static OnAuthListener mAuthListener;
	/**
	 * Each listener is replaced by the next call of its starting method, so a task still running
	 * reports to whichever listener was set last.
	 */
	private static ProfileRequestListener mPprofileRequestListener;
	private static ProfileUrlRequestListener mProfileUrlRequestListener;
	private static String mApiKey;
	private static String mApiSecret;
	private static Context mContext;
	/**
	 * It is written on the main thread when the login page is built, then read and cleared by
	 * OauthTask on a worker thread, hence volatile.
	 */
	private static volatile String mState;

	/**
	 * Constants for json connection client
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Both callbacks run on the main thread; onAuthFail is also sent when the user leaves the
	 * login page with the back button.
	 */
	public static interface OnAuthListener {
		public void onAuthSuccess(String token);

		public void onAuthFail();
	}

	public static interface ProfileRequestListener {
		public void onRequestSuccess(LinkedInProfile user);

		public void onRequestFail();
	}

	public static interface ProfileUrlRequestListener {
		public void onRequestSuccess(LinkedInPublicUrl publicUrl);

		public void onRequestFail();
	}

	/**
	 * Start new Activity from context, to open WebView with LinkedIn login page
	 * 
	 * @param context
	 * @param apiKey
	 * @param apiSecret
	 * @param authListener
	 */
	public static void connectToLinkedIn(Context context, String apiKey, String apiSecret, OnAuthListener authListener) {
		mContext = context;
		mApiKey = apiKey;
		mApiSecret = apiSecret;
		mAuthListener = authListener;

		Intent intent = new Intent(mContext, LinkedInLoginActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Get LinkedIn profile link with AsyncTask for this application
	 * 
	 * @param token
	 * @param requestListener
	 */
	public static void getUserProfileLink(String token, ProfileUrlRequestListener requestListener) {
		mProfileUrlRequestListener = requestListener;
		// The URL is built here on the calling thread; the GET then runs in the background, and
		// the result reaches the listener on the main thread.
		new GetProfileUrlRequestAsyncTask().execute(getProfilePublicLinkUrlWithToken(token));
	}

	/**
	 * Get LinkedIn profile with AsyncTask for this application
	 * 
	 * @param token
	 * @param requestListener
	 */
	public static void getUserProfile(String token, ProfileRequestListener requestListener) {
		mPprofileRequestListener = requestListener;
		new GetProfileRequestAsyncTask().execute(getProfileUrlWithToken(token));
	}

	/**
	 * Helpers
	 */
	private static final String getProfileUrlWithToken(String token) {
		return PROFILE_URL + QUESTION_MARK + OAUTH_ACCESS_TOKEN_PARAM + EQUALS + token;
	}

	private static final String getProfilePublicLinkUrlWithToken(String token) {
		return PROFILE_LINK_URL + QUESTION_MARK + OAUTH_ACCESS_TOKEN_PARAM + EQUALS + token;
	}

	private static String newState() {
		// 130 random bits written in base 32 give at most 26 characters from 0-9 and a-v, fewer
		// when leading digits are zero.
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	private static String getAuthorizationUrl() {
		// Each call replaces the stored state, so OauthTask accepts only the redirect of the most
		// recently loaded login page.
		mState = newState();
		final StringBuilder sb = new StringBuilder();
		sb.append(AUTHORIZATION_URL + QUESTION_MARK);
		sb.append(RESPONSE_TYPE_PARAM + EQUALS + RESPONSE_TYPE_VALUE + AMPERSAND);
		sb.append(CLIENT_ID_PARAM + EQUALS + mApiKey + AMPERSAND);
		sb.append(STATE_PARAM + EQUALS + mState + AMPERSAND);
		sb.append(REDIRECT_URI_PARAM + EQUALS + REDIRECT_URI);

		return sb.toString();
	}

	/**
	 * All five token parameters go into the query string, which is why OauthTask can send the
	 * request as a POST with an empty body.
	 */
	private static String getAccessTokenUrl(String authorizationToken) {
		final StringBuilder sb = new StringBuilder();
		sb.append(ACCESS_TOKEN_URL + QUESTION_MARK);
		sb.append(GRANT_TYPE_PARAM + EQUALS + GRANT_TYPE + AMPERSAND);
		sb.append("code" + EQUALS + authorizationToken + AMPERSAND);
		sb.append(CLIENT_ID_PARAM + EQUALS + mApiKey + AMPERSAND);
		sb.append(REDIRECT_URI_PARAM + EQUALS + REDIRECT_URI + AMPERSAND);
		sb.append(SECRET_KEY_PARAM + EQUALS + mApiSecret);

		return sb.toString();
	}

	/**
	 * Expects a layout named web_view holding a WebView with id web_view. It must be started
	 * through connectToLinkedIn so that the key and listener are set.
	 */
	public static class LinkedInLoginActivity extends Activity {
		private WebView mWebView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.web_view);
			mWebView = (WebView) findViewById(R.id.web_view);
			mWebView.getSettings().setJavaScriptEnabled(true);

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A prefix match on the redirect URI ends the login: the WebView is destroyed,
					// the URL goes to OauthTask, the activity finishes, and returning true keeps
					// the WebView from loading it.
					if (url.startsWith(REDIRECT_URI)) {
						mWebView.removeAllViews();
						mWebView.destroy();
						new OauthTask().execute(url);
						finish();
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
					return true;
				}
			});

			// Building the URL creates the state that OauthTask later compares, so it must happen
			// before the page loads.
			final String authUrl = getAuthorizationUrl();
			mWebView.loadUrl(authUrl);
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
			if (mAuthListener != null) {
				mAuthListener.onAuthFail();
			}
		}
	}

	/**
	 * Get LinkedIn user profile AsyncTask
	 */
	private static class GetProfileRequestAsyncTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {

			// With no URL argument the task yields null, which onPostExecute turns into
			// onRequestFail.
			if (params.length > 0) {

				String url = params[0];

				final int timeoutConnection = 30;
				final int timeoutSocket = 40;

				// create our client with a timeout
				final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeoutConnection, TimeUnit.SECONDS)
						.readTimeout(timeoutSocket, TimeUnit.SECONDS)
						.build();

				JSONObject responceJsonObject = null;
				try {

					// The x-li-format header asks the API to reply in JSON.
					Request request = new Request.Builder()
							.url(url)
							.header("x-li-format", "json")
							.build();
					Response server_response = client.newCall(request).execute();
					// A non-2xx reply leaves null, and network or JSON errors are caught and also
					// leave null, so every failure reaches onRequestFail.
					if (server_response != null && server_response.isSuccessful()) {
						responceJsonObject = new JSONObject(server_response.body().string());
					}
				} catch (Exception e) {
				}

				return responceJsonObject;
			} else {
				return null;
			}

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				// Gson re-parses the JSON text, and keys absent from the reply leave the matching
				// fields null.
				LinkedInProfile userProfile = (new Gson()).fromJson(result.toString(), LinkedInProfile.class);
				if (mPprofileRequestListener != null) {
					mPprofileRequestListener.onRequestSuccess(userProfile);
				}

			} else {
				if (mPprofileRequestListener != null) {
					mPprofileRequestListener.onRequestFail();
				}
			}
		}
	}

	/**
	 * Get LinkedIn user profile public URL AsyncTask
	 */
	private static class GetProfileUrlRequestAsyncTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject result = null;

			if (params.length > 0) {

				String url = params[0];

				final int timeoutConnection = 30;
				final int timeoutSocket = 40;

				// create our client with a timeout
				final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeoutConnection, TimeUnit.SECONDS)
						.readTimeout(timeoutSocket, TimeUnit.SECONDS)
						.build();

				try {

					Request request = new Request.Builder()
							.url(url)
							.header("x-li-format", "json")
							.build();

					Response server_response = client.newCall(request).execute();
					// Only a 2xx body that parses as JSON becomes a result.
					if (server_response != null && server_response.isSuccessful()) {
						result = new JSONObject(server_response.body().string());
					}

				} catch (final Exception e) {
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (result != null) {
				LinkedInPublicUrl publicUrl = (new Gson()).fromJson(result.toString(), LinkedInPublicUrl.class);

				if (mProfileUrlRequestListener != null) {
					mProfileUrlRequestListener.onRequestSuccess(publicUrl);
				}

			} else {
				if (mProfileUrlRequestListener != null) {
					mProfileUrlRequestListener.onRequestFail();
				}
			}
		}
	}

	/**
	 * Get LinkedIn user token AsyncTask
	 */
	private static class OauthTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			final int timeoutConnection = 30;
			final int timeoutSocket = 40;

			// create our client with a timeout
			final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeoutConnection, TimeUnit.SECONDS)
					.readTimeout(timeoutSocket, TimeUnit.SECONDS)
					.build();

			String result = null;
			try {
				// The redirect carries the code and state as query parameters, e.g. a redirect
				// ending in ?code=X&state=S yields X and S.
				Uri uri = Uri.parse(params[0]);
				String authorizationToken = uri.getQueryParameter("code");
				String state = uri.getQueryParameter(STATE_PARAM);
				String expectedState = mState;
				// Clearing before checking makes a repeated redirect fail. A missing code, no
				// stored state or a different state returns null, which is reported as onAuthFail.
				mState = null;
				if (authorizationToken == null || expectedState == null || !expectedState.equals(state)) {
					return result;
				}

				final String url = LinkedInUtils.getAccessTokenUrl(authorizationToken);
				Request request = new Request.Builder()
						.url(url)
						.post(RequestBody.create(LinkedInUtils.JSON, ""))
						.build();

				Response server_response = client.newCall(request).execute();
				if (server_response != null && server_response.isSuccessful()) {

					String responceStringBuffer = server_response.body().string();

					JSONObject jsonObject = new JSONObject(responceStringBuffer);
					// A 2xx reply without access_token yields null, which is reported as failure.
					result = jsonObject.has("access_token") ? jsonObject.getString("access_token") : null;
					return result;

				} else {
					return null;
				}

			} catch (final Exception e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(String tocken) {

			if (mAuthListener != null) {

				// A null or empty token counts as failure; without a listener the result is
				// dropped.
				if (tocken != null && !tocken.isEmpty()) {
					mAuthListener.onAuthSuccess(tocken);
				} else {
					mAuthListener.onAuthFail();
				}
			}
		}
	}

	/**
	 * LinkedIn profile URL class
	 */
	public static class LinkedInPublicUrl {

		@SerializedName("publicProfileUrl")
		public String publicProfileUrl;

		public LinkedInPublicUrl() {

		}
	}

	/**
	 * LinkedIn profile class
	 */
	public static class LinkedInProfile {

		@SerializedName("emailAddress")
		public String emailAddress;

		@SerializedName("firstName")
		public String firstName;

		@SerializedName("lastName")
		public String lastName;

		@SerializedName("pictureUrls")
		public PictureUrls pictureUrls;

		/**
		 * Returns the first URL in pictureUrls.values, so it needs pictureUrls to be non-null and
		 * values to hold at least one entry.
		 */
		public String getAvatarUrl() {

			return pictureUrls.values[0];
		}

		@Override
		public String toString() {

			// The null check on pictureUrls keeps toString from calling getAvatarUrl when the
			// reply had no pictures.
			return "[linkedIn profile: " + firstName + " " + lastName + ", email: " + emailAddress + ", pictureUrl: " + (pictureUrls == null ? "null" : getAvatarUrl()) + "]";
		}

		public LinkedInProfile() {

		}

		public static class PictureUrls {
			@SerializedName("values")
			public String[] values;

		}

	}

}
