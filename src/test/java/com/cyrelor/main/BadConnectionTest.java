/*
 * Checks that with the backend stopped, opening the profile from the drawer brings up
 * BadConnectionFragment. It checks that "try again" keeps that screen while the server is still
 * down. After the server restarts, one more tap removes it and the profile shows the user's
 * e-mail. The restart sits in a finally block so the server comes back for later tests even when
 * an assertion fails.
 */
package com.cyrelor.main;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.utils.controls.dialogs.BadConnectionFragment;
import com.cyrelor.utils.webserviceinteraction.UserModule;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A call with the backend down shows the bad connection screen; "try again" once it is back recovers. */
public class BadConnectionTest extends MainScreenBase {

	static Fragment badConnection(SWAGClientMainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag(BadConnectionFragment.class.getSimpleName());
	}

	@Test
	public void theProfileAsksAgainOnceTheBackendIsBack() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		// Reads the e-mail while the server is still up, to compare with the profile once it
		// recovers.
		String email = as(customerToken(), () -> UserModule.getUserProfile().Data.Email);
		server.stop();
		try {
			main.findViewById(R.id.left_button_drawer).performClick();
			((ListView) main.findViewById(R.id.menu_listview)).performItemClick(null, 1, 1);
			waitFor(() -> badConnection(main) != null && badConnection(main).isResumed());
			View screen = badConnection(main).getView();
			View tryAgain = screen.findViewById(R.id.try_again);

			tryAgain.performClick();
			// The button is disabled while the retry runs; enabled again means the retry came back
			// and failed.
			waitFor(() -> tryAgain.isEnabled());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.bad_connection_iv).getVisibility());
			assertTrue(badConnection(main).isResumed());
		} finally {
			server.restart();
		}
		badConnection(main).getView().findViewById(R.id.try_again).performClick();
		// The fragment is removed only when the retry succeeds.
		waitFor(() -> badConnection(main) == null);
		Fragment profile = main.getSupportFragmentManager().findFragmentByTag("ProfileDrawerFragment");
		waitFor(() -> email.equals(((TextView) profile.getView().findViewById(R.id.user_email)).getText().toString()));
	}
}
