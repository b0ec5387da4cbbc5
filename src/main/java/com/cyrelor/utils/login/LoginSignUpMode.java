/*
 * Tells whether the host activity shows the login or the sign-up flow.
 */
package com.cyrelor.utils.login;

public enum LoginSignUpMode
{
	Login,
	SignUp
}
