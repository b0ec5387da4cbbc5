/*
 * Application subclass that publishes itself through the static Instance, sets the app type and
 * push sender id, and starts Flurry. It also builds and caches the Google Analytics trackers used
 * to report screens and events.
 */
package com.cyrelor;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cyrelor.utils.SWAGUtilsApp;

public class SWAGApp extends SWAGUtilsApp {
	public static SWAGApp Instance;
	public static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned in onCreate, so other classes can read Instance only after the application has
		// been created.
		Instance = this;
		SENDER_ID = "YOUR_GCM_SENDER_ID";
		SWAGAppType = AppType.Client;
		FlurryAgent.setLogEnabled(false);

		// init Flurry
		FlurryAgent.init(this, getString(R.string.FLURRY_API_KEY));
	}

	@Override
	public void onLoggedOut() {
		super.onLoggedOut();
		RequestManager.onCancelRequest();
	}

	/**
	 * Synchronized so that two first calls for the same name create a single tracker. Any name
	 * other than APP_TRACKER or GLOBAL_TRACKER gets the e-commerce configuration.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			if (trackerId == TrackerName.APP_TRACKER)
				t = analytics.newTracker(PROPERTY_ID);
			else if (trackerId == TrackerName.GLOBAL_TRACKER)
				t = analytics.newTracker(R.xml.global_tracker);
			else
				t = analytics.newTracker(R.xml.ecommerce_tracker);

			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

	public void sendTracker(String screenName) {
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Takes string resource ids and resolves them to the category and action texts.
	 */
	public void sendEvent(int cetegory, int action) {
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory(getString(cetegory)).setAction(getString(action)).build());
	}

	public void sendEvent(String cetegory, String action) {
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory(cetegory).setAction(action).build());
	}
}
