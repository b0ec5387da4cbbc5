/*
 * Phone-type picker for the sign-up form: the chosen type fills the phone-type field, clears its
 * error and opens the country-code picker next.
 */
package com.cyrelor.login;

import com.cyrelor.utils.controls.dialogs.PhoneTypeDialogFragment;

class SignUpPhoneTypeDialog extends PhoneTypeDialogFragment {
	final SignUpPersonalDataClientFragmentBase fragment;
	SignUpPhoneTypeDialog(SignUpPersonalDataClientFragmentBase fragment){
		this.fragment = fragment;
	}
	
	@Override
	protected void setSelectedPhoneType(String phoneTypeString) {
		fragment.phoneType.setText(phoneTypeString);
		fragment.phoneType.setError(null);
		fragment.phoneCountryCode.performClick();
	}
}
