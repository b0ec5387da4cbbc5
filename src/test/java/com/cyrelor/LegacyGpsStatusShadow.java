/*
 * Keeps GpsStatus listeners in a plain list, so adding one succeeds and returns true, as
 * ArrayList.add always does. Removing a listener drops its first equal entry, and removing one
 * that was never added changes nothing.
 */
package com.cyrelor;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Android blocks the GpsStatus listener only for apps that target S or later; this app targets 22,
 * where a device accepts it. Robolectric refuses it on every app from SDK 31 on, so this shadow
 * (registered in robolectric.properties) accepts it as the device does.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {
	/**
	 * Duplicates are kept: adding the same listener twice stores it twice, and one removal takes
	 * out only one copy.
	 */
	private final List<GpsStatus.Listener> listeners = new ArrayList<>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return listeners.add(listener);
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}
}
