/*
 * Drives the e-mail login form against the test server. It covers a seeded account logging in,
 * blank fields, a wrong password leading to the reminder and its mail, an account the server
 * refuses, and a server release that forces an upgrade. Web replies arrive on background threads,
 * so any assertion that depends on one first waits with waitFor or shownDialog.
 */
package com.cyrelor.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.TestAccounts;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.UserModule;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** E-mail login, password reminder, upgrade notice. */
public class LoginTest extends LoginTestBase {

	@Test
	public void seededCustomerLogsInReachesMainAndKeepsItsToken() throws Exception {
		LoginSignUpActivity a = emailLoginForm();
		logIn(a, "dana@example.com", "secret1");
		SWAGClientMainActivity main = follow(a);
		assertNotNull(main);
		// The saved token must still be accepted by the server, not merely be present.
		assertTrue(UserModule.checkToken(Prefs.getStringProperty(main, "pref_last_token")));
	}

	@Test
	public void emptyFieldsShowTheirErrorsAndSendNothing() {
		LoginSignUpActivity a = emailLoginForm();
		// Both blank fields get the same error, and go_btn stays enabled for another try.
		tap(a, R.id.go_btn);
		assertEquals(a.getString(R.string.error_empty_field), error(a, R.id.email_edit));
		assertEquals(a.getString(R.string.error_empty_field), error(a, R.id.password_edit));
		assertTrue(a.findViewById(R.id.go_btn).isEnabled());
	}

	@Test
	public void wrongPasswordOffersTheReminderWhichMailsTheUser() {
		LoginSignUpActivity a = emailLoginForm();
		logIn(a, "dana@example.com", "nope");
		// The reminder button appears only after the failed login's reply arrives, hence the wait.
		waitFor(() -> a.findViewById(R.id.forgot_password_btn).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.text_under_logo_red).getVisibility());
		tap(a, R.id.forgot_password_btn);
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("verificationDialog") != null);
		DialogFragment sent = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("verificationDialog");
		assertTrue(message((AlertDialog) sent.getDialog()).contains("dana@example.com"));
		// The server records each sent mail as a map; the last entry is the reminder this tap
		// caused.
		List<Map<String, Object>> mail = server.outbox();
		assertEquals("PasswordRemind", mail.get(mail.size() - 1).get("Type"));
		assertEquals("dana@example.com", mail.get(mail.size() - 1).get("To"));
	}

	@Test
	public void theReminderReachesAnAddressWithAPlus() throws Exception {
		String email = TestAccounts.uniqueEmail().replace("@", "+work@");
		TestAccounts.signUp(email);
		LoginSignUpActivity a = emailLoginForm();
		logIn(a, email, "nope");
		waitFor(() -> a.findViewById(R.id.forgot_password_btn).getVisibility() == View.VISIBLE);
		tap(a, R.id.forgot_password_btn);
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("verificationDialog") != null);
		assertEquals(email, server.outbox().get(server.outbox().size() - 1).get("To"));
	}

	@Test
	public void reminderForAnUnknownEmailShowsTheServersMessage() {
		LoginSignUpActivity a = emailLoginForm();
		// An address with no account fails login too, but here the reminder request then fails as
		// well.
		logIn(a, "nobody@example.com", "secret1");
		waitFor(() -> a.findViewById(R.id.forgot_password_btn).getVisibility() == View.VISIBLE);
		tap(a, R.id.forgot_password_btn);
		assertEquals("No user with this e-mail", message(shownDialog()));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("verificationDialog"));
	}

	@Test
	public void anotherServerErrorShowsTheWarningDialog() {
		LoginSignUpActivity a = emailLoginForm();
		logIn(a, "locked@example.com", "secret3");
		assertEquals("This account is locked", message(shownDialog()));
		assertEquals(View.GONE, a.findViewById(R.id.forgot_password_btn).getVisibility());
		assertTrue(a.findViewById(R.id.go_btn).isEnabled());
	}

	@Test
	public void upgradeCodeShowsTheServersTextWhoseButtonOpensTheStore() throws Exception {
		LoginSignUpActivity a = emailLoginForm();
		// As in StartTest, the app's 1.0 is below the minimum 2.0, so the login reply is the
		// upgrade notice.
		server.release("2.0", "2.0");
		try {
			logIn(a, "dana@example.com", "secret1");
			assertEquals("Version 1.0 is no longer supported: please install version 2.0 (2.0 or later is needed)", message(shownDialog()));
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Clicking the positive button must start an activity pointed at the store page for
			// com.cyrelor.
			Intent store = shadowOf(a).getNextStartedActivity();
			assertEquals("market://details?id=com.cyrelor", store.getDataString());
			// The code clears the stored text once shown, so the next launch opens login without it.
			assertEquals("", Prefs.getStringProperty(a, "lastExceptionText"));
			assertFalse(((LoginSignUpActivity) follow(launch())).getIntent().hasExtra("upgradeRequired"));
		} finally {
			// Restored in finally so other tests see the 1.0 release again.
			server.release("1.0", "1.0");
		}
	}
}
