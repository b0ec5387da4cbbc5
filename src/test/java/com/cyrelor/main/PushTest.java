/*
 * Checks how the app registers for pushes and handles them in the foreground, in the background
 * and across a device turn, driving the app through the base screen's helpers and a test backend.
 * processShown sets the importance Robolectric's ActivityManager reports for this process, and
 * each background case calls it before any delivery. manualPushText finds the manual-push dialog
 * by its fragment tag and reads its message, or gives null when no such dialog is shown. The
 * preference keys "lastStatus" and "lastStatusText" are read after deliveries to check what the
 * app saved.
 */
package com.cyrelor.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.cyrelor.LoadingActivity;
import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, and pushes in the background and in the foreground. */
public class PushTest extends MainScreenBase {

	/** What the device reports for the app's process: foreground while an activity shows, cached once all are stopped. */
	static void processShown(Context context, boolean foreground) {
		// The entry carries this app's package name and the test process's own pid, so it
		// describes the running app rather than some other process.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
		// The two cases differ only in importance: IMPORTANCE_FOREGROUND while shown,
		// IMPORTANCE_CACHED otherwise.
		info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// setProcesses installs a list holding only this entry, so the latest call decides what
		// the app sees.
		shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
	}

	static String manualPushText(SWAGClientMainActivity main) {
		// The cast to AlertDialog below assumes the tagged fragment's dialog is an AlertDialog;
		// any other dialog type fails the test with a ClassCastException.
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogManualServerPush");
		return dialog == null ? null : shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
	}

	@Test
	public void registrationRetriesUntilTheServerTakesTheGcmIdThenStops() throws Exception {
		// Only the first SetPushId call answers 500, so the server can hold an id only if the app
		// tries again after that failure.
		server.failNext("/api/User/SetPushId", "500", "Push service is busy");
		SWAGClientMainActivity main = loggedInMain();
		long me = customerId();
		// Polls until the server stores an id for this customer, which happens only once a retry
		// gets past the failure.
		waitFor(() -> server.pushId(me) != null);
		// The stored id must be the one the messaging library returns for this sender, so the
		// retry sent the app's own registration.
		assertEquals(GoogleCloudMessaging.getInstance(main).register("sender"), server.pushId(me));
		// Another id sent now stays: no timer sends the app's id again.
		WebServiceInteraction.token = customerToken();
		assertTrue(WebServiceInteraction.sendRegistrationId("gcm-other-device"));
		// If a retry timer were still running, this 2.5 s pause gives it time to overwrite
		// "gcm-other-device" before the check below.
		Thread.sleep(2500);
		assertEquals("gcm-other-device", server.pushId(me));
	}

	@Test
	public void inTheBackgroundAPushIsNotifiedAndSavedAndTheAppShowsItOnReturn() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		long order = acceptedOrder();
		// Pausing and stopping the activity, then reporting the process as cached, happens before
		// either push, so both are handled in the background state.
		controller(main).pause().stop();
		processShown(main, false);
		// The payload is kept so its NotificationMessage can be compared with both the
		// notification and the saved preference.
		Map<String, Object> accepted = recorded(order, 2);
		deliver(accepted);
		deliver(server.push(customerId(), 16, 0, "Support is closed on Friday"));

		NotificationManager notifications = main.getSystemService(NotificationManager.class);
		// The notification is looked up under the order id narrowed to int, so the order push must
		// be posted under that id.
		Notification shown = shadowOf(notifications).getNotification((int) order);
		assertEquals(accepted.get("NotificationMessage"), shadowOf(shown).getContentText().toString());
		// Status 2 and its text are in preferences although no screen is showing, so the push was
		// saved as well as notified.
		assertEquals(2, Prefs.getIntProperty(main, "lastStatus"));
		assertEquals(accepted.get("NotificationMessage"), Prefs.getStringProperty(main, "lastStatusText"));

		// The user taps the notification.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(LoadingActivity.class.getName(), tap.getComponent().getClassName());
		// isFinishing is true right after start.
		assertTrue(bringUp(LoadingActivity.class, tap).isFinishing());
		// Signed in already, the launcher steps aside and the main screen comes back.
		processShown(main, true);
		// The process is reported in the foreground before the activity restarts and resumes, so
		// the return runs with the app seen as shown.
		controller(main).restart().resume();
		// The manual push that arrived in the background is shown as a dialog only now, on return.
		assertEquals("Support is closed on Friday", manualPushText(main));
		// The order screen appears on return too, so the saved order push is acted on as well as
		// the manual one.
		waitFor(() -> onMap(main, "RequestProcessingFragment") != null);
		assertTrue(cancelShown(main));
	}

	@Test
	public void inTheForegroundAPushRefreshesTheMapAndAManualPushShowsItsDialog() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		// The map is loaded before the order is accepted, so the absence checked below comes from
		// no push yet, not from a screen still starting.
		waitFor(() -> onMap(main, "MapFragment") != null);
		long order = acceptedOrder();
		assertNull(onMap(main, "RequestProcessingFragment"));
		// In the foreground the same order push that was notified in the background opens the
		// order screen directly.
		deliver(recorded(order, 2));
		waitFor(() -> onMap(main, "RequestProcessingFragment") != null);
		assertTrue(cancelShown(main));
		assertEquals(2, Prefs.getIntProperty(main, "lastStatus"));

		// There is no wait before reading the dialog, so a foreground manual push must have added
		// its dialog by the time deliver returns.
		deliver(server.push(customerId(), 16, 0, "New geeks joined near you"));
		assertEquals("New geeks joined near you", manualPushText(main));
		// Status stays 2: a manual push does not overwrite the order status saved earlier.
		assertEquals(2, Prefs.getIntProperty(main, "lastStatus"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void aManualPushStaysOnScreenWhenTheDeviceTurns() throws Exception {
		SWAGClientMainActivity main = loggedInMain();
		// Over the order history, so that the turn restores no map.
		((ListView) main.findViewById(R.id.menu_listview)).performItemClick(null, 2, 2);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OrdersHistoryFragment") != null);
		deliver(server.push(customerId(), 16, 0, "Support is closed on Friday"));
		// rotate returns the rebuilt activity, and the message is read from it, so the dialog must
		// come back from the fragment manager's restore.
		assertEquals("Support is closed on Friday", manualPushText(rotate(main)));
	}
}
