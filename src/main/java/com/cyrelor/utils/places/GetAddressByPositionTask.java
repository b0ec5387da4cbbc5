package com.cyrelor.utils.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses Geocoder to get the address AddressByPosition. in case Geocoder fails, then fallback to using
 * Google Places api
 *
 */
public class GetAddressByPositionTask extends AsyncTask<LatLng, Void, String> {
	/**
	 * Optional; when null, the lookup still runs but its result is dropped.
	 */
	IAddressDetectedCallback callback;
	Context context;
	LatLng latlng;

	public GetAddressByPositionTask(Context context, IAddressDetectedCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(LatLng... params) {
		// Only the first position is used. It is kept in a field so onPostExecute can hand it back
		// with the address.
		latlng = params[0];
		String addressText = "";
		Geocoder geocoder = new Geocoder(context);
		SWAGLogger.Log("latlng ", latlng.latitude + ", " + latlng.longitude);
		// Checked between each blocking step so a cancelled task stops before the next network
		// lookup.
		if (isCancelled()) {
			return "";
		}
		// Geocoder is probably the best wrapper since it provides the address in the device's language
		// setting
		if (geocoder != null) {
			try {
				// Call the synchronous getFromLocation() method by passing in the lat/long values.
				List<Address> addresses = geocoder.getFromLocation(latlng.latitude,
																   latlng.longitude, 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address returnedAddress = addresses.get(0);
					((SWAGUtilsApp) context.getApplicationContext())
							.setCountry(returnedAddress.getCountryCode());
					StringBuilder strReturnedAddress = new StringBuilder("");

					for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
						strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
					}
					// the last \n should be removed
					addressText = strReturnedAddress.toString();
					// Drops the trailing newline. With no address lines the builder is empty, this
					// throws, the catch below swallows it, and the text stays empty so the Places
					// fallback runs.
					addressText = addressText.substring(0, addressText.length() - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isCancelled()) {
			return "";
		}
		// in case here, it means Geocoder failed
		// try to use Google Places for this task
		if (addressText.isEmpty()) {
			SWAGLogger.Log("get address", "Geocoder failed to find address");
			String jsonText = PlaceJSONLoader.getPlaceAddress(String.valueOf(latlng.latitude),
															  String.valueOf(latlng.longitude));
			if (isCancelled()) {
				return "";
			}
			try {
				JSONObject jsonObject = new JSONObject(jsonText);
				HashMap<String, String> placeData = PlaceJSONParser.parseFirstPlacesResult(jsonObject);
				if (placeData != null) {
					// here is the address
					addressText = placeData.get("formatted_address");
					// set the country only if Geocoder's block didn't set it already
					if (((SWAGUtilsApp) context.getApplicationContext()).getCountry().isEmpty()
							&& placeData.containsKey("Country")) {
						String country = placeData.get("Country");
						((SWAGUtilsApp) context.getApplicationContext()).setCountry(country);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (addressText.isEmpty()) {
			// even this fallback didn't work.
			SWAGLogger.Log("get address", "Google maps failed as well");
		}

		return addressText;
	}

	@Override
	protected void onPostExecute(String result) {
		if (callback != null) {
			// An empty result is the only "not found" signal.
			if (result.isEmpty()) {
				SWAGLogger.Log("get address", "AddressNotFound");
				callback.onAddressNotFound();
			} else {
				SWAGLogger.Log("get address", "AddressFound");
				callback.onAddressFound(latlng, result);
			}
		}
	}
}
