/*
 * Tests the invite screen from drawer item 3. To make the joined count read 1, a second customer
 * signs up with the first one's referral code. The tests then check the sent invitation and the
 * share intent, that a malformed address is rejected, and recovery from a stopped backend through
 * the bad-connection screen. Signing the friend up makes the friend the current caller. Each test
 * therefore puts the inviting customer's token back before the app calls the backend again.
 */
package com.cyrelor.profile;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.TestAccounts;
import com.cyrelor.invite.ClientInviteFragment;
import com.cyrelor.utils.controls.dialogs.BadConnectionFragment;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Invite friends from the drawer. */
public class InviteTest extends DrawerScreenBase {

	@Test
	public void showsJoinedCountAndCodeSendsInvitationsAndSharesTheCode() throws Exception {
		signIn();
		// The token is saved before the friend's sign-up, which replaces it.
		String code = UserModule.getUserProfile().Data.referralCode, own = WebServiceInteraction.token;
		UserProfile friend = TestAccounts.customer(TestAccounts.uniqueEmail());
		friend.referralCode = code;
		UserModule.signUp(friend, "friend");
		// Restores the inviting customer as the caller, so the code and joined count are read for
		// that account.
		WebServiceInteraction.token = own;

		View v = this.<ClientInviteFragment>open(3, "ClientInviteFragment").getView();
		TextView shown = (TextView) v.findViewById(R.id.tv_swag_code), joined = (TextView) v.findViewById(R.id.tv_joined_users);
		// Both texts must be filled and the progress hidden, otherwise the asserts could read a
		// half-loaded screen.
		waitFor(() -> shown.length() > 0 && joined.length() > 0 && v.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		assertEquals(code, shown.getText().toString());
		assertEquals("1 clients joined with your code!", joined.getText().toString());

		EditText email = (EditText) v.findViewById(R.id.et_email), message = (EditText) v.findViewById(R.id.et_invite_message);
		// The trailing space is trimmed before sending: the outbox holds the address without it.
		email.setText("pal@example.com ");
		message.setText("Try it");
		click(v, R.id.btn_send_invitation);
		waitFor(() -> "Invitation has been sent successfully".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", email.getText().toString());
		Map<String, Object> sent = server.outbox().get(server.outbox().size() - 1);
		assertEquals("pal@example.com", sent.get("To"));
		assertEquals("Try it", sent.get("Body"));
		assertEquals(code, sent.get("InviteCode"));

		// Share reads the address field again, so it is refilled after the send cleared it.
		email.setText("pal@example.com");
		click(v, R.id.btn_share_your_code);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent travels wrapped inside the chooser.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Join me on Cyrelor and get tech help on demand. Use my invitation code: " + code, share.getStringExtra(Intent.EXTRA_TEXT));
		// The typed address becomes the single EXTRA_EMAIL entry.
		assertArrayEquals(new String[]{"pal@example.com"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void aMalformedAddressShowsTheAlertAndSendsNothing() throws Exception {
		View v = this.<ClientInviteFragment>open(3, "ClientInviteFragment").getView();
		// The outbox size before the tap; an unchanged size afterwards shows nothing was sent.
		int before = server.outbox().size();
		((EditText) v.findViewById(R.id.et_email)).setText("pal@example");
		click(v, R.id.btn_send_invitation);
		assertEquals(main.getString(R.string.invalid_email_address), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(before, server.outbox().size());
	}

	@Test
	public void withTheBackendDownOneTryAgainOnceItIsBackShowsTheCodeAndTheJoinedCount() throws Exception {
		signIn();
		String code = UserModule.getUserProfile().Data.referralCode, tag = BadConnectionFragment.class.getSimpleName();
		UserProfile friend = TestAccounts.customer(TestAccounts.uniqueEmail());
		friend.referralCode = code;
		as(WebServiceInteraction.token, () -> UserModule.signUp(friend, "friend"));
		// With the backend stopped, opening the invite screen ends on the bad-connection screen,
		// and open waits for that tag instead.
		server.stop();
		try {
			open(3, tag);
			// Waits until nothing from the app's package is running, so no late failure can add
			// another error screen after the count.
			waitFor(() -> !running("com.cyrelor."));
			long screens = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BadConnectionFragment).count();
			// However many calls fail, only one bad-connection screen may be shown.
			assertEquals(1, screens);
		} finally {
			// Restarted in finally so a failed assert does not leave the backend down for the
			// tests after this one.
			server.restart();
		}
		// Try again is tapped only after the restart, so its retry reaches a live backend.
		click(main.getSupportFragmentManager().findFragmentByTag(tag).getView(), R.id.try_again);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) == null);
		View v = main.getSupportFragmentManager().findFragmentByTag("ClientInviteFragment").getView();
		TextView shown = (TextView) v.findViewById(R.id.tv_swag_code);
		waitFor(() -> shown.length() > 0);
		assertEquals(code, shown.getText().toString());
		// The joined count can arrive after the code, so it is waited for on its own.
		waitFor(() -> "1 clients joined with your code!".equals(((TextView) v.findViewById(R.id.tv_joined_users)).getText().toString()));
	}
}
