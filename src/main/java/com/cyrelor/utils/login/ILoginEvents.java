/*
 * Login result callbacks; the failure callback carries a message.
 */
package com.cyrelor.utils.login;

public interface ILoginEvents
{
	void onLoginToSWAGServiceSucceded();
	void onLoginToSWAGServiceNotSucceded(String message);
}
