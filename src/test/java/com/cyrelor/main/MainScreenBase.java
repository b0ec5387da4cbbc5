/*
 * Gathers helpers for the main screen tests: the customer's saved token, orders created with
 * OrderModule calls run as customer or geek, the pushes the backend recorded, and lookups of the
 * map drawer's child fragments. acceptedOrder is the usual setup. recorded then finds the push for
 * that order, which the tests hand to deliver so the app reacts as on a real push.
 */
package com.cyrelor.main;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cyrelor.AppTestBase;
import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.RequestStatus;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.UserModule;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The main screen's helpers: the signed-in customer, and orders driven through the library's own calls. */
abstract class MainScreenBase extends AppTestBase {

	static String customerToken() {
		// The token saved at login; customerId and acceptedOrder run their calls under it.
		return Prefs.getStringProperty(RuntimeEnvironment.getApplication(), "pref_last_token");
	}

	static long customerId() throws Exception {
		return as(customerToken(), () -> UserModule.getUserProfile().Data.Id);
	}

	/** The customer asks for gil near him and gil, leaving a job of an earlier test, accepts; returns the order id. */
	static long acceptedOrder() throws Exception {
		// The geek may still hold a job from an earlier test; setting it to Failed frees him so
		// the accept below succeeds. The lambda returns null when he has none.
		asGeek(() -> {
			Request busy = OrderModule.getCurrentRequest().Data;
			return busy == null ? null : OrderModule.setOrderStatus(busy.requestId, RequestStatus.Failed);
		});
		Request request = new Request();
		request.geekID = 10L;
		request.sourcePlace = new MapPlace();
		request.sourcePlace.latitude = 32.0853;
		request.sourcePlace.longitude = 34.7818;
		request.maxPriceRate = 100.0;
		// requestGeek returns the new order's id in Data, and the geek then accepts that id.
		long id = as(customerToken(), () -> OrderModule.requestGeek(request).Data);
		asGeek(() -> OrderModule.accept(id));
		return id;
	}

	/** The push the backend recorded last for this order and type. */
	static Map<String, Object> recorded(long orderId, int type) {
		// Keeps overwriting on each match, so the last recorded push wins; returns null when none
		// matches. Order id and type are compared as strings, the form the recorded map holds them
		// in.
		Map<String, Object> found = null;
		for (Map<String, Object> p : server.pushes())
			if (String.valueOf(orderId).equals(p.get("OrderId")) && String.valueOf(type).equals(p.get("NotificationType")))
				found = p;
		return found;
	}

	static Fragment mapDrawer(SWAGClientMainActivity main) {
		return main.getSupportFragmentManager().findFragmentByTag("GetACarDrawerFragment");
	}

	static Fragment onMap(SWAGClientMainActivity main, String tag) {
		Fragment drawer = mapDrawer(main);
		// Returns null before the map drawer exists, so waits can poll this without a
		// NullPointerException.
		return drawer == null ? null : drawer.getChildFragmentManager().findFragmentByTag(tag);
	}

	static View cancelButton(SWAGClientMainActivity main) {
		return main.findViewById(R.id.cancel_current_request);
	}

	static boolean cancelShown(SWAGClientMainActivity main) {
		// Both the layout and the button must be visible; either one hidden counts as not shown.
		return main.findViewById(R.id.cancel_current_request_layout).getVisibility() == View.VISIBLE && cancelButton(main).getVisibility() == View.VISIBLE;
	}
}
