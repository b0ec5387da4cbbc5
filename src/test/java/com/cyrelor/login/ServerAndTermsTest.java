/*
 * Tests the hidden server switch and the legal links on the login screens. changeServerDialog
 * opens the login choice, taps the login button and then sends five touch pairs at the middle of
 * the logo's top drawable. Before each pair it asserts that no dialog is showing, so the dialog
 * has to appear after the fifth tap and no earlier. A server picked from the list is saved at once
 * to the pref and to WebServiceInteraction.service_url; a typed server is saved only after it
 * answers. A turn of the device while the dialog shows returns the screen to the sign-up choice.
 */
package com.cyrelor.login;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.utils.activities.AcWebView;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Change server, terms and privacy links. */
public class ServerAndTermsTest extends LoginTestBase {

	/** From the launcher to the login choice, then five quick taps on the middle of the logo (its text's top drawable). */
	static AlertDialog changeServerDialog() {
		LoginSignUpActivity a = follow(launch());
		tap(a, R.id.login_btn);
		TextView logo = (TextView) a.findViewById(R.id.text_under_logo);
		int[] at = new int[2];
		logo.getLocationInWindow(at);
		// x is the view's horizontal middle; y adds the top padding and half the drawable's height
		// to the view's window top. For example, a view at y 100 with padding 10 and a 60-high
		// drawable gives y = 100 + 10 + 30 = 140.
		int x = at[0] + logo.getWidth() / 2, y = at[1] + logo.getPaddingTop() + logo.getCompoundDrawables()[1].getBounds().height() / 2;
		View window = a.getWindow().getDecorView();
		// Each pass checks that no dialog is showing yet, sends DOWN and then UP at the same point
		// and time, and idles the looper.
		for (int i = 0; i < 5; i++) {
			assertNull(dialog());
			long t = SystemClock.uptimeMillis();
			window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			idle();
		}
		return dialog();
	}

	static void ok(AlertDialog d) {
		// Idling after the click lets the work the click posted run before the test checks its
		// results.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aListedServerIsSavedAtOnce() {
		AlertDialog d = changeServerDialog();
		// The address field starts with the current server, which AppTestBase pointed at the
		// backend.
		assertEquals(server.url(), ((TextView) d.findViewById(R.id.ip_et)).getText().toString());
		((RadioButton) d.findViewById(R.id.live_server_link)).setChecked(true);
		ok(d);
		String live = d.getContext().getString(R.string.live_server_link);
		assertEquals(live, Prefs.getStringProperty(d.getContext(), "main_server_url"));
		assertEquals(live, WebServiceInteraction.service_url);
		assertFalse(d.isShowing());
	}

	@Test
	public void aTurnWhileTheDialogShowsStartsAgainFromTheSignUpChoice() {
		LoginSignUpActivity a = rotate((LoginSignUpActivity) changeServerDialog().getOwnerActivity());
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.email_btn).getVisibility());
	}

	@Test
	public void aCustomServerIsSavedOnlyWhenItAnswers() {
		AlertDialog d = changeServerDialog();
		TextView ip = (TextView) d.findViewById(R.id.ip_et);
		// An address that refuses the connection, as the expected toast reads, so the check fails
		// and nothing may be saved.
		ip.setText("http://127.0.0.1:1");
		ok(d);
		waitFor(() -> "Connection to the server failed!".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed check the pref and the service URL still hold the backend, and the
		// dialog stays open so the user can try again.
		assertEquals(server.url(), Prefs.getStringProperty(d.getContext(), "main_server_url"));
		assertEquals(server.url(), WebServiceInteraction.service_url);
		assertTrue(d.isShowing());

		// Reaches the running backend through its port, so this check succeeds and its value is
		// the one that gets saved.
		String other = "http://localhost:" + server.port();
		ip.setText(other);
		ok(d);
		// The save happens only after the server answers, so the test waits for the dialog to
		// close before it reads the pref.
		waitFor(() -> !d.isShowing());
		assertEquals(other, Prefs.getStringProperty(d.getContext(), "main_server_url"));
		assertEquals("Server was changed!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsAndPrivacyLinksOpenTheirPages() {
		LoginSignUpActivity a = follow(launch());
		TextView terms = (TextView) a.findViewById(R.id.terms_and_conditions);
		// The terms text holds exactly two clickable spans; the asserts below expect the terms
		// link first and the privacy link second.
		ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		String[] pages = new String[2];
		for (int i = 0; i < 2; i++) {
			// Clicking a span starts AcWebView; follow brings that screen up, and the WebView's
			// shadow reports the URL it loaded.
			links[i].onClick(terms);
			AcWebView page = follow(a);
			pages[i] = shadowOf((WebView) page.findViewById(R.id.wvFaq)).getLastLoadedUrl();
		}
		assertEquals("http://www.legal-pages.example/terms.htm", pages[0]);
		assertEquals("http://www.legal-pages.example/privacypolicy.htm", pages[1]);
	}
}
