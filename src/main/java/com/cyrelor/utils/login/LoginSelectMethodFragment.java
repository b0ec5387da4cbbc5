/*
 * Shows the login method choice, with email, Facebook, Google Plus and LinkedIn buttons sharing
 * one click listener. A click disables the buttons, forwards the choice to the host activity, logs
 * a "Log In" event and re-enables the buttons once the callback returns. The fragment also sends a
 * "Login" tracker on start and shows the action bar. Touching the text under the logo can trigger
 * a dialog for changing the server.
 */
package com.cyrelor.utils.login;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrelor.utils.ChangeServerUtils;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.controls.CheatOnLogoTouchListener;
import com.cyrelor.utils.entities.AuthMethod;

public class LoginSelectMethodFragment extends LoginFragmentBase
{
	/**
	 * Time of the last accepted click in elapsedRealtime milliseconds, read by the one-second
	 * click filter.
	 */
	private long mLastClickTime = 0;
	Button email, facebook,linkedIn, gmail;
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// Ignore clicks that come less than a second after the previous one
			if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) 
		    {
		            return;
		    }
	        mLastClickTime = SystemClock.elapsedRealtime();
			setEnable(false);
			int id = v.getId();
			if(id == R.id.email_btn)
			{
				iLoginActivity.onLoginWithSWAGEmailButtonClicked();
			}
			else if(id == R.id.facebook_btn)
			{
				iLoginActivity.onLoginWithSocialNetworkButtonClicked(AuthMethod.Facebook);
			}
			else if(id == R.id.gmail_btn)
			{
				iLoginActivity.onLoginWithSocialNetworkButtonClicked(AuthMethod.GooglePlus);
			}
			else if(id == R.id.linked_in_btn)
			{
				iLoginActivity.onLoginWithSocialNetworkButtonClicked(AuthMethod.LinkedIn);
			}
			
			// Logged for every accepted click, whichever button was pressed.
			SWAGUtilsApp.logger.logEvent("Log In");
			
			// Runs synchronously after the activity callback returns, so the buttons stay disabled
			// only for the length of that call.
			setEnable(true);
		}
    };
	@Override
	public void onStart() {
		super.onStart();
		((SWAGUtilsApp)getActivity().getApplication()).sendTracker("Login");
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_login_select_method, container, false);
		// Casts the host to ActionBarActivity, so the host must be one and must have a support
		// action bar.
		ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
		actionBar.show();
		
		view.findViewById(R.id.text_under_logo).setOnTouchListener(new CheatOnLogoTouchListener()
		{
			@Override
			public void onActionTriggered()
			{
				new ChangeServerUtils().showChangeServerDialog(getActivity(), getChildFragmentManager());
			}
		});
	
		email = (Button) view.findViewById(R.id.email_btn);
		email.setOnClickListener(clickListener);
		
		facebook = (Button) view.findViewById(R.id.facebook_btn);
		facebook.setOnClickListener(clickListener);
		
		gmail = (Button) view.findViewById(R.id.gmail_btn);
		gmail.setOnClickListener(clickListener);
		
		linkedIn = (Button) view.findViewById(R.id.linked_in_btn);
		linkedIn.setOnClickListener(clickListener);
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Re-enables the buttons on each return to this screen, after the base class has set Login
		// mode.
		setEnable(true);
	}
	
	@Override
	public void setEnable(boolean enable)
	{
		email.setEnabled(enable);
		facebook.setEnabled(enable);
		gmail.setEnabled(enable);
	}


}
