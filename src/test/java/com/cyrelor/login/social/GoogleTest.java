/*
 * Drives the Google sign-up and login paths of the login screens, using the shared steps of
 * SocialScreens. Each test sets the signed-in Google account through Plus.setSignedInAccount, taps
 * the Google button on the sign-up or login choice, and follows the screens that open: the
 * confirmation form, the avatar step and the main screen. The tests check what the app stores
 * afterwards, such as the login method preference. They also check what it holds back, such as a
 * sign-up with company, title or phone left empty. The base class clears the signed-in account
 * after each test.
 */
package com.cyrelor.login.social;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.TestAccounts;
import com.cyrelor.login.LoginSignUpActivity;
import com.cyrelor.login.SignUpAvatarFragment;
import com.cyrelor.login.SignUpWithSocialAccountConfirmationFragment;
import com.cyrelor.utils.controls.dialogs.SocialSelectAvatarDialog;
import com.cyrelor.utils.entities.AuthMethod;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.google.android.gms.plus.Plus;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login and sign-up with Google, through the GoogleApiClient, Plus and GoogleAuthUtil stand-ins. */
public class GoogleTest extends SocialScreens {

	@Test
	public void signUpConfirmsTheAccountThenOffersTheGooglePhotoAndOpensTheMainScreen() {
		String email = TestAccounts.uniqueEmail();
		Plus.setSignedInAccount(email, "Gail", "Ray");
		LoginSignUpActivity login = signUpChoice();
		login.findViewById(R.id.gmail_btn).performClick();
		SignUpWithSocialAccountConfirmationFragment confirm = fragment(login, "SignUpWithSocialAccountConfirmationFragment");
		assertEquals(login.getString(R.string.google_sign_up_title), ((TextView) confirm.getView().findViewById(R.id.text_under_logo)).getText().toString());
		// The e-mail comes from the Google account.
		assertEquals(email, confirm.email.getText().toString());
		// The field is locked, so the sign-up can't go out under another address.
		assertFalse(confirm.email.isEnabled());
		assertEquals("Gail", confirm.first.getText().toString());
		// The Google account supplies none of company, title or phone; completeAndCreate fills
		// them, picks the phone type and country, and taps create.
		completeAndCreate(confirm);
		SignUpAvatarFragment avatar = fragment(login, "SignUpAvatarFragment");
		// The avatar step opens SocialSelectAvatarDialog as a child fragment of
		// SignUpAvatarFragment, and its options list holds the picture choices.
		ListView choice = avatar.getChildFragmentManager().findFragmentByTag(SocialSelectAvatarDialog.TAG).getView().findViewById(R.id.options);
		choice.performItemClick(null, 3, 3); // the network's picture: the stand-in's person has none
		// With no picture to take, the app only shows a toast and leaves the avatar step open, so
		// the next button still works.
		assertEquals("No images found", ShadowToast.getTextOfLatestToast());
		avatar.getView().findViewById(R.id.next_btn).performClick();
		// follow returns the activity the login screen started, here the main screen, once sign-up
		// is done.
		follow(login);
		// The stored login method is the AuthMethod name the account was created with.
		assertEquals("GooglePlus", Prefs.getStringProperty(login, "pref_login_method"));
	}

	@Test
	public void loginOpensTheMainScreenForAnAccountThatSignedUpWithGoogle() throws Exception {
		String email = TestAccounts.uniqueEmail();
		// Registers the account with the server directly, under the "google:" prefixed id, so the
		// login path meets an existing Google account without going through sign-up.
		UserModule.socialSignUp("google:" + email, AuthMethod.GooglePlus, TestAccounts.customer(email), UUID.randomUUID().toString());
		// Uses the same address as the registration, so the app's lookup for this Google account
		// finds it.
		Plus.setSignedInAccount(email, "Dana", "Levi");
		LoginSignUpActivity login = loginChoice();
		login.findViewById(R.id.gmail_btn).performClick();
		SWAGClientMainActivity main = follow(login);
		assertEquals("GooglePlus", Prefs.getStringProperty(main, "pref_login_method"));
	}

	@Test
	public void withNoGoogleAccountCancellingTheAccountChooserClosesSigningIn() {
		LoginSignUpActivity login = loginChoice();
		login.findViewById(R.id.gmail_btn).performClick();
		Dialog signingIn = ShadowDialog.getLatestDialog();
		assertTrue(signingIn.isShowing());
		// No account is set here, so the Google client asks for an account chooser through an
		// intent sender; the test waits for that request before answering it.
		waitFor(() -> shadowOf(login).getLastIntentSenderRequest() != null);
		// Answers the chooser with RESULT_CANCELED under its own request code, as the system would
		// when the user backs out.
		shadowOf(login).callOnActivityResult(shadowOf(login).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		assertFalse(signingIn.isShowing());
		// No token was saved, so the app holds no session.
		assertEquals("", Prefs.getStringProperty(login, "pref_last_token"));
	}

	@Test
	public void confirmationKeepsTheAccountUntilCompanyTitleAndPhoneAreGiven() {
		Plus.setSignedInAccount(TestAccounts.uniqueEmail(), "Gail", "Ray");
		LoginSignUpActivity login = signUpChoice();
		login.findViewById(R.id.gmail_btn).performClick();
		SignUpWithSocialAccountConfirmationFragment confirm = fragment(login, "SignUpWithSocialAccountConfirmationFragment");
		Button create = confirm.getView().findViewById(R.id.create_account);
		create.performClick();
		// Create stays disabled while the e-mail is checked; once it is enabled again, the field
		// errors below have been set.
		waitFor(create::isEnabled); // the e-mail is checked with the server first
		assertEquals(login.getString(R.string.error_company_required), ((TextView) confirm.getView().findViewById(R.id.company_edit)).getError().toString());
		assertEquals(login.getString(R.string.error_title_required), ((TextView) confirm.getView().findViewById(R.id.title_edit)).getError().toString());
		assertEquals(login.getString(R.string.error_phone_required), confirm.phone.getError().toString());
		// The avatar step never opened, so the empty fields kept the user on the form.
		assertNull(login.getSupportFragmentManager().findFragmentByTag("SignUpAvatarFragment"));
	}
}
