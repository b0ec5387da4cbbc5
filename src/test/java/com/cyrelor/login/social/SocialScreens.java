/*
 * Holds the steps the social sign-in tests share: reaching the sign-up or login choice from the
 * launcher, waiting for a fragment by tag, and filling the confirmation form. A test calls
 * signUpChoice or loginChoice first, taps a provider button, then calls fragment to get the next
 * screen; completeAndCreate expects the confirmation fragment to be resumed. settle moves the main
 * looper clock past the choice screens' one-second tap guard. signOutOfProviders clears both
 * providers' accounts after every test, so no account set by one test carries into the next.
 */
package com.cyrelor.login.social;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrelor.AppTestBase;
import com.cyrelor.R;
import com.cyrelor.login.LoginSignUpActivity;
import com.cyrelor.login.SignUpWithSocialAccountConfirmationFragment;
import com.cyrelor.utils.controls.countryselector.Country;
import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;

import org.junit.After;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the social sign-in screens shared by the provider tests. */
abstract class SocialScreens extends AppTestBase {

	@After
	public void signOutOfProviders() {
		// Clearing both providers means a test that never sets an account, such as the Google
		// chooser test, meets none.
		FacebookSdk.setSignedInAccount(null, null, null);
		Plus.setSignedInAccount(null, null, null);
	}

	/** The launcher's first screen: the sign-up choice. */
	static LoginSignUpActivity signUpChoice() {
		// launch starts the launcher and follow moves to the activity it opened, the sign-up
		// choice.
		return settle(follow(launch()));
	}

	/**
	 * The choice screens ignore a tap within a second of the last one, counted from
	 * elapsedRealtime's zero, which on a device lies far back at boot: the user takes a second.
	 */
	static LoginSignUpActivity settle(LoginSignUpActivity activity) {
		// 1100 ms is just over the one-second guard; idling the main looper for that long moves
		// the clock the app reads, so the next tap is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return activity;
	}

	/** The launcher's first screen, then "log in" to the login choice. */
	static LoginSignUpActivity loginChoice() {
		LoginSignUpActivity login = follow(launch());
		login.findViewById(R.id.login_btn).performClick();
		// The login choice comes up as a fragment after the tap; waiting for it before settle
		// makes the clock advance count from after the switch.
		waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("LoginMethodFragment") != null);
		return settle(login);
	}

	@SuppressWarnings("unchecked")
	static <F extends Fragment> F fragment(LoginSignUpActivity activity, String tag) {
		// Waits until the fragment both exists and is resumed, so its view is built and the caller
		// can read it.
		waitFor(() -> {
			Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.isResumed();
		});
		// The unchecked cast lets callers assign straight to the fragment's type; a tag paired
		// with the wrong type fails with ClassCastException at the caller's assignment.
		return (F) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Fills what the social account left open on the confirmation screen, as a user does, and creates the account. */
	static void completeAndCreate(SignUpWithSocialAccountConfirmationFragment confirm) {
		((EditText) confirm.getView().findViewById(R.id.company_edit)).setText("Acme Logistics");
		((EditText) confirm.getView().findViewById(R.id.title_edit)).setText("Manager");
		// Tapping the phone type opens the type dialog, and choosing a type then opens the country
		// dialog, so the waits follow that order.
		confirm.phoneType.performClick();
		waitFor(() -> confirm.getChildFragmentManager().findFragmentByTag("PhoneTypeDialogFragment") != null);
		AlertDialog types = (AlertDialog) ((DialogFragment) confirm.getChildFragmentManager().findFragmentByTag("PhoneTypeDialogFragment")).getDialog();
		// Picks the first phone type in the dialog's list.
		types.getListView().performItemClick(null, 0, 0);
		waitFor(() -> confirm.getChildFragmentManager().findFragmentByTag("SelectCountryDialogFragment") != null);
		ListView countries = ((DialogFragment) confirm.getChildFragmentManager().findFragmentByTag("SelectCountryDialogFragment")).getView().findViewById(R.id.lvCountries);
		// Scans the country adapter for the IL entry and taps it, so the list must contain IL.
		for (int i = 0; ; i++)
			if ("IL".equals(((Country) countries.getAdapter().getItem(i)).twoLetterName)) {
				countries.performItemClick(null, i, i);
				break;
			}
		// The number is typed only after the country has been chosen.
		confirm.phone.setText("541234567");
		confirm.getView().findViewById(R.id.create_account).performClick();
	}
}
