/*
 * Tests the profile screen reached from the drawer: entering edit mode, changing and saving fields
 * and the password, field checks on save, cancel after the server refuses, company suggestions,
 * and a device turn while a picker list is open. openProfile loads the fragment into the fields
 * profile and v, and every helper reads v, so each test opens the profile first and opens it again
 * to see values read back from the server. Edit mode is detected by the edit action bar being
 * visible; save and cancel are its right and left buttons. Results are checked both on screen and
 * through UserModule calls that use the shared token.
 */
package com.cyrelor.profile;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrelor.R;
import com.cyrelor.utils.controls.countryselector.Country;
import com.cyrelor.utils.entities.UserRole;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen from the drawer. */
public class ProfileTest extends DrawerScreenBase {
	/**
	 * Replaced on each openProfile call, so the helpers always act on the most recently opened
	 * screen.
	 */
	ProfileDrawerFragment profile;
	View v;

	/**
	 * The cast throws if the id names a view that is not an EditText.
	 */
	EditText field(int id) {
		return (EditText) v.findViewById(id);
	}

	void openProfile() throws Exception {
		// open(1, ...) returns the drawer's profile fragment; the wait below ends once the email
		// field is filled, which means the profile has loaded.
		profile = open(1, "ProfileDrawerFragment");
		v = profile.getView();
		waitFor(() -> field(R.id.user_email).getText().length() > 0);
	}

	boolean editing() {
		return v.findViewById(R.id.action_bar_edit).getVisibility() == View.VISIBLE;
	}

	void pickCountry(String twoLetters) {
		click(v, R.id.user_phone_country_code);
		// The country list is a dialog inside the profile fragment's child fragments, added when
		// the country code field is clicked.
		DialogFragment d = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("SelectCountryDialogFragment");
		ListView list = (ListView) d.getView().findViewById(R.id.lvCountries);
		// The first country whose two-letter name matches is clicked; if none matches, the test
		// fails with that code.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((Country) list.getAdapter().getItem(i)).twoLetterName.equals(twoLetters)) {
				list.performItemClick(null, i, i);
				return;
			}
		fail("no " + twoLetters);
	}

	void type(int id, String text) {
		EditText e = field(id);
		// The click comes before the text, as a user's tap would, since a tap on a field can
		// switch the screen to editing.
		e.performClick();
		e.setText(text);
	}

	void save() {
		click(v.findViewById(R.id.action_bar_edit), R.id.right_button_func);
	}

	void assertError(int id, int message) {
		// A field with no error gives "null" here, so the assertion fails instead of passing on a
		// missing error.
		assertEquals(main.getString(message), String.valueOf(field(id).getError()));
	}

	@Test
	public void aTurnWhileThePhoneTypeOrCountryListShowsBringsBackTheMap() throws Exception {
		// The same steps run for the phone type list and then the country list, each time on a
		// freshly opened profile.
		for (int list : new int[]{R.id.user_phone_type, R.id.user_phone_country_code}) {
			openProfile();
			click(v.findViewById(R.id.action_bar_readonly), R.id.right_button_func);
			click(v, list);
			// rotate returns the rebuilt activity; main is reassigned so the wait below reads the
			// new instance.
			main = rotate(main);
			waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("GetACarDrawerFragment") != null);
		}
	}

	@Test
	public void editAndSaveWithANewPasswordThatLogsInAfterwards() throws Exception {
		openProfile();
		// The email is kept so the new password can be tried against this account after the save.
		String email = field(R.id.user_email).getText().toString();
		assertEquals("Dana", field(R.id.user_name).getText().toString());
		assertFalse(editing());
		click(v.findViewById(R.id.action_bar_readonly), R.id.right_button_func);
		assertTrue(editing());
		type(R.id.user_name, "Dina");
		type(R.id.user_company, "Globex");
		pickCountry("US");
		assertEquals("US (+1)", field(R.id.user_phone_country_code).getText().toString());
		type(R.id.user_phone, "5559876543");
		click(v, R.id.user_phone_type);
		// Item 1 of the phone type list is the one later read back as "Office".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		type(R.id.user_password, "newpass1");
		type(R.id.user_password_confirm, "newpass1");
		save();
		waitFor(() -> !editing());

		// Whatever the login below does to the shared static token, the finally block puts back
		// the token the test was using.
		String saved = WebServiceInteraction.token;
		try {
			// A token back from logging in with "newpass1" shows the save sent the new password.
			assertNotNull(UserModule.tryLoginWithSWAGEmail(UserRole.Client, email, "newpass1", "uuid").AuthenticationToken);
		} finally {
			WebServiceInteraction.token = saved;
		}
		// Opening the profile again reads every field back from the server, not from the edited
		// screen.
		openProfile();
		assertEquals("Dina", field(R.id.user_name).getText().toString());
		assertEquals("US (+1)", field(R.id.user_phone_country_code).getText().toString());
		assertEquals("5559876543", field(R.id.user_phone).getText().toString());
		assertEquals("Office", field(R.id.user_phone_type).getText().toString());
		assertEquals("Globex", field(R.id.user_company).getText().toString());
	}

	@Test
	public void theChecksMarkEachBadFieldAndNothingIsSaved() throws Exception {
		openProfile();
		click(v, R.id.name_fields); // a tap on a field switches to editing
		assertTrue(editing());
		// Each value breaks one rule: a digit in the name, a blank last name, an "@" in the
		// company, a blank title, an email with no domain, a two-digit phone and a confirmation
		// with no password.
		type(R.id.user_name, "D4na");
		type(R.id.user_last_name, "");
		type(R.id.user_company, "Acme @ Co");
		type(R.id.user_title, "");
		type(R.id.user_email, "dana@");
		type(R.id.user_phone, "12");
		type(R.id.user_password_confirm, "abc");
		// One save marks every bad field at once, each with its own message.
		save();
		assertError(R.id.user_name, R.string.error_invalid_name);
		assertError(R.id.user_last_name, R.string.error_last_name_required);
		assertError(R.id.user_company, R.string.error_invalid_name);
		assertError(R.id.user_title, R.string.error_title_required);
		assertError(R.id.user_email, R.string.error_email);
		assertError(R.id.user_phone, R.string.error_phone);
		assertError(R.id.user_password, R.string.error_password_required);
		type(R.id.user_password, "abc");
		save();
		// "abc" is too short for a password, so the field now shows error_pass instead of
		// error_password_required.
		assertError(R.id.user_password, R.string.error_pass);
		type(R.id.user_password, "abcdef");
		save();
		// "abcdef" passes as a password but differs from the confirmation "abc", so the error
		// moves to the confirm field.
		assertError(R.id.user_password_confirm, R.string.error_pass_dont_match);
		assertTrue(editing());
		// The server still has the first name "Dana", so no failed save sent anything.
		assertEquals("Dana", UserModule.getUserProfile().Data.FirstName);
	}

	@Test
	public void cancelRestoresTheFieldsAfterARefusedSave() throws Exception {
		openProfile();
		String email = field(R.id.user_email).getText().toString();
		click(v, R.id.profile_fields);
		type(R.id.user_name, "Dina");
		type(R.id.user_email, "dana@example.com"); // the seeded customer's address
		save();
		// The progress view hides when the server answers; the screen stays in editing because the
		// save was refused.
		waitFor(() -> v.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		assertTrue(editing());
		// Cancel is the edit bar's left button; it puts back the values loaded when the profile
		// opened.
		click(v.findViewById(R.id.action_bar_edit), R.id.left_button_func);
		assertFalse(editing());
		assertEquals("Dana", field(R.id.user_name).getText().toString());
		assertEquals(email, field(R.id.user_email).getText().toString());
		// The server still has the original email, so the refused save changed nothing there.
		assertEquals(email, UserModule.getUserProfile().Data.Email);
	}

	@Test
	public void aCompanyPickedFromTheSuggestionsIsSaved() throws Exception {
		openProfile();
		click(v.findViewById(R.id.action_bar_readonly), R.id.right_button_func);
		// pickOnlySuggestion is given "ced"; the check below expects "Cedar Labs" to be the
		// company saved.
		pickOnlySuggestion((AutoCompleteTextView) field(R.id.user_company), "ced");
		save();
		waitFor(() -> !editing());
		openProfile();
		assertEquals("Cedar Labs", field(R.id.user_company).getText().toString());
		assertEquals("Cedar Labs", UserModule.getUserProfile().Data.CompanyName);
	}

	@Test
	public void aPickedCompanyRenamedBeforeSavingIsSavedAsTyped() throws Exception {
		openProfile();
		click(v.findViewById(R.id.action_bar_readonly), R.id.right_button_func);
		pickOnlySuggestion((AutoCompleteTextView) field(R.id.user_company), "ced");
		// Typing after the pick replaces the picked text, and the saved company is the typed one.
		type(R.id.user_company, "Oak Studio");
		save();
		waitFor(() -> !editing());
		assertEquals("Oak Studio", UserModule.getUserProfile().Data.CompanyName);
	}
}
