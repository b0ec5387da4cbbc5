/*
 * Covers how the job's place is chosen from the map. places opens the recent-places screen from
 * the address button, search reaches its action-bar search field, and shown waits for that screen
 * to close and the map to settle before checking the address label and camera target. One test
 * walks a recent place, a typed search and the current location in turn; another makes geocoding
 * fail; the last places an order from the spot the map opens on by itself.
 */
package com.cyrelor.map;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.cyrelor.R;
import com.cyrelor.TestAccounts;
import com.cyrelor.controls.SWAGClientActionBar;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.UserRole;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Choosing the place of the job - recent places, address search, the current location. */
public class PlaceTest extends MapScreenBase {

	RecentPlacesFragment places() {
		map.getView().findViewById(R.id.address_btn).performClick();
		waitFor(() -> child("RecentPlacesFragment") != null);
		return child("RecentPlacesFragment");
	}

	static AutoCompleteTextView search(RecentPlacesFragment places) {
		// The field is the action bar's search member, read directly rather than by id.
		return ((SWAGClientActionBar) places.getView().findViewById(R.id.action_bar)).search;
	}

	/** Back on the map once the place screen has closed and the map has moved. */
	void shown(String address, LatLng at) {
		waitFor(() -> child("RecentPlacesFragment") == null);
		settle();
		assertEquals(address, text(map.getView(), R.id.address_text));
		// LatLng equality is exact, so the camera must land precisely on the chosen place's
		// coordinates.
		assertEquals(at, map.getMap().getCameraPosition().target);
	}

	@Test
	public void recentPlaceSearchedAddressAndBackToTheCurrentLocation() throws Exception {
		locate(32.08, 34.78);
		openMap(login(UserRole.Client, "dana@example.com", "secret1"));
		myLocation();
		RecentPlacesFragment places = places();
		ListView list = places.getView().findViewById(R.id.places_list);
		waitFor(() -> list.getAdapter() != null);
		List<String> recent = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			recent.add(((MapPlace) list.getAdapter().getItem(i)).address);
		assertEquals(List.of("Habima Square, Tel Aviv-Yafo, Israel", "Rothschild Blvd 1, Tel Aviv-Yafo, Israel"), recent);
		assertEquals("Tel Aviv-Yafo, Israel", search(places).getText().toString()); // the pin's address
		// The row view for index 1 is built from the adapter and clicked, choosing the second
		// recent place.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shown("Rothschild Blvd 1, Tel Aviv-Yafo, Israel", new LatLng(32.0636, 34.774));

		AutoCompleteTextView search = search(places());
		// The window gets focus first so that requestFocus on the field can take effect.
		controller(main).windowFocusChanged(true);
		search.requestFocus();
		search.setText("Dizen");
		// Typing starts the suggestions; the adapter is awaited before the list is opened.
		waitFor(() -> search.getAdapter().getCount() > 0);
		// Robolectric keeps the window GONE, so the widget does not open its list itself.
		search.showDropDown();
		waitFor(search::isPopupShowing);
		assertEquals("Dizengoff Square, Tel Aviv-Yafo, Israel", ((Map<?, ?>) search.getAdapter().getItem(0)).get("description"));
		// Selecting row 0 and performing completion applies the first suggestion as a tap on it
		// would.
		search.setListSelection(0);
		search.performCompletion();
		shown("Dizengoff Square, Tel Aviv-Yafo, Israel", new LatLng(32.078, 34.7741));

		// The current-location button returns the map to the simulated location with its own
		// address.
		places().getView().findViewById(R.id.current_location).performClick();
		shown("Tel Aviv-Yafo, Israel", new LatLng(32.08, 34.78));
	}

	@Test
	public void aSearchWithoutMatchAndAPinWithoutAddressAreReported() throws Exception {
		locate(32.08, 34.78);
		// Only the next geocode call fails, and that is the one for the pin's address at start, so
		// the label shows the fallback text.
		server.failNext("/places/geocode/json", "500", "Places service down");
		openMap(TestAccounts.signUp(TestAccounts.uniqueEmail()));
		assertEquals("Couldn't find address", text(map.getView(), R.id.address_text));

		AutoCompleteTextView search = search(places());
		search.setText("Atlantis");
		// Enter is sent as a down and an up event, submitting the typed text; with no match the
		// app shows its search-failed toast.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> main.getString(R.string.search_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theMapOpensOnTheDevicesOwnSpotWhereAnOrderPicksUp() throws Exception {
		locate(32.0712, 34.7863);
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "filterSkills", "[9]");
		// start without openMap means no my-location tap, so settle waits on the map's own first
		// move.
		start(TestAccounts.signUp(TestAccounts.uniqueEmail()));
		waitFor(() -> (map = child("MapFragment")) != null);
		settle(); // no tap: the map shows the device's spot by itself
		View v = map.getView();
		assertEquals("Habima Square, Tel Aviv-Yafo, Israel", text(v, R.id.address_text));
		assertEquals("Nearest geek: 1 min", text(v, R.id.nearest_geek));
		v.findViewById(R.id.request_geek_button).performClick();
		View confirm = v.findViewById(R.id.confirmation_layout);
		// The request button and the confirmation's address both fill in after the spot is
		// resolved, so both are awaited before typing a description.
		waitFor(() -> confirm.findViewById(R.id.request_btn).isEnabled() && text(confirm, R.id.address_text2).startsWith("Habima"));
		((EditText) confirm.findViewById(R.id.description)).setText("Projector won't connect");
		confirm.findViewById(R.id.request_btn).performClick();
		waitFor(() -> child("RequestingFragment") != null);
		// The created order's pickup point must equal the simulated location exactly.
		assertEquals(new LatLng(32.0712, 34.7863), OrderModule.getCurrentRequest().Data.sourcePlace.getLatLng());
	}
}
