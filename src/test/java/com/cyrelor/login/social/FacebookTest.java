/*
 * Covers Facebook login and sign-up on the social screens. Each test sets the account
 * FacebookSdk.setSignedInAccount reports, or sets none, then opens the login or sign-up choice and
 * taps the Facebook button. Results are read from the prefs, from the screens that show and,
 * through as(), from the server's view of each user. A new e-mail goes through the confirmation
 * and avatar fragments, while a customer's e-mail logs in directly. With no account, no e-mail or
 * an unlinked account, no main screen is started; the last two also show a dialog.
 */
package com.cyrelor.login.social;

import android.app.AlertDialog;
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
import com.cyrelor.utils.login.SignUpAvatarFragmentBase;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.GeekModule;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Login and sign-up with Facebook, through the sign-in stand-in. */
public class FacebookTest extends SocialScreens {

	@Test
	public void signUpConfirmsTheAccountThenTakesTheAvatarAndOpensTheMainScreen() throws Exception {
		String email = TestAccounts.uniqueEmail();
		String inviter = TestAccounts.signUp(TestAccounts.uniqueEmail());
		// The inviter's referral code is read with the inviter's token; entering it below should
		// later raise that user's invited count to 1.
		String code = as(inviter, () -> UserModule.getUserProfile().Data.referralCode);
		FacebookSdk.setSignedInAccount(email, "Fay", "Brook");
		LoginSignUpActivity login = signUpChoice();
		login.findViewById(R.id.facebook_btn).performClick();
		// The confirmation fragment is filled from the Facebook account, with the e-mail locked so
		// that it matches the social login.
		SignUpWithSocialAccountConfirmationFragment confirm = fragment(login, "SignUpWithSocialAccountConfirmationFragment");
		assertEquals(login.getString(R.string.facebook_sign_up_title), ((TextView) confirm.getView().findViewById(R.id.text_under_logo)).getText().toString());
		assertEquals(email, confirm.email.getText().toString());
		assertFalse(confirm.email.isEnabled());
		assertEquals("Brook", confirm.last.getText().toString());
		confirm.invitationCode.setText(code);
		confirm.getView().findViewById(R.id.mail_list_ll).performClick();
		completeAndCreate(confirm);
		SignUpAvatarFragment avatar = fragment(login, "SignUpAvatarFragment");
		ListView choice = avatar.getChildFragmentManager().findFragmentByTag(SocialSelectAvatarDialog.TAG).getView().findViewById(R.id.options);
		choice.performItemClick(null, 3, 3); // the network's picture, which this machine can't fetch
		avatar.getView().findViewById(R.id.next_btn).performClick();
		// follow fails the test unless the main screen is what the login screen started.
		SWAGClientMainActivity main = follow(login);
		assertEquals("Facebook", Prefs.getStringProperty(login, "pref_login_method"));
		// Reads the invited count as the inviter, through the geek module's call.
		assertEquals(1, (int) as(inviter, () -> GeekModule.getInvitedUsersCount().Data.numberOfClients));
		assertFalse(as(Prefs.getStringProperty(main, "pref_last_token"), () -> UserModule.getUserProfile().Data.MailList));
		// "Next" came before the picture: nothing went up in its place.
		waitFor(() -> !running(SignUpAvatarFragmentBase.class.getName()));
		// As the new user, the server reports no image hash, so no picture was stored.
		assertNull(as(Prefs.getStringProperty(main, "pref_last_token"), () -> UserModule.getUserProfile().Data.ImageHash));
	}

	@Test
	public void loginOpensTheMainScreenForAnAccountThatSignedUpWithFacebook() throws Exception {
		String email = TestAccounts.uniqueEmail();
		// Creates the user on the server as a Facebook sign-up, keyed by "fb:" plus the e-mail, so
		// the login below finds a linked account.
		UserModule.socialSignUp("fb:" + email, AuthMethod.Facebook, TestAccounts.customer(email), UUID.randomUUID().toString());
		FacebookSdk.setSignedInAccount(email, "Dana", "Levi");
		LoginSignUpActivity login = loginChoice();
		login.findViewById(R.id.facebook_btn).performClick();
		SWAGClientMainActivity main = follow(login);
		assertEquals("Facebook", Prefs.getStringProperty(main, "pref_login_method"));
	}

	@Test
	public void signUpWithTheEmailOfACustomerLogsThatCustomerIn() {
		// dana is an existing customer, so sign-up logs her in without showing the confirmation
		// fragment.
		FacebookSdk.setSignedInAccount("dana@example.com", "Dana", "Levi");
		LoginSignUpActivity login = signUpChoice();
		login.findViewById(R.id.facebook_btn).performClick();
		SWAGClientMainActivity main = follow(login);
		assertNull(login.getSupportFragmentManager().findFragmentByTag("SignUpWithSocialAccountConfirmationFragment"));
		assertEquals("Facebook", Prefs.getStringProperty(main, "pref_login_method"));
	}

	@Test
	public void withNoFacebookAccountTheLoginIsCancelledAndTheChoiceStays() {
		LoginSignUpActivity login = loginChoice();
		login.findViewById(R.id.facebook_btn).performClick();
		// The condition holds at once, so this just idles the main looper once before the checks.
		waitFor(() -> true);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No next screen, no dialog and no saved token: the cancel leaves the login choice as it
		// was.
		assertEquals("", Prefs.getStringProperty(login, "pref_last_token"));
	}

	@Test
	public void anAccountWithholdingItsEmailIsToldToSignUpWithEmail() {
		// An account with a null e-mail can't be signed up, so the screen shows the error asking
		// for e-mail sign-up.
		FacebookSdk.setSignedInAccount(null, "Fay", "Brook");
		LoginSignUpActivity login = signUpChoice();
		login.findViewById(R.id.facebook_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.error_facebook_email_empty), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void loginWithAnUnlinkedAccountShowsTheServersAnswer() {
		// A fresh e-mail with no linked account: the server's refusal shows as the dialog text,
		// and no token is saved.
		FacebookSdk.setSignedInAccount(TestAccounts.uniqueEmail(), "Fay", "Brook");
		LoginSignUpActivity login = loginChoice();
		login.findViewById(R.id.facebook_btn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No account is linked to this Facebook login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", Prefs.getStringProperty(login, "pref_last_token"));
	}
}
