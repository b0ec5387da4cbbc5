/*
 * Next-button handler that disables the sign-up form, runs the email check, then moves focus to
 * the first invalid field.
 */
package com.cyrelor.login;

import android.view.View;

class SignUpNextClickListener implements View.OnClickListener {
	final SignUpPersonalDataClientFragmentBase fragment;

	SignUpNextClickListener(SignUpPersonalDataClientFragmentBase fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.setEnable(false);

		fragment.checkEmail();
		fragment.setFocusToFirstInvalidField();
	}
}
