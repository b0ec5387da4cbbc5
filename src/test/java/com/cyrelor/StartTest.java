/*
 * Checks where the launcher sends the user, judged by the saved token in pref_last_token. Each
 * test sets or leaves that pref, calls launch() and uses follow() to wait on the main looper until
 * LoadingActivity starts its next screen. A real token comes from TestAccounts.signUp against the
 * backend that AppTestBase starts for the class, so the route depends on the server's answer. The
 * upgrade test changes the server's release versions and sets them back in a finally block,
 * because the other tests of the class share that server.
 */
package com.cyrelor;

import android.view.View;

import com.cyrelor.login.LoginSignUpActivity;
import com.cyrelor.utils.outresourcedlibraries.SlideHolder;
import com.cyrelor.utils.prefs.Prefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch routing: LoadingActivity sends the user to login or to the main screen. */
public class StartTest extends AppTestBase {

	@Test
	public void withoutSavedTokenTheLauncherOpensTheSignInChoice() {
		// follow returns the screen that was actually started, and the assignment casts it, so the
		// test fails if the launcher opened some other screen.
		LoginSignUpActivity login = follow(launch());
		View choice = login.findViewById(R.id.email_btn);
		assertNotNull(choice);
		assertEquals(View.VISIBLE, choice.getVisibility());
	}

	@Test
	public void withAKnownTokenTheLauncherOpensTheMainScreenWithItsMap() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		assertTrue(main.findViewById(R.id.slideHolder) instanceof SlideHolder);
	}

	@Test
	public void withAKnownTokenTheLauncherOpensTheMainScreenOnce() throws Exception {
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "pref_last_token", TestAccounts.signUp(TestAccounts.uniqueEmail()));
		LoadingActivity loading = launch();
		// Waiting until no thread runs LoadingActivity code means any second start has already
		// happened by the time the checks run.
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null && !running(LoadingActivity.class.getName()));
		assertEquals(SWAGClientMainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity takes the started intents one at a time, so a second non-null
		// intent here would mean the main screen was started twice.
		assertNull(shadowOf(loading).getNextStartedActivity());
	}

	@Test
	public void withAnUnknownTokenTheLauncherOpensLogin() {
		// The server doesn't know this token, so the launcher has to fall back to login rather
		// than open the main screen.
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "pref_last_token", "no-such-token");
		LoginSignUpActivity login = follow(launch());
		assertNotNull(login);
	}

	@Test
	public void withATokenFromAVersionTheServerNoLongerTakesTheLauncherShowsTheUpgradeNotice() throws Exception {
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "pref_last_token", TestAccounts.signUp(TestAccounts.uniqueEmail()));
		// Raises the server's release to 2.0 and the oldest accepted version to 1.1, both above
		// the app's 1.0 as the expected message reads; the finally block puts back 1.0 so later
		// tests log in normally.
		server.release("2.0", "1.1");
		try {
			LoginSignUpActivity login = follow(launch());
			// The login screen is opened with upgradeRequired set, and that screen shows the alert
			// whose text is checked next.
			assertTrue(login.getIntent().getBooleanExtra("upgradeRequired", false));
			assertEquals("Version 1.0 is no longer supported: please install version 2.0 (1.1 or later is needed)",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			server.release("1.0", "1.0");
		}
	}
}
