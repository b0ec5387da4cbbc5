/*
 * Decides at launch whether a stored session is still valid, then routes to the main screen or to
 * login/sign-up. A logged-in app finishes at once. Otherwise any invitation code from a deep link
 * is saved, and the stored token is checked on a background task whose result calls one of the two
 * ILoginEvents callbacks. Both callbacks start the next activity and finish this one. onResume
 * repeats the check through connect(), which also offers retry, Wi-Fi settings or exit when there
 * is no connection.
 */
package com.cyrelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyrelor.login.LoginSignUpActivity;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.login.ILoginEvents;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;
import com.yozio.android.Yozio;

import java.util.HashMap;

public class LoadingActivity extends Activity implements ILoginEvents {
	/**
	 * Holds the running token check so that connect() and onDestroy can cancel it; it is null
	 * until a check starts.
	 */
	AsyncTask checkTokenTask;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((SWAGUtilsApp) getApplication()).sendTracker("Welcome Page");
		context = this;

		// Calling finish inside onCreate sends the activity straight to onDestroy, so onResume and
		// its check do not run for a logged-in user.
		if (SWAGApp.Instance.isLoggedIn()) {
			this.finish();
		} else {
			Yozio.initialize(this);
			Intent intent = getIntent();
			// Cleared on every launch so a referral code from an earlier link is not reused; it is
			// set again only when this intent carries a non-empty "ref" value.
			Prefs.setStringProperty(this, "pref_ref", "");
			if (intent != null) {
				if (Intent.ACTION_VIEW.equals(intent.getAction())) {
					HashMap<String, Object> metaData = Yozio.getMetaData(intent);
					if (metaData != null) {
						String invitationCode = (String) metaData.get("ref");
						if (!TextUtils.isEmpty(invitationCode)) {
							// Handle the invitation code from Yozio
							Prefs.setStringProperty(this, "pref_ref", invitationCode);
						}
					}
				}
			}

			Window window = getWindow();
			View view = window.getDecorView();
			view.setBackgroundResource(R.drawable.loading_screen_swag);
			if (SWAGApp.Instance.checkInternetConnection()) {
				String authToken = Prefs.getStringProperty(this, "pref_last_token");
				if (authToken == null || authToken.isEmpty()) {
					onLoginToSWAGServiceNotSucceded(null);
				} else {
					// onResume runs connect() as well, which cancels this check before it starts
					// its own, so only one check routes.
					checkTokenTask = new AsyncTask<String, Void, Boolean>() {
						String exception;

						@Override
						protected Boolean doInBackground(String... params) {
							// Any exception leaves the result false and keeps its message, so
							// onPostExecute takes the failure path with that text available for
							// error-code parsing.
							Boolean isSucceded = false;
							try {
								isSucceded = UserModule.checkToken(params[0]);
							} catch (Exception e) {
								exception = e.getMessage();
								e.printStackTrace();
							}
							return isSucceded;
						}

						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);

							// Skipping a cancelled task stops a replaced or destroyed check from
							// opening a second activity.
							if (!this.isCancelled()) {
								if (result)
									onLoginToSWAGServiceSucceded();
								else
									onLoginToSWAGServiceNotSucceded(exception);
							}
						}
					}.execute(authToken);
				}
			} else {
				onLoginToSWAGServiceNotSucceded(null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		connect();
	}

	private void connect() {
		// Runs before a new check starts, so the earlier task is cancelled and its onPostExecute
		// skips routing.
		Utils.cancelTask(checkTokenTask);
		if (SWAGApp.Instance.checkInternetConnection()) {

			String authToken = Prefs.getStringProperty(this, "pref_last_token");
			if (authToken == null || authToken.isEmpty()) {
				onLoginToSWAGServiceNotSucceded(null);
			} else 
			{
				checkTokenTask = new AsyncTask<String, Void, Boolean>() {
					String exception;

					@Override
					protected Boolean doInBackground(String... params) {
						Boolean isSucceded = false;
						try {
							isSucceded = UserModule.checkToken(params[0]);
						} catch (Exception e) {
							exception = e.getMessage();
							e.printStackTrace();

						}
						return isSucceded;
					}

					protected void onPostExecute(Boolean result) {
						super.onPostExecute(result);
						if (!this.isCancelled()) {
							if (result)
								onLoginToSWAGServiceSucceded();
							else
								onLoginToSWAGServiceNotSucceded(exception);
						}
					}

				}.execute(authToken);
			}
		} else {
			// Without a connection, a non-cancelable dialog stays up until the user exits or
			// retries, and retry runs connect() again and may show this dialog anew. The user can
			// also open Wi-Fi settings; coming back resumes the activity, and onResume checks
			// again.
			new AlertDialog.Builder(LoadingActivity.this).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LoadingActivity.this.finish();
				}
			}).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					connect();
				}
			}).setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			}).setMessage(R.string.check_inet).setCancelable(false).show();
		}
	}

	@Override
	public void onLoginToSWAGServiceNotSucceded(String exception) {
		Intent intent = new Intent(this, LoginSignUpActivity.class);
		// A failure text shaped like "code#message" carries a server error code before the '#'.
		// For one of the two upgrade codes, the login screen gets the upgradeRequired extra, and
		// the code and message after the '#' are saved to prefs. A null exception, or one without
		// '#', just opens login. A prefix that is not an integer makes parseInt throw.
		if (exception != null && exception.contains("#")) {
			int error = Integer.parseInt(exception.split("#")[0]);
			switch (error) {
			case WebServiceInteraction.new_version_exists:
			case WebServiceInteraction.upgrade_required:
				intent.putExtra("upgradeRequired", true);
				Prefs.setIntegerProperty(this, "lastException", error);
				Prefs.setStringProperty(this, "lastExceptionText", exception.split("#")[1]);
				break;
			}
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onLoginToSWAGServiceSucceded() {
		// Marks the app as logged in before opening the main screen.
		SWAGApp.Instance.onLoggedIn();
		Intent intent = new Intent(this, SWAGClientMainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		Utils.cancelTask(checkTokenTask);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Start the flurry session.
		FlurryAgent.onStartSession(this);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop the flurry session.
		FlurryAgent.onEndSession(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		AppEventsLogger.deactivateApp(this);
	}
}
