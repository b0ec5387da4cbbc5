/*
 * Tests the order history screen from drawer item 2. order and gilDoes create orders as the
 * signed-in customer and move them through the geek's accept, start and finish calls, all before
 * the screen opens. The tests then check each row's status text and colour, the geek's name, and
 * the details that expand and collapse on a tap. They also check that an empty history links to
 * contact us.
 */
package com.cyrelor.profile;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.R;
import com.cyrelor.controls.ClientOrdersHistoryFragment;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.RequestStatus;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.UserModule;

import org.junit.Test;

import static org.junit.Assert.*;

/** The order history from the drawer. */
public class OrderHistoryTest extends DrawerScreenBase {

	/** The signed-in customer asks for gil; returns the order id. */
	static long order(String description) throws Exception {
		// Geek 10, a fixed spot and a price cap; requestGeek returns the new order's id in Data.
		Request r = new Request();
		r.geekID = 10L;
		r.sourcePlace = new MapPlace();
		r.sourcePlace.latitude = 32.0853;
		r.sourcePlace.longitude = 34.7818;
		r.maxPriceRate = 100.0;
		r.description = description;
		return OrderModule.requestGeek(r).Data;
	}

	/** Gil, through the geek app's calls, accepts, starts and finishes the order. */
	static void gilDoes(long id) throws Exception {
		// asGeek makes the calls as the geek, in the order a job takes.
		asGeek(() -> {
			OrderModule.accept(id);
			OrderModule.start(id);
			return OrderModule.setOrderStatus(id, RequestStatus.Finished);
		});
	}

	@Test
	public void ordersShowTheirStateColoursAndRowsExpandAndCollapse() throws Exception {
		signIn();
		long done = order("Fix the printer");
		gilDoes(done);
		// Reviewing the finished order makes the history show it as Closed.
		UserModule.submitGeekReview(done, 4, "Quick", null);
		// The second order is cancelled at once and, being the newer one, becomes the first row.
		OrderModule.cancelRequest(order("Wifi"), "changed my mind");

		ClientOrdersHistoryFragment history = open(2, "OrdersHistoryFragment");
		ListView list = (ListView) history.getView().findViewById(android.R.id.list);
		// Exactly one row for each of the two orders made above.
		waitFor(() -> list.getChildCount() == 2);
		View cancelled = list.getChildAt(0), closed = list.getChildAt(1);
		TextView status = (TextView) cancelled.findViewById(R.id.status);
		assertEquals("Cancelled", status.getText().toString());
		assertEquals(main.getResources().getColor(R.color.swagRedColor), status.getCurrentTextColor());
		status = (TextView) closed.findViewById(R.id.status);
		assertEquals("Closed", status.getText().toString());
		assertEquals(main.getResources().getColor(R.color.swagBlue), status.getCurrentTextColor());
		assertEquals("Gil", ((TextView) closed.findViewById(R.id.first)).getText().toString());
		// The geek's last name is shown as its initial followed by a dot.
		assertEquals("L.", ((TextView) closed.findViewById(R.id.second)).getText().toString());
		assertEquals("Fix the printer", ((TextView) closed.findViewById(R.id.description)).getText().toString());

		View details = closed.findViewById(R.id.child_layout);
		// Details start collapsed.
		assertEquals(View.GONE, details.getVisibility());
		closed.findViewById(R.id.parent_layout).performClick();
		// The expand animation runs on the paused clock, so ticking has to move it; the height
		// ends as WRAP_CONTENT once it finishes.
		waitFor(ticking(() -> details.getVisibility() == View.VISIBLE && details.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT));
		closed.findViewById(R.id.parent_layout).performClick();
		// A second tap on the same header collapses it again.
		waitFor(ticking(() -> details.getVisibility() == View.GONE));
	}

	@Test
	public void withoutOrdersTheEmptyViewLinksToContactUs() throws Exception {
		// No orders are made in this test, so the new customer's history loads empty.
		ClientOrdersHistoryFragment history = open(2, "OrdersHistoryFragment");
		View empty = history.getView().findViewById(android.R.id.empty);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		TextView link = (TextView) empty.findViewById(R.id.bottom_text);
		((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
		// The fragment change is posted, so the looper runs before the lookup.
		idle();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("ContactUsFragment"));
	}
}
