/*
 * Client version of the personal-data sign-up form: it adds company and title fields to the shared
 * form, hides fields the client role doesn't use, and wires validation to focus changes and the
 * Next button. The validation methods both report and record state: validateCompany and
 * validateTitle store the trimmed text in companyString and titleString, which subclasses read
 * when building the profile. An invalid field shows a popup when it loses focus, and its error is
 * cleared when it gains focus or becomes valid.
 */
package com.cyrelor.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.AutoCompleteCompanyInputView;
import com.cyrelor.utils.controls.ScrollViewWithDisableOption;
import com.cyrelor.utils.entities.UserRole;
import com.cyrelor.utils.login.SignUpPersonalDataFragmentBase;

public abstract class SignUpPersonalDataClientFragmentBase extends SignUpPersonalDataFragmentBase {

	/**
	 * Company input with autocomplete; a company picked from suggestions carries an id, otherwise
	 * only its typed text is used.
	 */
	AutoCompleteCompanyInputView company;
	EditText title;
	String companyString, titleString;
	ScrollViewWithDisableOption mainScrollView;

	@Override
	public int getUserRole() {
		return UserRole.toInt(UserRole.Client);
	}
	
	@Override
	public SWAGUtilsApp getSWAGApp(){
		return SWAGApp.Instance;
	}

	@Override
	public ScrollViewWithDisableOption getMainScrollView() {
		return mainScrollView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		company = (AutoCompleteCompanyInputView) view.findViewById(R.id.company_edit);
		company.setImageX(com.cyrelor.utils.R.drawable.clear_button);
		company.showClearButton(true);

		title = (EditText) view.findViewById(R.id.title_edit);

		// These four inputs from the shared layout are hidden for the client role.
		view.findViewById(R.id.one_line_about_you_layout).setVisibility(View.GONE);
		view.findViewById(R.id.price_rate_edit).setVisibility(View.GONE);
		view.findViewById(R.id.work_options_edit).setVisibility(View.GONE);
		view.findViewById(R.id.address_edit).setVisibility(View.GONE);
		// Tapping anywhere on the mailing-list row flips the checkbox.
		view.findViewById(R.id.mail_list_ll).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mailList.setChecked(!mailList.isChecked());
					}
				});


		// Clears every field's error first so only the results of this pass are shown.
		nextClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setEnable(false);

				first.setError(null);
				last.setError(null);
				email.setError(null);
				phoneType.setError(null);
				phoneCountryCode.setError(null);
				phone.setError(null);
				invitationCode.setError(null);
				company.setError(null);
				title.setError(null);

				checkEmail();
				setFocusToFirstInvalidField();
			}
		};
		
		// This fragment's onFocusChange handles focus for the extra company and title fields as
		// well.
		title.setOnFocusChangeListener(this);
		company.setOnFocusChangeListener(this);

		mainScrollView = (ScrollViewWithDisableOption) view.findViewById(R.id.main_scroll);
	}
	
	@Override
	public boolean validateFields() {
		// Every check runs, with no short-circuit, so each invalid field gets its popup, not just
		// the first one.
		boolean allFieldsValid = super.validateFields();

		if (!validateCompany()) {
			allFieldsValid = false;
			Utils.invokeMethodForPopupError(company);
		}

		if (!validateTitle()) {
			allFieldsValid = false;
			Utils.invokeMethodForPopupError(title);
		}

		return allFieldsValid;
	}
	
	public boolean validateCompany() {
		// Emptiness is tested on the trimmed text, so a value of only spaces gets the required
		// error rather than the invalid-name one.
		companyString = company.getText().toString().trim();
		if (companyString.length() == 0) {
			company.setError(getString(R.string.error_company_required));
		} else if (!Utils.isCompanyNameValid(company.getText()))
			company.setError(getString(R.string.error_invalid_name));
		else
			return true;

		return false;
	}

	public boolean validateTitle() {
		titleString = title.getText().toString().trim();
		if (titleString.length() == 0) {
			title.setError(getString(R.string.error_title_required));
		} else if (!Utils.isCompanyTitleValid(title.getText()))
			title.setError(getString(R.string.error_invalid_name));
		else
			return true;

		return false;
	}

	/**
	 * Checks run in screen order: company, title, first, last, phone type, country code, phone,
	 * and the first failure gets focus. Example: if title and phone are invalid, both show popups
	 * and title gets focus.
	 */
	final void setFocusToFirstInvalidField() {
		EditText firstInvalidField = null;

		if (!validateCompany()) {
			Utils.invokeMethodForPopupError(company);
			firstInvalidField = company;
		} else {
			company.setError(null);
		}

		if (!validateTitle()) {
			Utils.invokeMethodForPopupError(title);
			if (firstInvalidField == null)
				firstInvalidField = title;
		} else {
			title.setError(null);
		}

		if (!validateFirstName()) {
			Utils.invokeMethodForPopupError(first);
			if (firstInvalidField == null)
				firstInvalidField = first;
		} else {
			first.setError(null);
		}

		if (!validateLastName()) {
			Utils.invokeMethodForPopupError(last);
			if (firstInvalidField == null)
				firstInvalidField = last;
		} else {
			last.setError(null);
		}

		if (!validatePhoneType()) {
			Utils.invokeMethodForPopupError(phoneType);
			if (firstInvalidField == null)
				firstInvalidField = phoneType;
		} else {
			phoneType.setError(null);
		}

		if (!validateCountryCode()) {
			Utils.invokeMethodForPopupError(phoneCountryCode);
			if (firstInvalidField == null)
				firstInvalidField = phoneCountryCode;
		} else {
			phoneCountryCode.setError(null);
		}

		if (!validatePhone()) {
			Utils.invokeMethodForPopupError(phone);
			if (firstInvalidField == null)
				firstInvalidField = phone;
		} else {
			phone.setError(null);
		}

		if (firstInvalidField != null) {
			// requestFocus has no effect on a view that isn't focusable, so that flag is set
			// first.
			firstInvalidField.setFocusable(true);
			firstInvalidField.requestFocus();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.email_edit:
			// An invalid field only shows its popup once it loses focus; gaining focus always
			// clears the error so the user can edit without it in view.
			if (!validateEmail() && !hasFocus) {
				Utils.invokeMethodForPopupError(email);
			} else {
				email.setError(null);
			}
			break;
		case R.id.company_edit:
			if (!validateCompany() && !hasFocus) {
				Utils.invokeMethodForPopupError(company);
			} else {
				company.setError(null);
			}
			break;
		case R.id.title_edit:
			if (!validateTitle() && !hasFocus) {
				Utils.invokeMethodForPopupError(title);
			} else {
				title.setError(null);
			}
			break;
		case R.id.first_name_edit:
			if (!validateFirstName() && !hasFocus) {
				Utils.invokeMethodForPopupError(first);
			} else {
				first.setError(null);
			}
			break;
		case R.id.last_name_edit:
			if (!validateLastName() && !hasFocus) {
				Utils.invokeMethodForPopupError(last);
			} else {
				last.setError(null);
			}
			break;
		case R.id.phone_type_edit:
			if (!validatePhoneType() && !hasFocus) {
				Utils.invokeMethodForPopupError(phoneType);
			} else {
				phoneType.setError(null);
			}
			break;
		case R.id.phone_country_code_edit:
			if (!validateCountryCode() && !hasFocus) {
				Utils.invokeMethodForPopupError(phoneCountryCode);
			} else {
				phoneCountryCode.setError(null);
			}
			break;
		case R.id.phone_edit:
			if (!validatePhone() && !hasFocus) {
				Utils.invokeMethodForPopupError(phone);
			} else {
				phone.setError(null);
			}
			break;
		case R.id.et_referral_code:
			// The referral code is not validated here; its error is only cleared when the field
			// gains focus.
			if (hasFocus) {
				invitationCode.setError(null);
				break;
			}
		}
	}
}
