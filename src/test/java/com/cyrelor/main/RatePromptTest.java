/*
 * Tests the rate-the-app prompt that the main screen shows once 48 hours have passed since the
 * start time stored in lastRateDate. startAgain destroys the activity, backdates lastRateDate by
 * the given hours and brings up a fresh main screen. The prompt is the fragment tagged
 * "ratefragment". choose taps one of its options and runs the main looper, so the next dialog or
 * the store intent follows before the test checks.
 */
package com.cyrelor.main;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.utils.prefs.Prefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rate-the-app prompt 48 hours after the first start. */
public class RatePromptTest extends MainScreenBase {

	/**
	 * The main screen is gone (its process ended) and the system brings it back anew; by then the
	 * first start, the time the code keeps, was this many hours ago. Earlier starts are forgotten.
	 */
	static SWAGClientMainActivity startAgain(SWAGClientMainActivity main, long hoursSinceFirstStart) {
		controller(main).pause().stop().destroy();
		// Zero leaves the stored time alone, so the prompt isn't due; 48 sets it to now minus
		// 172,800,000 ms.
		if (hoursSinceFirstStart > 0)
			Prefs.setLongProperty(main, "lastRateDate", System.currentTimeMillis() - hoursSinceFirstStart * 3600000L);
		while (shadowOf(main).getNextStartedActivity() != null) ;
		return bringUp(SWAGClientMainActivity.class, new Intent(main, SWAGClientMainActivity.class));
	}

	static Fragment prompt(SWAGClientMainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("ratefragment");
	}

	static String header(Fragment dialog) {
		return ((TextView) dialog.getView().findViewById(R.id.header)).getText().toString();
	}

	static void choose(Fragment dialog, int option) {
		ListView options = dialog.getView().findViewById(R.id.options_list);
		options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
		// Idling runs what the click posted, such as swapping in the next dialog or dismissing the
		// prompt.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void after48HoursBothDialogsShowInTurnAndRateOpensTheStoreOnce() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		assertNull(prompt(main));
		// The first start has stored its time.
		assertTrue(Prefs.getLongProperty(main, "lastRateDate", 0) > 0);

		SWAGClientMainActivity later = startAgain(main, 48);
		assertEquals("What do you think of Cyrelor?", header(prompt(later)));
		// Option 0 on the first dialog leads to the thanks dialog; option 0 there opens the store.
		choose(prompt(later), 0);
		assertEquals("Thanks!", header(prompt(later)));
		choose(prompt(later), 0);
		assertNull(prompt(later));
		Intent store = shadowOf(later).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.cyrelor", store.getDataString());

		// After rating, even 96 hours later no prompt comes.
		assertNull(prompt(startAgain(later, 96)));
	}

	@Test
	public void askMeLaterWaitsAnother48HoursAndNotForMeEndsThePrompts() throws Exception {
		SWAGClientMainActivity main = startAgain(loggedInMain(), 48);
		// Option 1 on both dialogs closes the prompt without starting the store.
		choose(prompt(main), 1);
		choose(prompt(main), 1);
		assertNull(prompt(main));
		assertNull(shadowOf(main).getNextStartedActivity());

		main = startAgain(main, 0);
		// Right after "ask me later" the prompt isn't due yet.
		assertNull(prompt(main));
		main = startAgain(main, 48);
		// The bottom button ends the prompts: 48 more hours bring none.
		prompt(main).getView().findViewById(R.id.bottom_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prompt(main));
		assertNull(prompt(startAgain(main, 48)));
	}
}
