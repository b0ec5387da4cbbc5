/*
 * Sign-up result callbacks; the failure callback carries a message.
 */
package com.cyrelor.utils.login;

public interface ISignUpEvents
{
	void onSignUpToSWAGServiceSucceded();
	void onSignUpToSWAGServiceNotSucceded(String message);
}
