package com.cyrelor.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;

import com.cyrelor.R;
import com.cyrelor.TestAccounts;
import com.cyrelor.utils.controls.dialogs.BadConnectionFragment;
import com.cyrelor.utils.prefs.Prefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The geeks around the user's spot on the map, the report when there are none, and a search failing with the backend down. */
public class NearbyGeeksTest extends MapScreenBase {

	@Test
	public void availableGeeksAroundShowWithTheNearestTimeAndThePinAddress() throws Exception {
		locate(32.08, 34.78);
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "filterSkills", "[9]"); // kept from an earlier visit
		openMap(TestAccounts.signUp(TestAccounts.uniqueEmail()));
		myLocation(); // the first search's refit moved the map: back to the user's spot
		// Networking geeks on this part of the map: not Maya (no Networking), Noa (unavailable), Eli (Jerusalem)
		assertEquals(Set.of("Gil", "Omer"), markers());
		View v = map.getView();
		assertEquals("Nearest geek: 1 min", text(v, R.id.nearest_geek)); // Gil, 0.6 km away at 30 km/h: 74 s
		assertEquals("Tel Aviv-Yafo, Israel", text(v, R.id.address_text));

		v.findViewById(R.id.request_geek_button).performClick(); // the confirmation asks TimeToNearestGeek
		waitFor(() -> v.findViewById(R.id.confirmation_layout).getVisibility() == View.VISIBLE
				&& v.findViewById(R.id.nearest_car2).getVisibility() == View.VISIBLE
				&& text(v, R.id.nearest_car2).startsWith("Geek arrives in"));
		assertEquals("Geek arrives in 1 min", text(v, R.id.nearest_car2));
	}

	@Test
	public void withNoGeekAroundTheUserCanReportItOnce() throws Exception {
		locate(35.17, 33.36); // Nicosia, beyond every seeded geek
		openMap(TestAccounts.signUp(TestAccounts.uniqueEmail()));
		assertTrue(markers().isEmpty());
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.no_geek_available).getVisibility());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.all_geeks_with_these_specific_filters_unavailable), shadowOf(offer).getMessage());
		remake(map.getChildFragmentManager().findFragmentByTag("dialogNoGeeksAvailable"));

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> child("TransparentMessageFragment") != null);
		assertEquals(main.getString(R.string.we_received_your_request), text(child("TransparentMessageFragment").getView(), R.id.text));
		JsonObject filter = JsonParser.parseString((String) mails("GeekNotFound").get(0).get("Body")).getAsJsonObject();
		assertEquals(35.17, filter.get("Lat").getAsDouble(), 0);
		assertEquals(33.36, filter.get("Lng").getAsDouble(), 0);
		assertEquals(100, filter.get("MaxPriceRate").getAsInt());

		drawer.onBackPressed();
		myLocation(); // searched again, still none: not offered a second time
		assertNull(map.getChildFragmentManager().findFragmentByTag("dialogNoGeeksAvailable"));
		assertEquals(1, mails("GeekNotFound").size());
	}

	@Test
	public void twoSearchesFailingTogetherShowOneBadConnectionScreenAndOneTryAgainBringsTheGeeksBack() throws Exception {
		locate(32.07, 34.78);
		openMap(TestAccounts.signUp(TestAccounts.uniqueEmail()));
		SeekBar rate = map.getView().findViewById(R.id.max_hourly_rate_seek);
		server.stop();
		try {
			for (int progress : new int[]{300, 350}) { // each change searches again; both fail before the screen shows
				rate.setProgress(progress);
				while (running("com.cyrelor."))
					Thread.sleep(20);
			}
			waitFor(() -> screens() > 0);
			assertEquals(1, screens());
		} finally {
			server.restart();
		}
		main.getSupportFragmentManager().findFragmentByTag(BadConnectionFragment.class.getSimpleName()).getView().findViewById(R.id.try_again).performClick();
		waitFor(() -> screens() == 0);
		settle();
		assertEquals(Set.of("Eli", "Gil", "Maya", "Omer"), markers()); // as before: the first search's refit takes in Jerusalem
	}

	long screens() {
		return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BadConnectionFragment).count();
	}
}
