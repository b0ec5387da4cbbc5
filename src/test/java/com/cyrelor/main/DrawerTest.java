/*
 * Exercises the main screen's slide-out drawer held by SlideHolder. openDrawer taps the menu
 * button of whichever screen is showing. pick taps a drawer row and waits for the screen at that
 * position, named in SCREENS, to be resumed. The tests walk every item, check that back closes the
 * drawer before leaving the app, and check that logout ends the token on the server and returns to
 * login.
 */
package com.cyrelor.main;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.login.LoginSignUpActivity;
import com.cyrelor.utils.outresourcedlibraries.SlideHolder;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's items, its back handling and logout. */
public class DrawerTest extends MainScreenBase {
	/**
	 * Indexed by drawer position: position i opens the fragment tagged SCREENS[i]. Position 5, the
	 * logout row, has no screen here.
	 */
	static final String[] SCREENS = {"GetACarDrawerFragment", "ProfileDrawerFragment", "OrdersHistoryFragment", "ClientInviteFragment", "ContactUsFragment"};

	/** Taps the menu button of the screen that shows. */
	static void openDrawer(Fragment screen) {
		View menu = screen.getView().findViewById(R.id.left_button_drawer);
		// Every drawer screen must show its own menu button, so this also checks the screen just
		// opened.
		assertEquals(View.VISIBLE, menu.getVisibility());
		menu.performClick();
	}

	static Fragment pick(SWAGClientMainActivity main, int position) {
		ListView list = main.findViewById(R.id.menu_listview);
		// Passes the row view built by the adapter, so the click handler gets a real row as with a
		// tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(SCREENS[position]) != null
				&& main.getSupportFragmentManager().findFragmentByTag(SCREENS[position]).isResumed());
		return main.getSupportFragmentManager().findFragmentByTag(SCREENS[position]);
	}

	@Test
	public void theDrawerShowsTheVersionAndEachItemShowsItsScreen() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		SlideHolder holder = main.findViewById(R.id.slideHolder);
		assertEquals("v.1.0", ((TextView) main.findViewById(R.id.version)).getText().toString());
		ListView list = main.findViewById(R.id.menu_listview);
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Log out", list.getAdapter().getItem(5));
		Fragment screen = mapDrawer(main);
		// Ends at 0, the map, so the map is also reached from the drawer and each screen is opened
		// from a different one.
		for (int position : new int[]{1, 2, 3, 4, 0}) {
			openDrawer(screen);
			assertTrue(holder.isOpened());
			screen = pick(main, position);
			assertFalse(holder.isOpened());
			// Exactly one resumed fragment shows that each pick replaces the previous screen
			// instead of stacking on it.
			assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f != null && f.isResumed()).count());
		}
	}

	@Test
	public void backClosesTheDrawerFirstThenSendsTheAppBack() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		SlideHolder holder = main.findViewById(R.id.slideHolder);
		openDrawer(mapDrawer(main));
		main.onBackPressed();
		assertFalse(holder.isOpened());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		// With the drawer closed, back moves the task behind others rather than finishing the
		// activity, so the main screen survives.
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}

	@Test
	public void logoutDropsTheTokenAndTheNextLaunchAsksForLogin() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		String token = customerToken();
		openDrawer(mapDrawer(main));
		ListView list = main.findViewById(R.id.menu_listview);
		// Position 5 is the "Log out" row checked in the first test.
		list.performItemClick(null, 5, 5);
		LoginSignUpActivity login = follow(main);
		assertNotNull(login.findViewById(R.id.email_btn));
		// The token may stay valid on the server briefly; checkToken either returns false or is
		// refused with a message starting "421#", and both count as logged out.
		waitFor(() -> {
			try {
				return !UserModule.checkToken(token);
			} catch (WebException refused) {
				return refused.getMessage().startsWith("421#");
			}
		});
		// The next launch goes to login because the token was dropped.
		assertTrue(follow(launch()) instanceof LoginSignUpActivity);
	}
}
