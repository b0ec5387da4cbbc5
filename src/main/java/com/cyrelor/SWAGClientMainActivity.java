/*
 * Client main screen: a side drawer whose positions open the map, profile, order history, invite
 * and contact fragments, or log out. It also handles the back button over those fragments and runs
 * the flow for cancelling the pending request. The fragment tags set in selectItem are the ones
 * onBackPressed looks up, so renaming a tag changes back behaviour. Cancelling asks for a reason
 * in a dialog, then runs a server task that toggles the progress indicator and the cancel button
 * in cancelRequestLayout.
 */
package com.cyrelor;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyrelor.contactus.ContactUsFragmentClient;
import com.cyrelor.controls.ClientOrdersHistoryFragment;
import com.cyrelor.invite.ClientInviteFragment;
import com.cyrelor.login.LoginSignUpActivity;
import com.cyrelor.login.LoginSignUpAsyncTasks;
import com.cyrelor.map.MapDrawerFragment;
import com.cyrelor.profile.ProfileDrawerFragment;
import com.cyrelor.utils.IDrawerFragment;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.activities.DrawerItemsArrayAdapter;
import com.cyrelor.utils.activities.SWAGMainActivity;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebException;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

public class SWAGClientMainActivity extends SWAGMainActivity {

	@Override
	protected DrawerItemsArrayAdapter createDrawerItemsArrayAdapter() {
		return new DrawerItemsArrayAdapter(SWAGClientMainActivity.this, SWAGApp.Instance.SWAGAppType);
	}

	@Override
	protected void selectItem(int position) {
		// Positions 0 to 5 follow the drawer order. Any other value changes no fragment but is
		// still marked checked and closes the drawer; position 5 does the same after logout has
		// finished the activity.
		switch (position) {
		case 0: {
			SWAGLogger.LogDebug("SWAGClientMainActivity selectItem");
			// The map fragment is added only when Play services are usable; otherwise the current
			// fragment stays and only a debug line is logged.
			if (checkPlayServices()) {// Google play services is up
				SWAGLogger.LogDebug("SWAGClientMainActivity checkPlayServices() " + checkPlayServices());
				mSlideHolder.setAllowInterceptTouch(false);
				MapDrawerFragment currentFragment = new MapDrawerFragment();
				AddFragment(currentFragment, "GetACarDrawerFragment");
			} else
				SWAGLogger.LogDebug("SWAGClientMainActivity checkPlayServices() " + checkPlayServices());
			break;
		}
		case 1:
			mSlideHolder.setAllowInterceptTouch(false);
			ProfileDrawerFragment currentFragment = new ProfileDrawerFragment();
			AddFragment(currentFragment, "ProfileDrawerFragment");
			break;
		case 2:
			mSlideHolder.setAllowInterceptTouch(false);
			ClientOrdersHistoryFragment historyFragment = new ClientOrdersHistoryFragment();
			AddFragment(historyFragment, "OrdersHistoryFragment");
			break;
		case 3:
			mSlideHolder.setAllowInterceptTouch(false);
			ClientInviteFragment inviteFragment = new ClientInviteFragment();
			AddFragment(inviteFragment, "ClientInviteFragment");
			break;
		case 4:
			mSlideHolder.setAllowInterceptTouch(false);
			ContactUsFragmentClient contactUsFragment = new ContactUsFragmentClient();
			AddFragment(contactUsFragment, "ContactUsFragment");
			break;
		case 5:
			logout();
		}

		selectedItem = position;
		mDrawerList.setItemChecked(position, true);
		mSlideHolder.close();

	}

	@Override
	public void selectContactUs() {
		selectItem(4);
	}

	@Override
	public void logout() {
		// The server logout runs in the background and is not waited for; the local session is
		// cleared and the login screen opened right after execute.
		new SWAGClientAsyncTask<Void, Boolean>(this) {

			@Override
			protected ServerResponse<Boolean> doInBackground(Void... params) {
				ServerResponse<Boolean> response = null;
				try {
					response = UserModule.logout();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onSuccess(Boolean result) {
				SWAGUtilsApp.logger.logEvent("Sign Out");
			};

		}.execute();

		LoginSignUpAsyncTasks.logout();
		Intent intent = new Intent(SWAGClientMainActivity.this, LoginSignUpActivity.class);
		// Reads the error code that LoadingActivity saved, so the login screen still learns after
		// logout that an upgrade is required.
		int error = Prefs.getIntProperty(SWAGClientMainActivity.this, "lastException");
		if (error == WebServiceInteraction.upgrade_required || error == WebServiceInteraction.new_version_exists)
			intent.putExtra("upgradeRequired", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		// Runs after finish; SWAGApp's override also cancels requests through RequestManager.
		SWAGApp.Instance.onLoggedOut();
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first, and back stops there only when close() reports that it
		// closed.
		if (mSlideHolder.isOpened()) {
			if (mSlideHolder.close()) {
				return;
			}

		}

		if (getSupportFragmentManager().findFragmentByTag("ratefragment") != null) {
			// remove from the back stack
			getSupportFragmentManager().popBackStack("ratefragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

		} else {
			SWAGLogger.Log(SWAGClientMainActivity.class.getSimpleName(), "onBackPressed()");
			// History is popped only when both the history and the profile fragments are present;
			// otherwise the current fragment gets a chance to handle back.
			if (getSupportFragmentManager().findFragmentByTag("OrdersHistoryFragment") != null && getSupportFragmentManager().findFragmentByTag("ProfileDrawerFragment") != null) {
				SWAGLogger.Log(SWAGClientMainActivity.class.getSimpleName(), "onBackPressed() size() > 1,(OrdersHistoryFragment.TAG) != null");
				// remove from the back stack
				getSupportFragmentManager().popBackStack("OrdersHistoryFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {

				// A current fragment that is not an IDrawerFragment, or is null, throws here. The
				// exception is printed and the task moves to the background, as it does when the
				// fragment declines back.
				try {
					if (((IDrawerFragment) getCurrentFragment()).onBackPressed())
						return;
				} catch (Exception e) {
					e.printStackTrace();
				}

				moveTaskToBack(true);
			}
		}
	}

	@Override
	public void onContactUsClicked() {
		selectContactUs();
	}

	@Override
	public void onRate() {
		// Try Google play
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyrelor")));
	}

	@Override
	public void onCancelRequest(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		builder.setTitle(R.string.confirm_cancel).setView(getLayoutInflater().inflate(R.layout.dialog_reason_cancel, null)).setNegativeButton(R.string.oops, null).setPositiveButton(R.string.cancel_geek,
				null);

		final AlertDialog dialog = builder.create();
		final AlertDialog finalDialog = dialog;
		dialog.show();
		// The positive listener is replaced after show(), since getButton returns the button only
		// once the dialog is shown. A listener set this way does not dismiss the dialog by itself,
		// hence the explicit dismiss.
		Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText reasonEditText = (EditText) finalDialog.findViewById(R.id.et_reason);
				String reason = reasonEditText.getText().toString().trim();
				startCancelTask(reason);
				dialog.dismiss();
			}
		});
	}

	private void startCancelTask(final String reason) {
		new SWAGClientAsyncTask<com.cyrelor.utils.entities.Request, Boolean>(SWAGClientMainActivity.this) {
			protected void onPreExecute() {
				super.onPreExecute();
				// Shows progress and hides the cancel button so it cannot be pressed again while
				// the request runs.
				cancelRequestLayout.findViewById(R.id.request_progress).setVisibility(View.VISIBLE);
				cancelRequestLayout.findViewById(R.id.cancel_current_request).setVisibility(View.INVISIBLE);
			};

			@Override
			protected ServerResponse<Boolean> doInBackground(Request... params) {
				ServerResponse<Boolean> response = null;

				// The pending request from RequestManager is the only parameter, and its requestId
				// names the order to cancel, so a pending request must exist.
				Request request = params[0];
				long requestServerId = request.requestId;

				try {
					response = OrderModule.cancelRequest(requestServerId, reason);
				} catch (Exception e) {
					// On failure the response stays null and the base task's exceptionType and
					// exceptionMessage fields are set, with the type set only for a WebException.
					if (e instanceof WebException) {
						exceptionType = ((WebException) e).type;
					}
					exceptionMessage = e.getMessage();
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onFail(String exception, String exceptionType) {
				super.onFail(exception, exceptionType);
				// Restores the cancel button so the user can try again; onFinish hides the
				// progress indicator.
				cancelRequestLayout.findViewById(R.id.cancel_current_request).setVisibility(View.VISIBLE);
			};

			@Override
			public void onFinish() {
				super.onFinish();
				cancelRequestLayout.findViewById(R.id.request_progress).setVisibility(View.INVISIBLE);
			};

			@Override
			public void onSuccess(Boolean result) {
				// A confirmed cancel switches back to the map, the button restored for the next
				// request. A false result shows the cancel button again.
				if (result) {
					cancelRequestLayout.findViewById(R.id.cancel_current_request).setVisibility(View.VISIBLE);
					selectItem(0);
				} else {
					cancelRequestLayout.findViewById(R.id.cancel_current_request).setVisibility(View.VISIBLE);
				}
			}

		}.execute(SWAGApp.Instance.RequestManager.getPendingRequest());
	}
}
