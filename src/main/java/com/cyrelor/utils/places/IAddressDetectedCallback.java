package com.cyrelor.utils.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * callback for address detection using Google Maps API.
 *
 */
public interface IAddressDetectedCallback {
	/**
	 * Runs on the UI thread with the position that was looked up and a non-empty address.
	 */
	public void onAddressFound(LatLng latLng, String address);

	public void onAddressNotFound();
}
