/*
 * Runs the last sign-up step: it collects a password for a UserProfile passed in as JSON under the
 * "User" argument. createAccount checks the password and its confirmation, copies the password
 * into the profile and passes the profile to iSignUpActivity.onCreateAccountClicked. It runs from
 * the button or from the keyboard's Done action on the confirm field. A show-password button
 * switches both fields between hidden and visible. A shared text watcher shows that button only
 * while either field has text and keeps its label matched to the current mode.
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

import com.google.gson.Gson;
import com.cyrelor.utils.R;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.entities.UserProfile;

public class SignUpWithEmailPassFragment extends SignUpFragmentBase
{
    EditText pass;
    EditText confirmpass;
    Button createAccount;
    ProgressBar progressBar;
    /**
     * Decoded from the "User" argument. It stays null when that argument is missing, and
     * createAccount writes the password into it on success.
     */
    UserProfile user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_signup_with_email_pass, container, false);
        if (getArguments() != null)
        {
            Bundle bundle = getArguments();
            if (bundle.containsKey("User"))
            {
                // The profile arrives as a JSON string and is turned back into a UserProfile with
                // Gson.
                Gson gson = new Gson();
                user = gson.fromJson(bundle.getString("User"), UserProfile.class);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        createAccount = (Button) view.findViewById(R.id.create_account);
        createAccount.setOnClickListener(createAccountClickListener);

        pass = (EditText) view.findViewById(R.id.pass_edit);
        confirmpass = (EditText) view.findViewById(R.id.confirm_pass_edit);

        view.findViewById(R.id.show_password_btn).setOnClickListener(showPasswordButtonClickListener);

        // The same watcher is attached to both fields, so the show-password button reacts to
        // typing in either one.
        pass.addTextChangedListener(emailTextWatcher);
        // Starts hidden. The toggle and the label logic test for exactly this CLASS_TEXT |
        // VARIATION_PASSWORD combination to tell the hidden state.
        pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        confirmpass.addTextChangedListener(emailTextWatcher);
        confirmpass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmpass.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    createAccount();
                }
                // Returning false leaves the Done action unconsumed, so the keyboard's default
                // handling still runs.
                return false;
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
    }

    View.OnClickListener createAccountClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            createAccount();
        }
    };

    /**
     * Disables the button first, then checks in order: empty password, Utils.isPasswordValid, then
     * match with the confirmation. Only the success path returns without re-enabling, so the
     * button stays disabled while the host creates the account. Each failure sets one error and
     * re-enables it.
     */
    private void createAccount()
    {
        setEnable(false);
        String passw;
        String confirm;
        passw = pass.getText().toString();
        confirm = confirmpass.getText().toString();
        if (pass.getText().length() == 0)
        {
            pass.setError(getString(R.string.error_password_required));
        }
        else if (!Utils.isPasswordValid(pass.getText()))
        {
            pass.setError(getString(R.string.error_pass));
        }
        else if (passw.equals(confirm))
        {
            // Reads the same pass_edit field again; ConfirmPassword can copy Password because the
            // two were just found equal.
            user.Password = ((EditText)getView().findViewById(R.id.pass_edit)).getText().toString();
            user.ConfirmPassword = user.Password;
            iSignUpActivity.onCreateAccountClicked(user);
            return;
        }
        else
        {
            confirmpass.setError(getString(R.string.error_pass_dont_match));
        }
        setEnable(true);
    }


    View.OnClickListener showPasswordButtonClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            // True when the fields are currently hidden, so one tap reveals both fields and the
            // next hides both; the selection is moved to the end after each type change.
            boolean nextPasswordVisibility = pass.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            pass.setInputType(nextPasswordVisibility ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            pass.setSelection(pass.getText().length());

            confirmpass.setInputType(nextPasswordVisibility ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT : InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            confirmpass.setSelection(confirmpass.getText().length());
            ChangeShowPassButtonText(nextPasswordVisibility);
        }
    };

    TextWatcher emailTextWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            ChangeShowPassButtonText();
            // The button is visible while the combined length of both fields is above 0. For
            // example, one character in either field shows it, and clearing both hides it with
            // GONE.
            ChangeShowPassButtonVisibility((pass.getText().length() + confirmpass.getText().length()) > 0 ? View.VISIBLE : View.GONE);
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

    private void ChangeShowPassButtonVisibility(int visibility)
    {
        getView().findViewById(R.id.show_password_btn).setVisibility(visibility);
    }

    /**
     * Reads the current mode from the pass field's input type so the label stays right after
     * typing.
     */
    private void ChangeShowPassButtonText()
    {
        boolean passwordHidden = pass.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        ChangeShowPassButtonText(!passwordHidden);
    }

    private void ChangeShowPassButtonText(boolean isPasswordVisible)
    {
        ((Button) getView().findViewById(R.id.show_password_btn)).setText(isPasswordVisible ? R.string.hide_password
                : R.string.show_password);
    }

    /**
     * Unlike the other steps, this only toggles the create button and this class's own progress
     * bar.
     */
    @Override
    public void setEnable(boolean value)
    {
        createAccount.setEnabled(value);
        if (value)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
