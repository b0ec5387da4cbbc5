/*
 * Runs the personal-details step of sign-up: it binds the form fields and fills the phone type and
 * country code only through child dialogs. Before calling the subclass's nextStep it checks the
 * form locally and on the server. checkEmail is the entry point. With a non-empty email and a
 * connection, it asks UserModule on a background thread whether the email is free for
 * getUserRole(). On success it chains to validateInvitationCode, which checks a non-empty code the
 * same way before calling nextStep. The failure branches show errors through validateFields, which
 * focuses the topmost bad field, and call setEnable(true). countryCodeString is written by the
 * country dialog and read by the phone checks.
 */
package com.cyrelor.utils.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.controls.AutoCompleteCompanyInputView;
import com.cyrelor.utils.controls.ClearableEditText;
import com.cyrelor.utils.controls.ScrollViewWithDisableOption;
import com.cyrelor.utils.controls.countryselector.Country;
import com.cyrelor.utils.controls.dialogs.PhoneTypeDialogFragment;
import com.cyrelor.utils.controls.dialogs.SelectCountryDialogFragment;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.UserModule;

import java.net.HttpURLConnection;

/**
 * Registered in onViewCreated as the focus listener of seven fields.
 */
public abstract class SignUpPersonalDataFragmentBase extends SignUpFragmentBase implements View.OnFocusChangeListener
{
    // SignUp data views

    private AutoCompleteCompanyInputView ivCompany;

    private EditText etTitle;
    public EditText first;
    public EditText last;
    public ClearableEditText email;
    public EditText invitationCode;
    /**
     * phoneType and phoneCountryCode are made non-focusable in onViewCreated; their text is set
     * only by the picker dialogs.
     */
    public EditText phoneType;
    public EditText phoneCountryCode;
    public EditText phone;
    public CheckBox mailList;
    /**
     * Toggled by setEnable, so it must be non-null before setEnable is first called.
     */
    public Button next;


    // Login activity
    public ILoginActivity iLoginActivity;

    /**
     * Topmost field that failed in validateFields during the current attempt. checkEmail resets it
     * to null, but validateFields does not, so it keeps the earliest failure until the next
     * checkEmail.
     */
    public EditText firstInvalidTextView = null;

    /**
     * setEnable uses this view to jump to the top and lock scrolling while a request runs.
     */
    public abstract ScrollViewWithDisableOption getMainScrollView();

    public abstract String getTAG();
    public abstract SWAGUtilsApp getSWAGApp();
    /**
     * Sent with the email to UserModule.emailValid, so whether an address is "free" depends on
     * this role.
     */
    public abstract int getUserRole();

    /**
     * Called on the UI thread once the email is accepted and the invitation code is empty or
     * accepted by the server.
     */
    public abstract void nextStep();

    // Form Values

    public String firstString;
    public String lastString;
    /**
     * Starts empty, so validateCountryCode fails until the country dialog stores a dialing code
     * here; the code is kept without the "+" sign.
     */
    public String countryCodeString = "";
    /**
     * Set by validatePhone to the trimmed phone text on each validation.
     */
    public String phoneString;
    public View.OnClickListener nextClickListener;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement ILoginActivity; otherwise attach fails with a
            // message naming the activity.
            iLoginActivity = (ILoginActivity) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement ILoginActivity");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ActionBarActivity)getActivity()).getSupportActionBar().show();
        // setEnable shows this progress bar while a check is running and hides it again when the
        // form is re-enabled.
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        ivCompany = (AutoCompleteCompanyInputView) view.findViewById(R.id.company_edit);
        etTitle = (EditText) view.findViewById(R.id.title_edit);
        first = (EditText) view.findViewById(R.id.first_name_edit);
        last = (EditText) view.findViewById(R.id.last_name_edit);
        email = (ClearableEditText) view.findViewById(R.id.email_edit);
        this.invitationCode = (EditText)view.findViewById(R.id.et_referral_code);

        // Pre-fills the invitation code from the stored "pref_ref" value when one exists, so the
        // user need not type it.
        String ref = Prefs.getStringProperty(getActivity(), "pref_ref");
        if(!TextUtils.isEmpty(ref)){
            this.invitationCode.setText(ref);
        }

        phoneType = (EditText) view.findViewById(R.id.phone_type_edit);
        // Not focusable, so a tap opens the picker instead of the keyboard; validateFields makes
        // it focusable again when it must take focus as the first invalid field.
        phoneType.setFocusable(false);
        phoneType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showPhoneTypeDialog();
            }
        });

        phoneCountryCode = (EditText) view.findViewById(R.id.phone_country_code_edit);
        phoneCountryCode.setFocusable(false);
        phoneCountryCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSelectCountryDialog();
            }
        });

        phone = (EditText) view.findViewById(R.id.phone_edit);
        mailList = (CheckBox) view.findViewById(R.id.mail_list);

        first.setOnFocusChangeListener(this);
        last.setOnFocusChangeListener(this);
        email.setOnFocusChangeListener(this);
        phoneType.setOnFocusChangeListener(this);
        phoneCountryCode.setOnFocusChangeListener(this);
        phone.setOnFocusChangeListener(this);
        this.invitationCode.setOnFocusChangeListener(this);
    }

    /**
     * Shows the email-in-use dialog for a conflict; "Login" hands control to the host through
     * onLoginWithSWAGEmailButtonClicked, and "Cancel" only closes it.
     */
    public void emailExistSameRole(String errorMessage)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage(errorMessage).setTitle(getString(R.string.email_in_use_title)).setPositiveButton("Login", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                iLoginActivity.onLoginWithSWAGEmailButtonClicked();
            }
        }).setNegativeButton("Cancel", null).create();
        dialog.show();
    }

    /**
     * Shows the server's message with a single OK button and no further action.
     */
    public void emailExistAnotherRole(String errorMessage)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(true).setMessage(errorMessage).setTitle(getString(R.string.email_in_use_title))
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
    }

    /**
     * Entry point for moving on. It chains email check, then invitation check, then nextStep, and
     * re-enables the form wherever the chain stops with a field error.
     */
    public void checkEmail()
    {
        // Reset so that validateFields, if it runs in this attempt, focuses the topmost invalid
        // field of this attempt.
        firstInvalidTextView = null;
        final String emailAddress = email.getText().toString().trim();
        // An empty email skips the server; validateFields then marks it as required.
        if(!TextUtils.isEmpty(emailAddress))
        {
            if (getSWAGApp().checkInternetConnection(getActivity())) {
                // The network call runs off the UI thread, and every result is posted back with
                // runOnUiThread because it touches views.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            final com.cyrelor.utils.webserviceinteraction.ServerResponse.BooleanServerResponse emailValid = UserModule
                                    .emailValid(emailAddress, getUserRole());
                            SWAGLogger.Log(getTAG(), "email exist role " + emailValid);
                            final Activity activity = getActivity();
                            // A null activity means the fragment was detached during the call, so
                            // the result is dropped.
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Data true means the server accepted the address, so the
                                    // invitation code is checked next.
                                    if (emailValid.Data) {
                                        validateInvitationCode();
                                    } else {
                                        // An error code equal to "409" (HTTP_CONFLICT) gets the
                                        // dialog that offers to log in; any other error code gets
                                        // the plain OK dialog.
                                        if (emailValid.ErrorCode.equals(String.valueOf(HttpURLConnection.HTTP_CONFLICT))) {
                                            emailExistSameRole(emailValid.ErrorMessage);
                                            setEnable(true);
                                        } else {
                                            emailExistAnotherRole(emailValid.ErrorMessage);
                                            setEnable(true);
                                        }
                                    }
                                }
                            });

                        } catch (final Exception e) {
                            final Activity activity = getActivity();
                            if (activity == null) {
                                e.printStackTrace();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Request failures are reported to the sign-up host with the
                                    // exception message.
                                    iSignUpActivity.onSignUpToSWAGServiceNotSucceded(e.getMessage());
                                }
                            });

                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                // Offline with an email: only local checks run and the form is re-enabled, so
                // nextStep is not reached.
                validateFields();
                setEnable(true);
            }
        }
        else
        {
            validateFields();
            setEnable(true);
        }
    }

    /**
     * Called only after the email check succeeds. An empty code goes straight to nextStep; a
     * non-empty code must pass the server check first.
     */
    public void validateInvitationCode(){

        final String code = invitationCode.getText().toString().trim();
        if(!TextUtils.isEmpty(code))
        {
            if(getSWAGApp().checkInternetConnection(getActivity()))
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            final com.cyrelor.utils.webserviceinteraction.ServerResponse.BooleanServerResponse invitationValid = UserModule
                                    .invitationCodeValid(code);
                            SWAGLogger.Log(getTAG(), "invitationCodeValid " + invitationValid);
                            final Activity activity = getActivity();
                            if (activity == null)
                            {
                                return;
                            }
                            activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    if(invitationValid.Data)
                                    {
                                        nextStep();
                                    }
                                    else
                                    {
                                        // A rejected code gets its own popup error; validateFields
                                        // then also flags any other bad field before the form is
                                        // re-enabled.
                                        invitationCode.setError(getString(R.string.invalid_invitation_code));
                                        Utils.invokeMethodForPopupError(invitationCode);
                                        validateFields();
                                        setEnable(true);
                                    }
                                }
                            });

                        } catch (final Exception e)
                        {
                            final Activity activity = getActivity();
                            if (activity == null)
                            {
                                e.printStackTrace();
                                return;
                            }
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run()
                                {
                                    iSignUpActivity.onSignUpToSWAGServiceNotSucceded(e.getMessage());
                                }
                            });

                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // Offline with a code typed in: the code cannot be checked, so the form is only
                // validated locally and re-enabled.
                validateFields();
                setEnable(true);
            }
        }
        else
        {
            nextStep();
        }

    }

    /**
     * Runs all six checks with no short-circuit, so every bad field shows its error at once. The
     * check order (first, last, email, country code, phone type, phone) decides which field is
     * recorded first. For example, if last name and phone both fail and firstInvalidTextView
     * starts null, it becomes last and focus goes there.
     */
    public boolean validateFields()
    {
        boolean correct = true;
        if (!validateFirstName())
        {
            correct = false;
            Utils.invokeMethodForPopupError(first);
            if(firstInvalidTextView == null)
            {
                firstInvalidTextView = first;
            }
        }
        if (!validateLastName())
        {
            correct = false;
            Utils.invokeMethodForPopupError(last);
            if(firstInvalidTextView == null)
            {
                firstInvalidTextView = last;
            }
        }
        if (!validateEmail())
        {
            correct = false;
            Utils.invokeMethodForPopupError(email);
            if(firstInvalidTextView == null)
            {
                firstInvalidTextView = email;
            }
        }
        if (!validateCountryCode())
        {
            correct = false;
            Utils.invokeMethodForPopupError(phoneCountryCode);
            if(firstInvalidTextView == null)
            {
                firstInvalidTextView = phoneCountryCode;
            }
        }
        if (!validatePhoneType())
        {
            correct = false;
            Utils.invokeMethodForPopupError(phoneType);
            if(firstInvalidTextView == null)
            {
                firstInvalidTextView = phoneType;
            }
        }
        if (!validatePhone())
        {
            correct = false;
            Utils.invokeMethodForPopupError(phone);
            if(firstInvalidTextView == null)
            {
                firstInvalidTextView = phone;
            }
        }

        if(!correct)
        {
            if(firstInvalidTextView != null)
            {
                // Needed because the picker fields were made non-focusable; without this,
                // requestFocus would not land on them.
                firstInvalidTextView.setFocusable(true);
                firstInvalidTextView.requestFocus();
            }
        }
        return correct;
    }

    /**
     * With false, it disables Next, shows the progress bar, scrolls to the top and locks
     * scrolling. With true, it reverses these; INVISIBLE keeps the bar's layout space so the form
     * does not shift.
     */
    @Override
    public void setEnable(boolean value)
    {
        next.setEnabled(value);
        if(value)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
            getMainScrollView().fullScroll(View.FOCUS_UP);
        }
        getMainScrollView().setScrollingEnabled(value);
    }

    /**
     * Shown through the child fragment manager so that getParentFragment() inside the dialog
     * returns this fragment.
     */
    public void showSelectCountryDialog()
    {
        DialogFragment newFragment = new SignUpSelectCountryDialogFragment();
        newFragment.show(getChildFragmentManager(), SelectCountryDialogFragment.class.getSimpleName());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Public and static, so that the fragment manager can make it again when the screen is
     * restored. It fills the sign-up step, its parent fragment.
     */
    public static class SignUpSelectCountryDialogFragment extends SelectCountryDialogFragment
    {
        @Override
        protected void setSelectedCountry(String twoLetterName, String codeToString)
        {
            // The cast holds because this dialog is only shown as a child of this fragment.
            SignUpPersonalDataFragmentBase signUp = (SignUpPersonalDataFragmentBase) getParentFragment();
            signUp.countryCodeString = codeToString;
            signUp.phoneCountryCode.setError(null);
            // For example, twoLetterName "FR" and code "33" display as "FR (+33)", with the cursor
            // placed at the end.
            signUp.phoneCountryCode.setText(twoLetterName +" (+"+signUp.countryCodeString+")");
            signUp.phoneCountryCode.setSelection(signUp.phoneCountryCode.getText().length());
            // Caps the local number so that code plus number is at most 15 characters. With code
            // "33", the phone field takes up to 13 characters. This replaces any filters the field
            // had.
            signUp.phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15-signUp.countryCodeString.length())});
        }
    }

    /**
     * Shown as a child fragment so the dialog can reach this fragment through getParentFragment().
     */
    public void showPhoneTypeDialog()
    {
        DialogFragment newFragment = new SignUpPhoneTypeDialogFragment();
        newFragment.show(getChildFragmentManager(), PhoneTypeDialogFragment.class.getSimpleName());
    }

    /**
     * Public and static, so that the fragment manager can make it again when the screen is
     * restored. It fills the sign-up step, its parent fragment.
     */
    public static class SignUpPhoneTypeDialogFragment extends PhoneTypeDialogFragment
    {
        @Override
        protected void setSelectedPhoneType(String phoneTypeString)
        {
            SignUpPersonalDataFragmentBase signUp = (SignUpPersonalDataFragmentBase) getParentFragment();
            signUp.phoneType.setText(phoneTypeString);
            signUp.phoneType.setError(null);
            // Opens the country picker right after a type is chosen, so the two pickers run back
            // to back.
            signUp.phoneCountryCode.performClick();
        }
    }

    /**
     * An empty trimmed number gives the "required" error. Otherwise the number is joined with
     * countryCodeString by Country.formatTestPhoneNumber and the combined string is checked by
     * Utils.isPhoneValid.
     */
    public boolean validatePhone()
    {
        boolean result = false;
        phoneString = phone.getText().toString().trim();
        if (phoneString.length() == 0)
        {
            phone.setError(getString(R.string.error_phone_required));
        }
        else
        {
            String phoneWithCountryCode = Country.formatTestPhoneNumber(countryCodeString , phoneString);
            if (!Utils.isPhoneValid(phoneWithCountryCode))
            {
                phone.setError(getString(R.string.error_phone));
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks the stored dialing code, not the displayed text, so only a choice made in the country
     * dialog counts.
     */
    public boolean validateCountryCode()
    {
        boolean result = true;
        if(countryCodeString.length() == 0)
        {
            result = false;
            phoneCountryCode.setError(getString(R.string.error_phone_country_code_required));
        }
        return result;
    }

    public boolean validatePhoneType()
    {
        boolean result = true;
        if(TextUtils.isEmpty(phoneType.getText().toString()))
        {
            result = false;
            phoneType.setError(getString(R.string.error_phone_type_required));
        }
        return result;
    }

    /**
     * Uses the untrimmed text here, so whitespace-only input passes the empty test and is left to
     * Utils.isEmailValid, while checkEmail trims before its own empty test.
     */
    public boolean validateEmail()
    {
        boolean result = false;
        if (email.getText().length() == 0)
        {
            email.setError(getString(R.string.error_email_required));
        }
        else if (!Utils.isEmailValid(email.getText()))
        {
            email.setError(getString(R.string.error_email));
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * The empty test uses the trimmed text, stored in lastString, but Utils.isUserNameValid
     * receives the raw field text.
     */
    public boolean validateLastName()
    {
        boolean result = false;
        lastString = last.getText().toString().trim();
        if (lastString.length() == 0)
        {
            last.setError(getString(R.string.error_last_name_required));
        }
        else if (!Utils.isUserNameValid(last.getText()))
        {
            last.setError(getString(R.string.error_invalid_name));
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Same rules as validateLastName; the trimmed value is stored in firstString.
     */
    public boolean validateFirstName()
    {
        boolean result = false;
        firstString = first.getText().toString().trim();
        if (firstString.length() == 0)
        {
            first.setError(getString(R.string.error_first_name_required));
        }
        else if (!Utils.isUserNameValid(first.getText()))
        {
            first.setError(getString(R.string.error_invalid_name));
        }
        else
        {
            result = true;
        }
        return result;
    }
}
