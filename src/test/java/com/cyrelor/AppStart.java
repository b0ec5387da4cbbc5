package com.cyrelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as its host runs it: the backend replacement comes up at the address of
 * string live_server_link (unless one already answers there), LoadingActivity is launched and the
 * activities it starts are followed; each one's name is printed and its screen written to
 * target/screens/NAME.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// The port is whatever follows the last colon, so a URL ending in :8080 gives 8080.
		String url = Prefs.getStringProperty(RuntimeEnvironment.getApplication(), "main_server_url");
		BackendServer server = null;
		try {
			// A RuntimeException from start is taken to mean that a server already answers on that
			// port.
			server = BackendServer.start(Integer.parseInt(url.replaceAll(".*:", "")));
		} catch (RuntimeException alreadyRunning) {
			System.out.println("backend already at " + url);
		}
		// Points the app's web calls at that same URL.
		WebServiceInteraction.service_url = url;
		Activity activity = AppTestBase.launch();
		File dir = new File("target/screens");
		dir.mkdirs();
		// follow throws AssertionError when no activity starts within its wait, which ends the
		// walk.
		while (activity != null) {
			show(activity, dir);
			try {
				activity = AppTestBase.follow(activity);
			} catch (AssertionError noneStarted) {
				activity = null;
			}
		}
		// Stops the server only if this run started it.
		if (server != null)
			server.stop();
	}

	private static void show(Activity activity, File dir) throws Exception {
		// Twenty-five rounds of idling plus 20 ms sleeps, about half a second, let background work
		// post its results to the UI.
		for (int t = 0; t < 25; t++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		View root = activity.getWindow().getDecorView();
		// Measures and lays out the window at exactly 480×800 so every screen renders at the same
		// size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String name = activity.getClass().getSimpleName();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("activity: " + activity.getClass().getName() + " -> target/screens/" + name + ".png");
	}
}
