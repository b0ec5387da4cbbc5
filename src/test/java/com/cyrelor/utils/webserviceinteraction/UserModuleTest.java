/*
 * Runs UserModule's account calls end to end: a fresh e-mail is signed up through TestAccounts,
 * then login, token checks, logout and error paths are asserted. Server errors surface as
 * WebException, whose message splits on '#' into the error code and the error text.
 */
package com.cyrelor.utils.webserviceinteraction;

import com.cyrelor.AppTestBase;
import com.cyrelor.TestAccounts;
import com.cyrelor.utils.entities.UserRole;

import org.junit.Test;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UserModuleTest extends AppTestBase {

	@Test
	public void signUpLogInCheckTokenAndLogOut() throws Exception {
		String email = TestAccounts.uniqueEmail();
		assertFalse(TestAccounts.signUp(email).isEmpty());

		String token = UserModule.tryLoginWithSWAGEmail(UserRole.Client, email, TestAccounts.PASSWORD, UUID.randomUUID().toString()).AuthenticationToken;
		assertTrue(UserModule.checkToken(token));
		assertTrue(UserModule.logout().Data);
		try {
			// After logout the same token must be refused. Only code 421 passes; a success or any
			// other code fails the test.
			UserModule.checkToken(token);
			fail("a logged-out token still counts");
		} catch (WebException e) {
			assertEquals("421", e.getMessage().split("#")[0]);
		}
	}

	@Test
	public void wrongPasswordComesBackAsCodeAndText() throws Exception {
		String email = TestAccounts.uniqueEmail();
		TestAccounts.signUp(email);
		try {
			UserModule.tryLoginWithSWAGEmail(UserRole.Client, email, "wrong-password", UUID.randomUUID().toString());
			fail("login with a wrong password succeeded");
		} catch (WebException e) {
			String[] parts = e.getMessage().split("#");
			// Either 410 or 411 counts as the wrong-password code, and the text after '#' must not
			// be empty.
			assertTrue(parts[0].equals("410") || parts[0].equals("411"));
			assertFalse(parts[1].isEmpty());
		}
	}

	@Test
	public void secondSignUpWithTheSameEmailIsRefused() throws Exception {
		String email = TestAccounts.uniqueEmail();
		TestAccounts.signUp(email);
		ServerResponse.BooleanServerResponse valid = UserModule.emailValid(email, 3);
		assertFalse(valid.Data);
		// emailValid reports a taken address through Data false and ErrorCode 409 without
		// throwing, while the second signUp throws with that same code.
		assertEquals("409", valid.ErrorCode);
		try {
			TestAccounts.signUp(email);
			fail("the same e-mail signed up twice");
		} catch (WebException e) {
			assertEquals("409", e.getMessage().split("#")[0]);
		}
	}
}
