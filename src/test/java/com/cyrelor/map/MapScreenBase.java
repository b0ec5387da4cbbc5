package com.cyrelor.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.AppTestBase;
import com.cyrelor.R;
import com.cyrelor.SWAGClientMainActivity;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.entities.UserRole;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.UserModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** The map screen opened from the start with the device's location set; seeded geeks by latitude. */
public abstract class MapScreenBase extends AppTestBase {
	static final Map<Double, String> GEEKS = Map.of(32.0853, "Gil", 32.078, "Maya", 32.0725, "Omer", 32.07, "Noa", 31.7683, "Eli");
	SWAGClientMainActivity main;
	MapDrawerFragment drawer;
	MapFragment map;

	/**
	 * Makes the shown dialog again from its class and arguments, as the fragment manager does when
	 * a turned device restores the screen (a turn here also restores a map, whose poll outlives it).
	 */
	static void remake(Fragment dialog) {
		Fragment.instantiate(dialog.getActivity(), dialog.getClass().getName(), dialog.getArguments());
	}

	/** GPS on with this fix, as the device's location settings and receiver give it. */
	static void locate(double lat, double lng) {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		lm.simulateLocation(fix);
	}

	static String login(UserRole role, String email, String password) throws Exception {
		return UserModule.tryLoginWithSWAGEmail(role, email, password, "device-1").AuthenticationToken;
	}

	/** Starts the app signed in with this token, as a device does after a login. */
	void start(String token) {
		Prefs.setStringProperty(RuntimeEnvironment.getApplication(), "pref_last_token", token);
		WebServiceInteraction.token = token;
		main = follow(launch());
		waitFor(() -> (drawer = (MapDrawerFragment) main.getSupportFragmentManager().findFragmentByTag("GetACarDrawerFragment")) != null);
	}

	/** Starts the app and shows the user's spot on the map (my-location button). */
	void openMap(String token) {
		start(token);
		waitFor(() -> (map = child("MapFragment")) != null);
		myLocation();
	}

	void myLocation() {
		map.getView().findViewById(R.id.go_to_my_location).performClick();
		settle();
	}

	/** Waits until the camera, the address and the geek search have been still for half a second. */
	void settle() {
		final String[] last = {null};
		final int[] still = {0};
		waitFor(() -> {
			String now = map.getMap().getCameraPosition().toString();
			boolean quiet = now.equals(last[0]) && map.getView().findViewById(R.id.load_cars_progress).getVisibility() != View.VISIBLE
					&& !text(map.getView(), R.id.address_text).equals(main.getString(R.string.searching));
			last[0] = now;
			still[0] = quiet ? still[0] + 1 : 0;
			Thread.sleep(50);
			return still[0] >= 10;
		});
	}

	Set<String> markers() {
		Set<String> names = new TreeSet<>();
		for (Marker m : map.getMap().getMarkers())
			names.add(GEEKS.get(m.getPosition().latitude));
		return names;
	}

	/** The rows a skills or certificates tab shows once its list has loaded. */
	static List<String> rows(Fragment tab) {
		ListView list = tab.getView().findViewById(R.id.SkillsCertsListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((GeekSkillCert) list.getAdapter().getItem(i)).Name);
		return names;
	}

	/** The backend's outbox entries of this type (one server serves the whole class). */
	static List<Map<String, Object>> mails(String type) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> m : server.outbox())
			if (type.equals(m.get("Type")))
				out.add(m);
		return out;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	<T extends Fragment> T child(String tag) {
		return (T) drawer.getChildFragmentManager().findFragmentByTag(tag);
	}

	/** The condition, checked while the paused clock moves on (Picasso delivers its results after a delay). */
	static Callable<Boolean> ticking(Callable<Boolean> condition) {
		return () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.call();
		};
	}
}
