/*
 * Robolectric tests that walk the client app through a geek request: picking a geek on the map or
 * asking for any available one, following the request from acceptance to the end of the work,
 * cancelling it, and rating and reviewing the geek afterwards. Each test opens the map with a
 * simulated GPS fix, or launches the app for an account whose order was driven entirely through
 * the web-service modules. Both paths store the activity in main and the map drawer in drawer, and
 * every screen lookup goes through the drawer's child fragment manager. Geek-side actions run
 * through asGeek, and pushes the backend recorded are read back from server by order id and
 * notification type. Helpers wait on views and fragments rather than assuming that asynchronous
 * work has finished.
 */
package com.cyrelor.request;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyrelor.AppTestBase;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.TestAccounts;
import com.cyrelor.map.MapDrawerFragment;
import com.cyrelor.map.MapFragment;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.OrderHistoryItem;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.RequestStatus;
import com.cyrelor.utils.entities.Review;
import com.cyrelor.utils.controls.GeeksViewPagerFragment;
import com.cyrelor.utils.controls.orderhistory.OrdersHistoryFragment;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.GeekModule;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Request a geek from the map, follow the request, cancel it, review the geek. */
public class RequestTest extends AppTestBase {
	/**
	 * Set by openMap or by the review test, then read by every helper that reaches a screen; leave
	 * closes it after each test.
	 */
	private SWAGClientMainActivity main;
	/**
	 * The drawer whose child fragment manager holds each screen the tests look up by tag: map,
	 * requesting, processing, messages and review steps.
	 */
	private MapDrawerFragment drawer;

	/** The requesting screen's countdown and the geek-coming poll run on timer threads: the screens end them. */
	@After
	public void leave() {
		// A test can fail before any activity is opened, so there may be nothing to close.
		if (main != null)
			close(main);
	}

	// ---- request a geek from the map ----

	@Test
	public void theChosenGeeksCardRequestsHimWithTimeToGeekDescriptionAndCountdown() throws Exception {
		// Opening the map with no saved filter, so the chosen-geek path is tested rather than the
		// filtered "available geek" path.
		MapFragment map = openMap(null);
		// Picks the marker by its exact seeded position; if none matches, omer stays null and the
		// click below has no marker.
		Marker omer = null;
		for (Marker m : map.getMap().getMarkers())
			if (m.getPosition().equals(new LatLng(32.0725, 34.7794))) omer = m;
		map.getMap().performMarkerClick(omer);
		View card = card(map, "OMER");
		card.findViewById(R.id.request_geek_btn).performClick();

		View confirm = map.getView().findViewById(R.id.confirmation_layout);
		assertEquals(View.VISIBLE, confirm.getVisibility());
		assertEquals("Request Omer", text(confirm, R.id.request_btn_text));
		waitFor(() -> "Geek arrives in 2 min".equals(text(confirm, R.id.nearest_car2))); // 0.8 km from the user's spot: 100 s
		waitFor(() -> text(confirm, R.id.address_text2).contains("Tel Aviv"));
		((EditText) confirm.findViewById(R.id.description)).setText(" \n ");
		confirm.findViewById(R.id.request_btn).performClick();
		assertEquals("Please describe your task", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		confirm(confirm, "Printer is jammed");
		View requesting = child("RequestingFragment").getView();
		assertEquals("Waiting for Omer to accept your request", text(requesting, R.id.text_under_logo));
		// Matching any second within 14:5x lets the check pass whichever tick the countdown has
		// reached when it is read.
		waitFor(() -> text(requesting, R.id.timer).matches("14:5\\d min"));
		// A request for a chosen geek shows the countdown; compare the available-geek request,
		// whose timer stays invisible.
		assertEquals(View.VISIBLE, requesting.findViewById(R.id.timer_layout).getVisibility());
		// Cancel, then "oops": the request and its countdown stay.
		requesting.findViewById(R.id.cancel_request).performClick();
		// The negative button of the cancel dialog keeps the request, so the next two steps check
		// that the timer still moves.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		String shown = text(requesting, R.id.timer);
		waitFor(() -> !text(requesting, R.id.timer).equals(shown));
		// Type 1 is the push this request produced; it must go to user 12 and carry the address
		// found above.
		Map<String, Object> offer = last(orderId(), 1);
		assertEquals(12L, offer.get("UserId"));
		assertTrue(((String) offer.get("NotificationMessage")).contains("Tel Aviv"));

		Fragment before = child("RequestingFragment");
		// Cycling the activity through stop and restart must bring back a new RequestingFragment,
		// still counting down from the backend's remaining window.
		controller(main).pause().stop().restart().resume(); // away and back: the backend's acceptance window
		waitFor(() -> child("RequestingFragment") != before);
		// A wider pattern than before, since time has passed while the screen was rebuilt.
		waitFor(() -> text(child("RequestingFragment").getView(), R.id.timer).matches("14:[45]\\d min"));

		// The window runs out while the screen is busy: two last ticks wait in its queue.
		SWAGApp.Instance.RequestManager.getPendingRequest().TimeToAccept = 0;
		Thread.sleep(2200);
		waitFor(() -> child("RequestingFragment").getView().findViewById(R.id.timer_layout).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void anAvailableGeekIsRequestedOnlyWithASkillOrCertificationFilter() throws Exception {
		// No saved skill filter here, which is what makes the general request button refuse.
		MapFragment map = openMap(null);
		map.getView().findViewById(R.id.request_geek_button).performClick();
		assertEquals("You must check at least one skill or certification",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The refusal leaves the map in General mode instead of switching it to the confirmation.
		assertEquals(MapFragment.Mode.General, map.getMode());
	}

	@Test
	public void aRefusedOrderLeavesTheConfirmationWithItsButtonBack() throws Exception {
		// "[9]" is the saved skill-filter list, holding the networking skill the available-geek
		// request needs.
		MapFragment map = openMap("[9]");
		Request fromAnotherPhone = new Request();
		fromAnotherPhone.sourcePlace = new MapPlace(new LatLng(32.0786, 34.7741), "Dizengoff Square");
		fromAnotherPhone.skillIds = new ArrayList<>(Arrays.asList(9L));
		// Reuses the token the app saved at login, so this order belongs to the same account as
		// the app's own request.
		WebServiceInteraction.token = Prefs.getStringProperty(RuntimeEnvironment.getApplication(), "pref_last_token");
		// An order placed outside the app first for the same account sets up the refusal the rest
		// of the test expects.
		OrderModule.requestGeek(fromAnotherPhone);
		map.getView().findViewById(R.id.request_geek_button).performClick();
		View confirm = map.getView().findViewById(R.id.confirmation_layout);
		confirm(confirm, "Printer offline");
		// After the refusal the request button returns, the spinner hides, the map stays zoomed
		// and no requesting screen is added.
		waitFor(() -> confirm.findViewById(R.id.request_btn).isShown());
		assertEquals(View.INVISIBLE, confirm.findViewById(R.id.request_progress).getVisibility());
		assertEquals(MapFragment.Mode.Zoomed, map.getMode());
		assertEquals(null, drawer.getChildFragmentManager().findFragmentByTag("RequestingFragment"));
	}

	// ---- follow the request ----

	@Test
	public void theRequestIsFollowedFromAcceptanceThroughWorkToTheEnd() throws Exception {
		requestAnyGeek("Router is down");
		child("RequestingFragment");
		long id = orderId();
		// The geek accepts; the app learns of it only when the recorded type-2 push is delivered
		// to it.
		asGeek(() -> OrderModule.accept(id));
		deliver(last(id, 2));
		assertEquals("Gil accepted your request and is on the way", closeMessage());
		Fragment coming = child("RequestProcessingFragment");
		SupportMapFragment comingMap = (SupportMapFragment) coming.getChildFragmentManager().findFragmentByTag("map");
		// The on-the-way map holds two markers, and the second is the geek at his seeded position.
		assertEquals(2, comingMap.getMap().getMarkers().size());
		assertEquals(new LatLng(32.0853, 34.7818), comingMap.getMap().getMarkers().get(1).getPosition());

		asGeek(() -> OrderModule.start(id));
		// Moving the backend clock 90 × 60 = 5400 s ahead makes the work timer read 01:30, one
		// hour thirty minutes.
		server.shiftClock(90 * 60);
		deliver(last(id, 4));
		assertEquals("Gil has arrived and started working", closeMessage());
		// The working panel becomes visible only after the start push has been handled.
		waitFor(() -> child("RequestProcessingFragment").getView().findViewById(R.id.current_work_info).getVisibility() == View.VISIBLE);
		View working = child("RequestProcessingFragment").getView();
		assertEquals("Working", text(working, R.id.work_status));
		waitFor(() -> text(working, R.id.work_timer).equals("01:30"));

		asGeek(() -> OrderModule.setOrderStatus(id, RequestStatus.Finished));
		deliver(last(id, 5));
		// The finished message is read but left open, because the test ends here.
		assertEquals("Your geek has finished the job.", message());
	}

	// ---- cancel the request ----

	@Test
	public void aRequestIsCancelledWithAReasonAndTheMapComesBack() throws Exception {
		requestAnyGeek("Need a new network cable");
		View requesting = child("RequestingFragment").getView();
		// An available-geek request shows no countdown, unlike a request for a chosen geek.
		assertEquals(View.INVISIBLE, requesting.findViewById(R.id.timer_layout).getVisibility());
		long id = orderId();
		cancelWith(requesting, "Fixed it myself");
		child("MapFragment");
		// Type 3 is the push that carries the customer's name and the typed reason to the geek.
		assertEquals("Dana L. cancelled the request: Fixed it myself", last(id, 3).get("NotificationMessage"));
		assertEquals(RequestStatus.Cancelled, lastInHistory().getRequestStatus());
	}

	@Test
	public void aRequestThatTimedOutCannotBeCancelledAnyMore() throws Exception {
		requestAnyGeek("Wi-Fi drops every hour");
		View requesting = child("RequestingFragment").getView();
		// Moving the backend clock 301 s ahead puts the order one second past five minutes, when
		// the backend no longer accepts a cancel.
		server.shiftClock(301);
		cancelWith(requesting, "Too slow");
		// The cancel button comes back once the refused cancel is handled, and the requesting
		// screen stays in front.
		waitFor(() -> requesting.findViewById(R.id.cancel_request).getVisibility() == View.VISIBLE);
		assertEquals("The order can't be cancelled at this stage",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(child("RequestingFragment").isResumed());
	}

	// ---- review the geek ----

	@Test
	public void afterTheJobTheCustomerRatesSkillsStarsAndWritesAReview() throws Exception {
		// Gil did the job while the customer's app was closed; she opens it afterwards.
		String token = TestAccounts.signUp(TestAccounts.uniqueEmail());
		WebServiceInteraction.token = token;
		Request order = new Request();
		order.geekID = 10L;
		order.sourcePlace = new MapPlace(new LatLng(32.08, 34.78), "Dizengoff St 50, Tel Aviv");
		order.description = "Office network setup";
		// The order goes straight to geek 10 and is accepted, started and finished before the app
		// is launched, so the app must pick up the finished state at startup.
		order.WorkPlace = 2;
		long id = OrderModule.requestGeek(order).Data;
		asGeek(() -> OrderModule.accept(id));
		asGeek(() -> OrderModule.start(id));
		asGeek(() -> OrderModule.setOrderStatus(id, RequestStatus.Finished));
		// The saved token makes the launched app sign in as the new customer rather than as the
		// default test account.
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "pref_last_token", token);
		main = follow(launch());
		drawer = (MapDrawerFragment) main.getSupportFragmentManager().findFragmentByTag("GetACarDrawerFragment");
		assertEquals("Your geek has finished the job.", closeMessage());

		View skills = child("GeekSkillsFragment").getView();
		row(skills, "IT support").performClick();
		row(skills, "Networking").performClick();
		// Ticking skills turns the button into "Submit skills".
		assertEquals("Submit skills", text(skills, R.id.btn_submit));
		skills.findViewById(R.id.btn_submit).performClick();

		View rates = child("GeekRatesFragment").getView();
		// Submitting stays disabled until a star rating is set.
		assertFalse(rates.findViewById(R.id.submit_btn).isEnabled());
		((RatingBar) rates.findViewById(R.id.ratingBar)).setRating(4);
		assertTrue(rates.findViewById(R.id.submit_btn).isEnabled());
		rates.findViewById(R.id.submit_btn).performClick();

		View review = child("GeekReviewFragment").getView();
		// The review step opens with the four stars chosen on the previous step.
		assertEquals(4f, ((RatingBar) review.findViewById(R.id.ratingBar)).getRating(), 0);
		((EditText) review.findViewById(R.id.review)).setText("Fast and tidy");
		assertEquals("Submit feedback", text(review, R.id.submit_btn));
		review.findViewById(R.id.submit_btn).performClick();

		assertEquals("Thank you for using Cyrelor! Your geek will send you the bill.", message());
		child("MapFragment");
		// With this rating of 4 the average becomes 13/3 ≈ 4.333 over 3 raters, so the two earlier
		// ratings sum to 13 − 4 = 9.
		assertEquals(13f / 3, GeekModule.getGeekDetails(10).Rate, 0.001);
		assertEquals(3, GeekModule.getGeekDetails(10).peopleRated);
		Review written = GeekModule.getReviewsList(10L).Data.get(0);
		assertEquals("Fast and tidy", written.ReviewComments);
		// Networking is expected first among the review's skills, although IT support was ticked
		// first.
		assertEquals("Networking", written.Skills.get(0).Name);
		OrderHistoryItem done = lastInHistory();
		// The history row must be this order, now Closed, holding the four-star rating.
		assertEquals(id, done.requestId);
		assertEquals(RequestStatus.Closed, done.getRequestStatus());
		assertEquals(4f, done.GeekRating, 0);
	}

	// ---- the user's steps ----

	/** The device stands in Tel Aviv near the seeded geeks; a saved skill filter is restored by the map. */
	private MapFragment openMap(String savedSkills) throws Exception {
		// The GPS provider is enabled and fed a fresh fix near the seeded geeks before the
		// activity starts, so the app sees a location as soon as it asks.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(32.08);
		here.setLongitude(34.78);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		// The filter has to be in preferences before the activity is created, because the map
		// restores it from there.
		if (savedSkills != null)
			Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "filterSkills", savedSkills);
		main = loggedInMain();
		drawer = (MapDrawerFragment) main.getSupportFragmentManager().findFragmentByTag("GetACarDrawerFragment");
		MapFragment map = child("MapFragment");
		map.getMap().performLocationChange(here); // the map's my-location layer gets the fix too
		// Centering on the user's spot is what brings up the request button the helper waits for.
		map.getView().findViewById(R.id.go_to_my_location).performClick();
		waitFor(() -> map.getView().findViewById(R.id.request_geek_button).getVisibility() == View.VISIBLE);
		return map;
	}

	/** "Request a geek" with networking as the saved filter, then the confirmation screen. */
	private View requestAnyGeek(String description) throws Exception {
		MapFragment map = openMap("[9]");
		map.getView().findViewById(R.id.request_geek_button).performClick();
		View confirm = map.getView().findViewById(R.id.confirmation_layout);
		// With a saved filter and no chosen geek, the button offers any available geek.
		assertEquals("Request available geek", text(confirm, R.id.request_btn_text));
		confirm(confirm, description);
		return confirm;
	}

	/** Types the task and taps "request" once the address shows: for work that may be remote the button is on before it. */
	private void confirm(View confirm, String description) {
		// Waiting for both conditions keeps the tap from firing before the address lookup has
		// filled in the location the request sends.
		waitFor(() -> confirm.findViewById(R.id.request_btn).isEnabled() && text(confirm, R.id.address_text2).contains("Tel Aviv"));
		((EditText) confirm.findViewById(R.id.description)).setText(description);
		confirm.findViewById(R.id.request_btn).performClick();
	}

	private void cancelWith(View requesting, String reason) {
		requesting.findViewById(R.id.cancel_request).performClick();
		// The cast gives access to the custom reason field and the dialog's buttons.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to cancel this request?", shadowOf(dialog).getMessage());
		((EditText) dialog.findViewById(R.id.et_reason)).setText(reason);
		// The positive button sends the cancel with the typed reason.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The geek card in the pager for the named geek, once its buttons are there and no details fetch will rebuild it. */
	private View card(MapFragment map, String name) {
		// A one-slot array lets the lambda hand back the found view.
		View[] card = new View[1];
		waitFor(() -> {
			Fragment pager = map.getChildFragmentManager().findFragmentByTag("GeeksViewPagerFragment");
			// The card is accepted only when no pager task is running and the main looper is idle,
			// so no later details fetch rebuilds the view returned.
			if (pager != null && !running(GeeksViewPagerFragment.class.getName()) && shadowOf(Looper.getMainLooper()).isIdle())
				for (Fragment f : pager.getChildFragmentManager().getFragments())
					if (f != null && f.isResumed() && name.equals(text(f.getView(), R.id.geek_name)))
						return (card[0] = f.getView()) != null;
			return false;
		});
		return card[0];
	}

	/** Reads the message laid over the screen. */
	private String message() {
		// The message is read without being dismissed, so it stays over the screen.
		return text(child("TransparentMessageFragment").getView(), R.id.text);
	}

	/** Reads the message laid over the screen and taps it away. */
	private String closeMessage() {
		Fragment f = child("TransparentMessageFragment");
		String text = text(f.getView(), R.id.text);
		// Tapping the message view dismisses it.
		f.getView().performClick();
		waitFor(() -> true);
		return text;
	}

	/** A list row showing the given name. */
	private View row(View screen, String name) {
		// Only rows the list has laid out are searched, because it goes through getChildCount and
		// getChildAt.
		ListView list = (ListView) screen.findViewById(R.id.lv_skills);
		View[] row = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (name.equals(text(list.getChildAt(i), R.id.skill_cert_tv)))
					return (row[0] = list.getChildAt(i).findViewById(R.id.row)) != null;
			return false;
		});
		return row[0];
	}

	/** The newest order on the history screen, opened from the drawer menu. */
	private OrderHistoryItem lastInHistory() {
		((ListView) main.findViewById(R.id.menu_listview)).performItemClick(null, 2, 2);
		// The history screen loads asynchronously; reading waits until its list has an adapter.
		waitFor(() -> {
			OrdersHistoryFragment f = (OrdersHistoryFragment) main.getSupportFragmentManager().findFragmentByTag("OrdersHistoryFragment");
			return f != null && f.ordersListView != null && f.ordersListView.getAdapter() != null;
		});
		return (OrderHistoryItem) ((OrdersHistoryFragment) main.getSupportFragmentManager()
				.findFragmentByTag("OrdersHistoryFragment")).ordersListView.getAdapter().getItem(0);
	}

	@SuppressWarnings("unchecked")
	private <T extends Fragment> T child(String tag) {
		waitFor(() -> {
			Fragment f = drawer.getChildFragmentManager().findFragmentByTag(tag);
			return f != null && f.isResumed();
		});
		// The unchecked cast fails at the caller if the tagged fragment is not of the expected
		// type.
		return (T) drawer.getChildFragmentManager().findFragmentByTag(tag);
	}

	private static String text(View root, int id) {
		// Returns null instead of throwing when the root or the view is missing or is not a
		// TextView, so wait conditions can check screens that are not built yet.
		View v = root == null ? null : root.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	private static long orderId() {
		// Valid only while the app holds a pending request.
		return SWAGApp.Instance.RequestManager.getPendingRequest().requestId;
	}

	/** The last push of this type the backend recorded for the order. */
	private static Map<String, Object> last(long orderId, int type) {
		// Scans every recorded push and keeps the last match, so repeats of a type give the newest
		// one and no match gives null.
		Map<String, Object> push = null;
		for (Map<String, Object> p : server.pushes())
			if (String.valueOf(orderId).equals(p.get("OrderId")) && String.valueOf(type).equals(p.get("NotificationType")))
				push = p;
		return push;
	}
}
