/*
 * Callbacks a sign-up host activity implements: sign-up actions by email or social network,
 * account creation with a profile, mode switching and the chosen auth method. It also inherits the
 * sign-up result events.
 */
package com.cyrelor.utils.login;

import com.cyrelor.utils.entities.AuthMethod;
import com.cyrelor.utils.entities.UserProfile;

public interface ISignUpActivity extends ISignUpEvents
{
	void onSignUpWithSocialNetworkButtonClicked(AuthMethod method);

	void onCreateAccountWithSocialNetworkButtonClicked(AuthMethod method, String code, UserProfile userProfile);

	void onSignUpWithSWAGEmailButtonClicked();

	void onEmailSignUpNextClicked(String userEmail);

	void onCreateAccountClicked(UserProfile userProfile);

	void setActivityMode(LoginSignUpMode mode);

	AuthMethod getAuthMethod();
}
