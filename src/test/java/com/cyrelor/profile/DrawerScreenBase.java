/*
 * Gives drawer tests a signed-in customer's main activity and helpers that reach a screen the way
 * a user would. signIn runs once per test and stores a company and phone on the profile. open taps
 * the menu button and a drawer row, then waits until the tagged fragment is resumed. click, idle
 * and ticking advance the paused main looper, so posted work runs before asserts. All helpers read
 * main, which open sets by calling signIn itself.
 */
package com.cyrelor.profile;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import com.cyrelor.AppTestBase;
import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.utils.entities.UserProfile;
import com.cyrelor.utils.webserviceinteraction.UserModule;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in customer's main screen, whose drawer items are opened as a user taps them. */
abstract class DrawerScreenBase extends AppTestBase {
	/**
	 * Stays null until signIn; its being set is what makes signIn return early on later calls in
	 * the same test.
	 */
	protected SWAGClientMainActivity main;

	/** Signs a new customer in and opens the main screen, once per test; the app's token is the customer's. */
	protected void signIn() throws Exception {
		if (main != null)
			return;
		main = loggedInMain();
		// The company and phone as the sign-up screen saves them (its checks, "+code-number").
		UserProfile me = UserModule.getUserProfile().Data;
		me.CompanyId = 0;
		me.CompanyName = "Acme Logistics";
		me.Phone = "+1-5551234567";
		// Saved to the backend, so every screen opened later loads this company and phone.
		UserModule.sendUserProfile(me);
	}

	/** Taps the menu button of the screen shown, then the drawer item (1 profile, 2 history, 3 invite, 4 contact us). */
	protected <T extends Fragment> T open(int position, String tag) throws Exception {
		signIn();
		FragmentManager fm = main.getSupportFragmentManager();
		// The menu button belongs to whatever fragment fills the content frame at the time.
		fm.findFragmentById(R.id.content_frame).getView().findViewById(R.id.left_button_drawer).performClick();
		ListView menu = (ListView) main.findViewById(R.id.menu_listview);
		// A fresh row view from the adapter stands in for the tapped child, and the position
		// doubles as the row id.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
		// Runs the posted transaction so the fragment is added before the wait starts.
		idle();
		// Resumed, not just found, so its view and listeners are ready for the caller.
		waitFor(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).isResumed());
		@SuppressWarnings("unchecked")
		T fragment = (T) fm.findFragmentByTag(tag);
		return fragment;
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The condition, checked while the paused clock moves on: animations and Picasso's batches
	 * (on its own looper, after a delay) wait for a clock that only a test moves. Garbage is
	 * collected meanwhile, as on a busy device: Picasso holds its targets weakly.
	 */
	protected static Callable<Boolean> ticking(Callable<Boolean> condition) {
		return () -> {
			System.gc();
			// Each check moves the clock 100 ms, so work delayed by 300 ms runs by the third
			// check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		};
	}
}
