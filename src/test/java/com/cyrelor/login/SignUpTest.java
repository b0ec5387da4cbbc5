/*
 * Drives e-mail sign-up through the fragments of LoginSignUpActivity, each found by its tag: the
 * personal data form, SignUpWithEmailPassFragment for the password, SignUpAvatarFragment for the
 * picture, and then the main screen. The helpers build on each other in that order,
 * personalDataForm, fillPersonalData, toPasswordScreen, createAccount and chooseAvatarSource, and
 * each one expects the screen the previous one leaves. The backend checks the data, and failNext
 * makes a single call fail so that a retry can be tested. MediaScan answers the media store's file
 * scan in the camera test.
 */
package com.cyrelor.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.TestAccounts;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up with e-mail, from the launcher to the main screen. */
public class SignUpTest extends LoginTestBase {

	static LoginSignUpActivity personalDataForm() {
		// With no saved token the launcher opens the sign-in choice; the e-mail button there opens
		// the personal data form.
		LoginSignUpActivity a = follow(launch());
		tap(a, R.id.email_btn);
		return a;
	}

	static Fragment fragment(LoginSignUpActivity a, String tag) {
		return a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Fills the personal data as a user does, picking the company, phone type and country from their lists. */
	static void fillPersonalData(LoginSignUpActivity a, String email) throws Exception {
		// "acme" has to produce exactly one company suggestion from the backend; the server later
		// reports the picked company as "Acme Logistics".
		pickOnlySuggestion((AutoCompleteTextView) a.findViewById(R.id.company_edit), "acme");
		type(a, R.id.title_edit, "Buyer");
		type(a, R.id.first_name_edit, "Rina");
		type(a, R.id.last_name_edit, "Tal");
		type(a, R.id.email_edit, email);
		tap(a, R.id.phone_type_edit);
		// The phone types show in an AlertDialog; item 0 is the one the full sign-up test reads
		// back as "Mobile".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// The country picker is a child of the name fragment, so it is looked up through that
		// fragment's child manager and not the activity's.
		DialogFragment countries = (DialogFragment) fragment(a, "SignUpWithEmailNameFragment")
				.getChildFragmentManager().findFragmentByTag("SelectCountryDialogFragment");
		((EditText) countries.getDialog().findViewById(R.id.etCountrySearch)).setText("Israel");
		ListView list = (ListView) countries.getDialog().findViewById(R.id.lvCountries);
		// The filter has to leave a single row; clicking it fills the code field with "IL (+972)".
		waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// With the country code picked above, the server stores this number as "+972-501234567".
		type(a, R.id.phone_edit, "501234567");
	}

	static void toPasswordScreen(LoginSignUpActivity a) {
		tap(a, R.id.next_btn);
		// The password fragment appears only after the form is accepted, so the test waits for its
		// tag before typing passwords.
		waitFor(() -> fragment(a, "SignUpWithEmailPassFragment") != null);
	}

	static void createAccount(LoginSignUpActivity a, String password, String confirm) {
		type(a, R.id.pass_edit, password);
		type(a, R.id.confirm_pass_edit, confirm);
		// Nothing waits here: callers either read the field errors right away or wait for the
		// avatar fragment.
		tap(a, R.id.create_account);
	}

	/** Taps a source in the avatar screen's chooser (1 camera, 2 library) and returns the request. */
	static IntentForResult chooseAvatarSource(LoginSignUpActivity a, int item) {
		// The avatar fragment appears only once the server has accepted the sign-up; its source
		// chooser is a child fragment tagged SelectAvatarDialog.
		waitFor(() -> fragment(a, "SignUpAvatarFragment") != null);
		Fragment chooser = fragment(a, "SignUpAvatarFragment").getChildFragmentManager().findFragmentByTag("SelectAvatarDialog");
		ListView options = (ListView) chooser.getView().findViewById(R.id.options);
		// The click passes the item's own row view, with the item index as both position and id.
		options.performItemClick(options.getAdapter().getView(item, null, options), item, item);
		// Returns the request the chooser started for a result: the library sends
		// ACTION_GET_CONTENT, and the camera sends an intent carrying EXTRA_OUTPUT.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void aTurnWhileThePhoneTypeOrCountryListShowsStartsAgainFromTheSignUpChoice() {
		LoginSignUpActivity a = personalDataForm();
		tap(a, R.id.phone_type_edit);
		// The recreated screen doesn't restore the form, so the e-mail button shows again; the
		// same is then checked with the country list open.
		a = rotate(a);
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.email_btn).getVisibility());
		tap(a, R.id.email_btn);
		tap(a, R.id.phone_country_code_edit);
		a = rotate(a);
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.email_btn).getVisibility());
	}

	@Test
	public void signUpWithEmailTheWholeWay() throws Exception {
		LoginSignUpActivity a = personalDataForm();
		String email = TestAccounts.uniqueEmail();
		fillPersonalData(a, email);
		assertEquals("Mobile", ((EditText) a.findViewById(R.id.phone_type_edit)).getText().toString());
		assertEquals("IL (+972)", ((EditText) a.findViewById(R.id.phone_country_code_edit)).getText().toString());
		type(a, R.id.et_referral_code, "DANA1");
		// Tapping the mailing-list row leaves MailList false on the server, as the end of the test
		// asserts.
		tap(a, R.id.mail_list_ll);
		toPasswordScreen(a);
		createAccount(a, "secret12", "secret12");
		IntentForResult pick = chooseAvatarSource(a, 2);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File jpeg = new File(a.getCacheDir(), "picked.jpg");
		// A two-colour picture, 120 by 80 and saved as JPEG in the cache dir, plays the picture
		// picked from the library.
		BufferedImage photo = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 120; x++)
			for (int y = 0; y < 80; y++)
				photo.setRGB(x, y, x < 60 ? 0x2E86DE : 0xF2B600);
		ImageIO.write(photo, "jpg", jpeg);
		// The library answers with the file's Uri as its data, which the screen hands to the crop
		// screen's request.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		idle();

		// The crop library's own screen runs; its Done answers the sign-up screen.
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		// setup() takes the crop screen through create to visible; Done is tapped only after the
		// dialog shown at its start has closed.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		Dialog preparing = ShadowDialog.getLatestDialog();
		waitFor(() -> !preparing.isShowing());
		tap(cropper, com.soundcloud.android.crop.R.id.btn_done);
		waitFor(cropper::isFinishing);
		// The crop screen's own result code and intent go back to the sign-up screen's pending
		// request, as the system would pass them.
		shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		idle();
		// The crop screen's default square is 4/5 of the short side.
		assertEquals(64, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.avatar)).getDrawable()).getBitmap().getWidth());

		tap(a, R.id.next_btn);
		SWAGClientMainActivity main = follow(a);
		// The test waits for pref_set_avatar before reading the profile, so that the image hash is
		// already stored.
		waitFor(() -> Prefs.getBooleanProperty(main, "pref_set_avatar"));
		// The profile call uses the shared token, so it is set to the token the new user's login
		// saved.
		WebServiceInteraction.token = Prefs.getStringProperty(main, "pref_last_token");
		UserProfile me = UserModule.getUserProfile().Data;
		assertEquals(email, me.Email);
		assertEquals("Acme Logistics", me.CompanyName);
		assertEquals("+972-501234567", me.Phone);
		assertTrue(me.IsPhoneMobile);
		assertFalse(me.MailList);
		// Fetches the stored picture from the backend by user id and image hash; a 64 by 64 size
		// shows the square crop was uploaded.
		BufferedImage stored = ImageIO.read(new URL(server.url() + "/api/images/users/" + me.Id + "/" + me.ImageHash));
		assertEquals(64, stored.getWidth());
		assertEquals(64, stored.getHeight());
	}

	@Test
	public void emptyOrMalformedFieldsShowTheirMessages() {
		LoginSignUpActivity a = personalDataForm();
		// Two digits are too few for a phone, so this field shows error_phone instead of the
		// "required" message the empty fields show.
		type(a, R.id.phone_edit, "12");
		tap(a, R.id.next_btn);
		// Focus goes to the first invalid field, company, whose error shows once it loses focus.
		assertTrue(a.findViewById(R.id.company_edit).hasFocus());
		assertEquals(a.getString(R.string.error_title_required), error(a, R.id.title_edit));
		assertEquals(a.getString(R.string.error_first_name_required), error(a, R.id.first_name_edit));
		assertEquals(a.getString(R.string.error_email_required), error(a, R.id.email_edit));
		assertEquals(a.getString(R.string.error_phone_type_required), error(a, R.id.phone_type_edit));
		assertEquals(a.getString(R.string.error_phone_country_code_required), error(a, R.id.phone_country_code_edit));
		assertEquals(a.getString(R.string.error_phone), error(a, R.id.phone_edit));
		// Next stays enabled after a failed check, so the user can correct the fields and try
		// again.
		assertTrue(a.findViewById(R.id.next_btn).isEnabled());
	}

	@Test
	public void anEmailTakenByACustomerOffersLoginOneOfAnotherRoleOnlyTellsSo() {
		LoginSignUpActivity a = personalDataForm();
		// gil is the seeded geek, so this e-mail belongs to a user of another role.
		type(a, R.id.email_edit, "gil@example.com");
		tap(a, R.id.next_btn);
		assertEquals("This e-mail is registered with another role", message(shownDialog()));
		// With the negative button hidden, the dialog offers no login for the other role.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog().dismiss();
		type(a, R.id.email_edit, "dana@example.com");
		tap(a, R.id.next_btn);
		assertEquals("A user with this e-mail already exists", message(shownDialog()));
		// For a customer's e-mail the positive button opens login, which shows as
		// SecondLoginFragment.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(fragment(a, "SecondLoginFragment"));
	}

	@Test
	public void anUnknownInviteCodeIsMarkedOnItsField() {
		LoginSignUpActivity a = personalDataForm();
		type(a, R.id.email_edit, TestAccounts.uniqueEmail());
		type(a, R.id.et_referral_code, "NOSUCHCODE");
		tap(a, R.id.next_btn);
		// The server checks the code, so the test waits for the field's error and then makes sure
		// the password step never opened.
		waitFor(() -> error(a, R.id.et_referral_code) != null);
		assertEquals(a.getString(R.string.invalid_invitation_code), error(a, R.id.et_referral_code));
		assertNull(fragment(a, "SignUpWithEmailPassFragment"));
	}

	@Test
	public void passwordsMustFollowTheRuleAndBeEqualAndARefusedSignUpCanBeRetried() throws Exception {
		LoginSignUpActivity a = personalDataForm();
		fillPersonalData(a, TestAccounts.uniqueEmail());
		toPasswordScreen(a);
		createAccount(a, "abc", "abc");
		// "abc" fails the password rule on the first field; a mismatch between the two fields is
		// then marked on the confirm field.
		assertEquals(a.getString(R.string.error_pass), error(a, R.id.pass_edit));
		createAccount(a, "secret12", "secret13");
		assertEquals(a.getString(R.string.error_pass_dont_match), error(a, R.id.confirm_pass_edit));
		// The next SignUp call answers with code 101 and this message, which the screen shows in a
		// dialog, keeping create_account enabled for a retry.
		server.failNext("/api/user/SignUp", "101", "E-mail and password are required");
		createAccount(a, "secret12", "secret12");
		assertEquals("E-mail and password are required", message(shownDialog()));
		assertTrue(a.findViewById(R.id.create_account).isEnabled());
		dialog().dismiss();
		tap(a, R.id.create_account);
		waitFor(() -> fragment(a, "SignUpAvatarFragment") != null);
	}

	/** The media provider's file scan, which starting a camera calls and Robolectric lacks; it answers with the file's Uri. */
	public static class MediaScan extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers the scan call by wrapping the file path it is given as a file Uri under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String file, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
			return scanned;
		}
		/**
		 * The other operations answer null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void aCameraPhotoGoesToTheCrop() throws Exception {
		// Registers MediaScan under the media store's authority, so the camera start finds a
		// provider for its scan call.
		Robolectric.buildContentProvider(MediaScan.class).create(MediaStore.AUTHORITY);
		LoginSignUpActivity a = personalDataForm();
		fillPersonalData(a, TestAccounts.uniqueEmail());
		toPasswordScreen(a);
		createAccount(a, "secret12", "secret12");
		// The camera writes its photo where it was asked to and answers without data.
		IntentForResult shot = chooseAvatarSource(a, 1);
		// The camera request carries the output Uri; the test writes a 40 by 30 JPEG there, as a
		// camera would.
		Uri photo = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
		// With null data the screen has to use the Uri it asked for, and the crop request's data
		// is checked to be that same Uri.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		idle();
		assertEquals(photo, shadowOf(a).getNextStartedActivityForResult().intent.getData());
	}
}
