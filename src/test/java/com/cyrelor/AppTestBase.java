package com.cyrelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.UserRole;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the backend replacement on a free port and points the app at it, as pref main_server_url does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static BackendServer server;

	@BeforeClass
	public static void startServer() {
		server = BackendServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "main_server_url", server.url());
		WebServiceInteraction.service_url = server.url();
	}

	/**
	 * Ends the test as the system ends the app's screens, so that their timers don't reach into
	 * the next test.
	 */
	@After
	public void closeActivities() {
		for (Activity activity : new ArrayList<>(controllers.keySet())) {
			try {
				close(activity);
			} catch (RuntimeException alreadyGone) {
				controllers.remove(activity);
			}
		}
		// The app's process ends with the test, as on a device: its push registration (a timer
		// that sets the shared token until the server has the id) stops, and none of its threads
		// runs on into the next test.
		((SWAGUtilsApp) RuntimeEnvironment.getApplication()).onLoggedOut();
		waitFor(() -> !running("com.cyrelor.") && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-")));
	}

	/** Whether a thread other than the test's runs code of this package or class (the app's workers). */
	protected static boolean running(String name) {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread())
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith(name))
						return true;
		return false;
	}

	/** Runs the main looper until the condition holds: web calls run on background threads. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting");
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into a company field and picks its only suggestion, as a user does. */
	protected static void pickOnlySuggestion(AutoCompleteTextView field, String typed) throws Exception {
		field.setText(typed);
		waitFor(() -> field.getAdapter().getCount() == 1);
		// Robolectric marks no window visible, so the view leaves its drop-down to the test.
		field.showDropDown();
		Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		ListView suggestions = ((ListPopupWindow) popup.get(field)).getListView();
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** Starts the launcher as the system does. */
	protected static LoadingActivity launch() {
		return bringUp(LoadingActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
	}

	/**
	 * Creates the activity as a device does: one that finishes in onCreate goes no further, one
	 * that runs is started, resumed and shown.
	 */
	protected static <T extends Activity> T bringUp(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * Waits for the activity to start another and brings that one up; a finishing activity is
	 * destroyed first, as the system does.
	 */
	protected static <T extends Activity> T follow(Activity from) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		ActivityController<? extends Activity> controller = controllers.remove(from);
		if (from.isFinishing() && controller != null && !from.isDestroyed())
			controller.pause().stop().destroy();
		try {
			@SuppressWarnings("unchecked")
			Class<T> cls = (Class<T>) Class.forName(next[0].getComponent().getClassName());
			return bringUp(cls, next[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Turns the device: the activity is saved and made again from its saved state, as the system does. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T rotate(T activity) {
		ActivityController<? extends Activity> controller = controllers.remove(activity);
		controller.recreate();
		controllers.put(controller.get(), controller);
		return (T) controller.get();
	}

	/** The controller of an activity that launch/bringUp/follow brought up, to drive its lifecycle. */
	protected static ActivityController<? extends Activity> controller(Activity activity) {
		return controllers.get(activity);
	}

	/**
	 * Delivers a push the backend recorded (server.pushes()) as Google's service does: the c2dm
	 * RECEIVE broadcast to this package with the push's string extras. Robolectric has one package,
	 * so the sender's SEND permission, which the app's receivers require, is granted to it.
	 */
	protected static void deliver(Map<String, Object> push) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.cyrelor").setPackage("com.cyrelor");
		for (String key : new String[]{"NotificationType", "NotificationMessage", "OrderId", "Sound"})
			intent.putExtra(key, (String) push.get(key));
		RuntimeEnvironment.getApplication().sendBroadcast(intent, "com.cyrelor.permission.C2D_MESSAGE");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Leaves a brought-up activity as a device does when it goes away (paused, stopped, destroyed),
	 * so its fragments end their timer threads before the next test's app starts.
	 */
	protected static void close(Activity activity) {
		ActivityController<? extends Activity> controller = controllers.remove(activity);
		if (controller != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	/** Runs web calls with another user's token, the app's own token back afterwards. */
	protected static <T> T as(String token, Callable<T> call) throws Exception {
		String own = WebServiceInteraction.token;
		WebServiceInteraction.token = token;
		try {
			return call.call();
		} finally {
			WebServiceInteraction.token = own;
		}
	}

	/** Plays the geek's side with the library's own geek calls, logged in as the seeded geek gil (id 10). */
	protected static <T> T asGeek(Callable<T> call) throws Exception {
		return as(UserModule.tryLoginWithSWAGEmail(UserRole.Geek, "gil@example.com", "geek10", "gil-device").AuthenticationToken, call);
	}

	/** Signs a new customer up, saves its token as a login does and opens the main screen with its map. */
	protected static SWAGClientMainActivity loggedInMain() throws Exception {
		String token = TestAccounts.signUp(TestAccounts.uniqueEmail());
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "pref_last_token", token);
		SWAGClientMainActivity main = follow(launch());
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("GetACarDrawerFragment") != null);
		// Until the server has its push id, the app's registration timer sets the shared token,
		// which would cut into a test playing another user (the geek) through the same calls.
		WebServiceInteraction.token = token;
		long id = UserModule.getUserProfile().Data.Id;
		waitFor(() -> server.pushId(id) != null && !running(SWAGUtilsApp.class.getName()));
		return main;
	}
}
