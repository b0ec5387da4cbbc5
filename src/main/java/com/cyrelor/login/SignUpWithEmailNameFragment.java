/*
 * Email sign-up screen for clients: it inflates its own layout, adds Enter-key shortcuts on the
 * email and referral fields, and on Next validates the form and hands a JSON UserProfile to the
 * hosting activity. Validation also fills the trimmed strings the profile is built from, so
 * nextStep must validate before reading them.
 */
package com.cyrelor.login;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;
import com.cyrelor.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.countryselector.Country;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.entities.UserRole;

public class SignUpWithEmailNameFragment extends
		SignUpPersonalDataClientFragmentBase {
	int scrollY;
	private int diff = 0;

	@Override
	public String getTAG() {
		return SignUpWithEmailNameFragment.class.getCanonicalName();
	}
	
	@Override
	public void onStart(){
		// After the base start, the screen is reported to the app's analytics tracker each time
		// the fragment starts.
		super.onStart();
		((SWAGUtilsApp)getActivity().getApplication()).sendTracker("Email Sign Up");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_signup_with_email_name,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		email.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                  
                	// Enter on the email field hides the keyboard and opens the phone-type picker;
                	// returning false lets the key event continue to other handlers.
                	Utils.hideKeyboard(getActivity(), v);
                	phoneType.performClick();
                    return false;
                }
                return false;
            }
        });
		
		next = (Button) view.findViewById(R.id.next_btn);
		next.setOnClickListener(nextClickListener);

		invitationCode.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Posting runs the scroll on a later pass of the UI thread, after current
                    // layout work, so it reaches the bottom; returning true consumes Enter.
                    mainScrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            mainScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    return true;
                }
                return false;
            }
        });

	}

	@Override
	public void nextStep() {
		if (validateFields()) {
			UserProfile user = new UserProfile();
			user.Email = email.getText().toString();
			// A company picked from suggestions is sent by id; typed text is sent as a name with
			// id 0.
			if (company.getCurrentSelectedCompany() != null)
				user.CompanyId = company.getCurrentSelectedCompany().Id;
			else {
				user.CompanyName = companyString;
				user.CompanyId = 0;
			}
			// titleString was just filled by validateTitle inside validateFields.
			user.Title = titleString;
			user.FirstName = firstString;
			user.referralCode = invitationCode.getText().toString();
			user.LastName = lastString;
			// Mobile is detected by whether the chosen type text contains the localized mobile
			// label.
			user.IsPhoneMobile = phoneType.getText().toString()
					.contains(getString(R.string.mobile));
			user.Phone = Country.formatPhoneNumber(countryCodeString,
					phone.getText().toString());
			user.RoleId = UserRole.toInt(UserRole.Client);
			user.MailList = mailList.isChecked();
			// The profile leaves this screen as a Gson JSON string.
			iSignUpActivity.onEmailSignUpNextClicked(new Gson().toJson(user));
		} else {
			// Failed validation re-enables the form that the Next click disabled.
			setEnable(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Errors left from an earlier visit are cleared when the screen returns.
		company.setError(null);
		title.setError(null);
		first.setError(null);
		last.setError(null);
		email.setError(null);
		phone.setError(null);
	}

	private void revalidateFields() {
		validateFields();
	}

	private void clearErrors() {
		first.setError(null);
		last.setError(null);
		email.setError(null);
		phoneType.setError(null);
		phoneCountryCode.setError(null);
		phone.setError(null);
		invitationCode.setError(null);
	}
}
