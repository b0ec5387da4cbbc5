/*
 * Shows the first sign-up screen, where the user picks email or a social network. onCreateView
 * hides the action bar and binds the four method buttons to one listener. That listener drops taps
 * that come within a second of the last one. It forwards the choice to iSignUpActivity, logs a
 * "Sign Up" event and re-enables the buttons. onStart reports the screen to the app's tracker.
 */
package com.cyrelor.utils.login;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.entities.AuthMethod;

public class SignUpSelectMethodFragment extends SignUpFragmentBase
{
    private Button email;
    private Button facebook;
    private Button gmail;
    private Button linkedIn;

    /**
     * Time of the last accepted tap from elapsedRealtime. For example, with a tap at 5000 ms and
     * another at 5600 ms, the difference is 600 < 1000, so the second tap is ignored.
     */
    private long mLastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_signup_select_method, container, false);

        ((ActionBarActivity)getActivity()).getSupportActionBar().hide();

        email = (Button) view.findViewById(R.id.email_btn);
        email.setOnClickListener(clickListener);

        facebook = (Button) view.findViewById(R.id.facebook_btn);
        facebook.setOnClickListener(clickListener);

        gmail = (Button) view.findViewById(R.id.gmail_btn);
        gmail.setOnClickListener(clickListener);

        linkedIn  = (Button) view.findViewById(R.id.linked_in_btn);
        linkedIn.setOnClickListener(clickListener);

        // The login button is only styled here with underlined text; no listener is set on it in
        // this class.
        Button btnLogin = (Button) view.findViewById(R.id.login_btn);
        Utils.underlineButtonText(btnLogin);
        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }

            mLastClickTime = SystemClock.elapsedRealtime();
            // The buttons are disabled during dispatch and re-enabled at the end of the same call.
            setEnable(false);

            int id = v.getId();
            if (id == R.id.email_btn)
            {
                iSignUpActivity.onSignUpWithSWAGEmailButtonClicked();
            }
            else if (id == R.id.facebook_btn)
            {
                iSignUpActivity.onSignUpWithSocialNetworkButtonClicked(AuthMethod.Facebook);
            }
            else if (id == R.id.gmail_btn)
            {
                iSignUpActivity.onSignUpWithSocialNetworkButtonClicked(AuthMethod.GooglePlus);
            }
            else if (id == R.id.linked_in_btn)
            {
                iSignUpActivity.onSignUpWithSocialNetworkButtonClicked(AuthMethod.LinkedIn);
            }
            SWAGUtilsApp.logger.logEvent("Sign Up");
            setEnable(true);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        ((SWAGUtilsApp)getActivity().getApplication()).sendTracker("Sign up");
    }

    @Override
    public void onResume()
    {
        // Turns the buttons back on when the user returns to this screen.
        super.onResume();
        setEnable(true);
    }

    /**
     * Toggles only the email, Facebook and Google buttons.
     */
    @Override
    public void setEnable(boolean value)
    {
        email.setEnabled(value);
        facebook.setEnabled(value);
        gmail.setEnabled(value);
    }
}
