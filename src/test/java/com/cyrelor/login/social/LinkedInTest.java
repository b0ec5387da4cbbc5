/*
 * Follows LinkedIn sign-in through LinkedInUtils.LinkedInLoginActivity, whose WebView loads
 * LinkedIn's authorisation page. authorisationPage taps the LinkedIn button, follows to that
 * activity and checks the URL it loaded. The tests then play the redirect back or the back key.
 * They check that the app shows its error toast, closes the progress dialog and leaves the user on
 * the choice screen.
 */
package com.cyrelor.login.social;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;

import com.cyrelor.R;
import com.cyrelor.login.LoginSignUpActivity;
import com.cyrelor.utils.LinkedInUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LinkedIn through the project's own WebView authorisation. The token and profile requests
 * go to LinkedIn's fixed addresses, which can't be had, so these follow the flow up to them.
 */
public class LinkedInTest extends SocialScreens {

	/** Taps LinkedIn and brings up the authorisation page: LinkedIn's with this app's client id. */
	private static LinkedInUtils.LinkedInLoginActivity authorisationPage(LoginSignUpActivity login) {
		login.findViewById(R.id.linked_in_btn).performClick();
		LinkedInUtils.LinkedInLoginActivity page = follow(login);
		// The shadow WebView keeps the last URL the page was asked to load, without fetching it.
		Uri url = Uri.parse(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("www.linkedin.com", url.getHost());
		// The client_id parameter must be the app's LINKED_IN_API_KEY string.
		assertEquals(login.getString(R.string.LINKED_IN_API_KEY), url.getQueryParameter("client_id"));
		return page;
	}

	@Test
	public void loginRedirectFromAnotherAuthorisationIsRefused() {
		LoginSignUpActivity login = loginChoice();
		LinkedInUtils.LinkedInLoginActivity page = authorisationPage(login);
		Dialog signingIn = ShadowDialog.getLatestDialog();
		assertTrue(signingIn.isShowing());
		WebView web = page.findViewById(R.id.web_view);
		// Reads redirect_uri and state from the URL the page asked for, so the redirect below
		// matches it except where the test changes it.
		Uri asked = Uri.parse(shadowOf(web).getLastLoadedUrl());
		// LinkedIn's site sends the browser back to the redirect address with a code and the state
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				asked.getQueryParameter("redirect_uri") + "?code=c0de&state=" + asked.getQueryParameter("state") + "x"));
		// The appended "x" makes the returned state differ from the one asked for; the client
		// still takes over the URL (returns true) and finishes the page without going on to the
		// token request.
		assertTrue(page.isFinishing());
		// The progress dialog closes after the page finishes rather than at once, so the test
		// waits for it.
		waitFor(() -> !signingIn.isShowing());
		assertEquals("LinkedIn error, try again!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheAuthorisationPageOnSignUpReturnsToTheChoice() {
		LoginSignUpActivity login = signUpChoice();
		LinkedInUtils.LinkedInLoginActivity page = authorisationPage(login);
		// Leaving with back counts as a failed authorisation and gives the same toast as the
		// refused redirect.
		page.onBackPressed();
		assertEquals("LinkedIn error, try again!", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The sign-up choice fragment is resumed again, so the user can pick another method.
		assertTrue(login.getSupportFragmentManager().findFragmentByTag("FirstSignUpFragment").isResumed());
	}
}
