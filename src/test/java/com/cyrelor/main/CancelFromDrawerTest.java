/*
 * Tests cancelling an accepted request from the drawer's cancel button. mainWithAcceptedOrder logs
 * in, has the geek accept a new order and delivers the push recorded for it, so the map shows
 * RequestProcessingFragment and the cancel button. cancelWithReason then confirms the cancel with
 * a reason. The order id comes back through a one-element array because the helper already returns
 * the activity.
 */
package com.cyrelor.main;

import android.app.AlertDialog;
import android.widget.EditText;

import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.utils.webserviceinteraction.OrderModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cancel the current request from the drawer, with a reason. */
public class CancelFromDrawerTest extends MainScreenBase {

	/** The geek has accepted and the app has had the push: the drawer offers the cancel. */
	static SWAGClientMainActivity mainWithAcceptedOrder(long[] order) throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		// The map must be up before the push arrives, so the push lands on a live map screen.
		waitFor(() -> onMap(main, "MapFragment") != null);
		assertFalse(cancelShown(main));
		order[0] = acceptedOrder();
		// recorded(order, 2) is the push the backend recorded when the geek accepted; delivering
		// it plays that push into the app.
		deliver(recorded(order[0], 2));
		waitFor(() -> onMap(main, "RequestProcessingFragment") != null && cancelShown(main));
		return main;
	}

	static void cancelWithReason(SWAGClientMainActivity main, String reason) {
		cancelButton(main).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.confirm_cancel), shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.et_reason)).setText(reason);
		// The positive button sends the cancel and closes the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theReasonGoesWithTheCancelAndTheMapShowsAgainReadyForTheNextRequest() throws Exception {
		long[] order = new long[1];
		SWAGClientMainActivity main = mainWithAcceptedOrder(order);
		// The spaces around the reason don't reach the message: the recorded push below carries it
		// trimmed.
		cancelWithReason(main, "  Fixed it myself ");
		waitFor(() -> onMap(main, "MapFragment") != null);
		assertFalse(cancelShown(main));
		// Type 3 is the push the backend recorded for the cancel; its text joins the customer's
		// shortened name and the trimmed reason.
		assertEquals("Dana L. cancelled the request: Fixed it myself", recorded(order[0], 3).get("NotificationMessage"));

		// A second order reaching the processing screen shows the cancel left the map ready for a
		// new request.
		long next = acceptedOrder();
		deliver(recorded(next, 2));
		waitFor(() -> onMap(main, "RequestProcessingFragment") != null && cancelShown(main));
	}

	@Test
	public void aRefusedCancelShowsTheButtonAgain() throws Exception {
		long[] order = new long[1];
		SWAGClientMainActivity main = mainWithAcceptedOrder(order);
		// The geek starts working before the app hears of it: the backend refuses the cancel (432).
		asGeek(() -> OrderModule.start(order[0]));
		cancelWithReason(main, "Too late?");
		waitFor(() -> cancelShown(main));
		// The refused cancel shows the backend's message in an alert, and the processing screen
		// stays.
		assertEquals("The order can't be cancelled at this stage", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(onMap(main, "RequestProcessingFragment") != null);
	}
}
