/*
 * Email login screen: it validates the email and password, hands them to the host activity and
 * shows the outcome. login() locks the Go button and shows the progress bar, and onTryLogin
 * re-enables them, shows the blue or red message under the logo and hides or shows the
 * forgot-password button. The show-password toggle switches the password field's input type. The
 * toggle's label, its visibility and the separator depend on that input type and on the
 * forgot-password button, so the helpers read view state instead of keeping flags.
 */
package com.cyrelor.utils.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;

public class LoginWithSWAGEmailFragment extends LoginFragmentBase
{
	private EditText pass;
	private EditText email;
	private ProgressBar progressBar;
	private Button loginBtn;

	@Override
	public void onStart()
	{
		super.onStart();
		((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Email Login");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_login_with_swag_email, container, false);
		pass = (EditText) view.findViewById(R.id.password_edit);
		email = (EditText) view.findViewById(R.id.email_edit);

		pass.addTextChangedListener(emailTextWatcher);
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		view.findViewById(R.id.show_password_btn).setOnClickListener(showPasswordButtonClickListener);
		loginBtn = (Button) view.findViewById(R.id.go_btn);
		loginBtn.setOnClickListener(goButtonClickListener );
		view.findViewById(R.id.forgot_password_btn).setOnClickListener(forgotPassButtonClickListener);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);

		// A "UserEmail" argument prefills the email field and hides the sign-up layout.
		if (getArguments() != null && getArguments().containsKey("UserEmail"))
		{
			email.setText(getArguments().getString("UserEmail"));
			view.findViewById(R.id.sign_up_layout).setVisibility(View.GONE);
		}

		pass.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Returning false lets the editor's default handling of the action run as well.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					login();
				return false;
			}
		});
		return view;
	}
	
	View.OnClickListener forgotPassButtonClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			iLoginActivity.onForgotPassButtonClicked(email.getText().toString());
			// After forwarding the email, shows the blue success state and hides the
			// forgot-password button.
			onTryLogin(true);
		}
	};

	View.OnClickListener goButtonClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			login();
		}
	};

	private void login()
	{
		setEnable(false);
		boolean allfields = true;
		// Both fields are checked so that each empty one gets its own error, not only the first.
		if (email.getText().length() == 0)
		{
			email.setError(getString(R.string.error_empty_field));
			allfields = false;
		}
		if (pass.getText().length() == 0)
		{
			pass.setError(getString(R.string.error_empty_field));
			allfields = false;
		}			
	
		// When both fields are filled, the controls stay locked with the progress bar showing
		// until setEnable(true) runs, for example through onTryLogin.
		if (allfields)
			iLoginActivity.onGoButtonClicked(email.getText().toString(), pass.getText().toString());
		else
			setEnable(true);
	}
	View.OnClickListener showPasswordButtonClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Compares the whole input type, so only the exact text-plus-password combination
			// counts as hidden.
			boolean passwordHidden = pass.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pass.setInputType(passwordHidden ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			// Puts the cursor back at the end of the text after the input type changes.
			pass.setSelection(pass.getText().length());
			// passwordHidden holds the state before the toggle, so true means the password is now
			// visible and the label switches to the hide text.
			ChangeShowPassButtonText(passwordHidden);
		}
	};

	TextWatcher emailTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// The toggle is shown only while the password field has text; its label is refreshed
			// first, using the separator state from before this change.
			ChangeShowPassButtonText();
			ChangeShowPassButtonVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	/**
	 * true shows the blue message and hides the forgot-password button; false shows the red
	 * message and the forgot-password button. Both cases re-enable the controls.
	 */
	public void onTryLogin(boolean succeded)
	{
		getView().findViewById(R.id.text_under_logo_blue).setVisibility(succeded ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.text_under_logo_red).setVisibility(succeded ? View.GONE : View.VISIBLE);
		
		getView().findViewById(R.id.forgot_password_btn).setVisibility(succeded ? View.GONE : View.VISIBLE);
		
		ChangeSeparatorVisibility(succeded);
		
		setEnable(true);		
	}

	private void ChangeSeparatorVisibility(boolean show)
	{
		// On success the separator is hidden; otherwise it copies the show-password button's
		// visibility. The label is then refreshed because its length depends on the separator.
		getView().findViewById(R.id.separator).setVisibility(show ? View.GONE : getView().findViewById(R.id.show_password_btn).getVisibility());
		ChangeShowPassButtonText();
	}

	private void ChangeShowPassButtonVisibility(int visibility)
	{
		getView().findViewById(R.id.show_password_btn).setVisibility(visibility);
		// With VISIBLE as 0 and GONE as 8, the OR is VISIBLE only when both are VISIBLE: a VISIBLE
		// forgot button (0) and a GONE toggle (8) give 8, which is GONE.
		getView().findViewById(R.id.separator).setVisibility(getView().findViewById(R.id.forgot_password_btn).getVisibility() | visibility);
	}

	private void ChangeShowPassButtonText()
	{
		boolean shouldShowPassword = pass.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Passes true when the field shows the password, meaning its type is not the hidden
		// combination.
		ChangeShowPassButtonText(!shouldShowPassword);
	}
	private void ChangeShowPassButtonText(boolean shouldShowPassword)
	{
		// The short labels are used while the separator is visible.
		boolean shouldBeShort = getView().findViewById(R.id.separator).getVisibility() == View.VISIBLE;
		((Button) getView().findViewById(R.id.show_password_btn)).setText(shouldShowPassword ? (shouldBeShort ? R.string.hide_password_short : R.string.hide_password)
																							: (shouldBeShort ? R.string.show_password_short : R.string.show_password));		
	}

	@Override
	public void setEnable(boolean enable)
	{
		loginBtn.setEnabled(enable);
		// INVISIBLE keeps the progress bar's space in the layout, so nothing moves when it
		// appears.
		if (enable)
			progressBar.setVisibility(View.INVISIBLE);
		else
			progressBar.setVisibility(View.VISIBLE);
	}
}
