/*
 * Base for sign-up screens: it holds the host as ISignUpActivity from attach to detach, sets
 * SignUp mode on every resume and hides the keyboard on pause.
 */
package com.cyrelor.utils.login;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

import com.cyrelor.utils.Utils;

public abstract class SignUpFragmentBase extends Fragment {
	protected ISignUpActivity iSignUpActivity;

	public ProgressBar progressBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement ISignUpActivity fails at once, with a message that
			// names it.
			iSignUpActivity = (ISignUpActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IRegistrationActivity");
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		iSignUpActivity.setActivityMode(LoginSignUpMode.SignUp);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		iSignUpActivity = null;
	}

	@Override
	public void onPause() {
		Utils.hideKeyboard(getActivity(), getView());
		super.onPause();
	}

	public abstract void setEnable(boolean yes);

}
