/*
 * Declares the callbacks a login host activity must implement: button actions coming from login
 * fragments and switching between modes. It also inherits the login result events.
 */
package com.cyrelor.utils.login;

import android.view.View;

import com.cyrelor.utils.entities.AuthMethod;

public interface ILoginActivity extends ILoginEvents
{
	void onLoginWithSocialNetworkButtonClicked(AuthMethod method);
	
	void onForgotPassButtonClicked(String email);
	
	void onGoButtonClicked(String username, String password);

	void onLoginWithSWAGEmailButtonClicked();

	void onSignUpButtonClicked(View sender);

	void onLoginButtonClicked(View sender);

	void setActivityMode(LoginSignUpMode mode);

}
