/*
 * Base for login fragments: it binds the host activity as the ILoginActivity callback target on
 * attach and clears it on detach. It switches the host into Login mode on every resume and hides
 * the keyboard on pause, while subclasses lock or unlock their inputs through setEnable.
 */
package com.cyrelor.utils.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.cyrelor.utils.Utils;

public abstract class LoginFragmentBase extends Fragment
{
	protected ILoginActivity iLoginActivity;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			iLoginActivity = (ILoginActivity) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ILoginActivity");
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		iLoginActivity = null;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Relies on onAttach having set iLoginActivity; after onDetach it is null.
		iLoginActivity.setActivityMode(LoginSignUpMode.Login);
	}
	
	@Override
	public void onPause()
	{
		Utils.hideKeyboard(getActivity(), getView());
		super.onPause();
	}

	public abstract void setEnable(boolean enable);
}
