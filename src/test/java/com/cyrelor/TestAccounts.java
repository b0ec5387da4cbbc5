/*
 * Builds a fixed customer profile around a given e-mail, and signUp sends it through the app's own
 * UserModule and returns the token. uniqueEmail supplies fresh addresses, so repeated runs never
 * collide with accounts already on the server.
 */
package com.cyrelor;

import com.cyrelor.utils.entities.LoginResponce;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.webserviceinteraction.UserModule;

import java.util.UUID;

/** Accounts made through the app's own web layer, as its sign-up screens send them. */
public final class TestAccounts {
	public static final String PASSWORD = "secret12";

	private TestAccounts() {
	}

	public static UserProfile customer(String email) {
		UserProfile user = new UserProfile();
		user.Email = email;
		user.Password = PASSWORD;
		user.ConfirmPassword = PASSWORD;
		user.FirstName = "Dana";
		user.LastName = "Levi";
		user.Title = "Manager";
		// The e-mail is part of the company name, so each account made here gets a company name of
		// its own.
		user.CompanyName = "Acme " + email;
		user.Phone = "+15551234567";
		user.IsPhoneMobile = true;
		user.RoleId = 3;
		user.MailList = true;
		return user;
	}

	/** Signs a new customer up and returns its token. */
	public static String signUp(String email) throws Exception {
		// A new random UUID string is passed on every call.
		LoginResponce login = UserModule.signUp(customer(email), UUID.randomUUID().toString());
		return login.AuthenticationToken;
	}

	public static String uniqueEmail() {
		return "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}
}
