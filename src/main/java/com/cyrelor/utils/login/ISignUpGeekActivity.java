/*
 * Adds next-step actions for email and social-network sign-up to the sign-up callbacks.
 */
package com.cyrelor.utils.login;

import com.cyrelor.utils.entities.AuthMethod;

public interface ISignUpGeekActivity extends ISignUpActivity
{
	void onEmailSocialLinksSignUpNextClicked(String email);

	void onSocialNetworksSignUpNextClicked(AuthMethod method, String socialId, String email);	
}
