/*
 * Static steps that act on screens as a user would: they find views by id, type into them, tap
 * with the main looper run before and after, and read field errors and alert dialogs through
 * Robolectric shadows. emailLoginForm and logIn chain these steps into the route from launch to a
 * submitted login.
 */
package com.cyrelor.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.cyrelor.AppTestBase;
import com.cyrelor.R;

import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Screen steps shared by the login and sign-up tests. */
abstract class LoginTestBase extends AppTestBase {

	static void idle() {
		// Runs every task already queued on the main looper, so whatever a click posted is done
		// before the next step looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A user's tap. The select-method screens drop taps that come within a second of the last
	 * one, counted from boot: Robolectric's clock starts near 0, a device has been up longer.
	 */
	static void tap(Activity a, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.findViewById(id).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String error(Activity a, int id) {
		CharSequence e = ((TextView) a.findViewById(id)).getError();
		// Returns null when the field shows no error, so tests can assert that an error is absent.
		return e == null ? null : e.toString();
	}

	static AlertDialog dialog() {
		// The most recently created alert dialog, which may already be dismissed, or null if none
		// was made.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for an alert dialog to show (web calls run on background threads). */
	static AlertDialog shownDialog() {
		// Polls until the latest dialog is both present and showing, since an earlier dismissed
		// one would otherwise satisfy the check.
		waitFor(() -> dialog() != null && dialog().isShowing());
		return dialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** From the launcher to the e-mail login form. */
	static LoginSignUpActivity emailLoginForm() {
		// The login route taps login_btn before email_btn, while SignUpTest taps email_btn
		// straight from the launch screen.
		LoginSignUpActivity a = follow(launch());
		tap(a, R.id.login_btn);
		tap(a, R.id.email_btn);
		return a;
	}

	static void logIn(LoginSignUpActivity a, String email, String password) {
		type(a, R.id.email_edit, email);
		type(a, R.id.password_edit, password);
		tap(a, R.id.go_btn);
	}
}
