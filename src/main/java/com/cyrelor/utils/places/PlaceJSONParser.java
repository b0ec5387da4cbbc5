package com.cyrelor.utils.places;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each parsed place is a string map. Entries that fail to parse are skipped rather than failing
 * the whole list.
 */
public class PlaceJSONParser {

	/**
	 * Receives a JSONObject and returns a List
	 */
	public static ArrayList<HashMap<String, String>> parsePlacesPredictions(JSONObject jObject) {

		JSONArray jPlaces = null;
		try {
			/** Getting the predictions array */
			// result contains predictions, which should have the description and id
			jPlaces = jObject.getJSONArray("predictions");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/** Invoking getPlaces with the array of json object
		 * where each json object represent a place
		 */
		ArrayList<HashMap<String, String>> placesList = new ArrayList<>();
		if (jPlaces != null) {
			for (int i = 0; i < jPlaces.length(); i++) {
				try {
					HashMap<String, String> place = getPlacePrediction((JSONObject) jPlaces.get(i));
					if (place != null) {
						placesList.add(place);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return placesList;
	}

	/**
	 * Receives a JSONObject and returns a List
	 */
	public static List<HashMap<String, String>> parsePlacesResults(JSONObject jObject) {
		JSONArray jPlaces = null;
		try {

			// result contains results, which should have the name, vicinity and geometry
			jPlaces = jObject.getJSONArray("results");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		/** Invoking getPlaces with the array of json object
		 * where each json object represent a place
		 */
		List<HashMap<String, String>> placesList = new ArrayList<>();
		if (jPlaces != null) {
			for (int i = 0; i < jPlaces.length(); i++) {
				try {
					// getPlaceResult returns null for a result without geometry, so such results
					// are left out.
					HashMap<String, String> place = getPlaceResult((JSONObject) jPlaces.get(i));
					if (place != null) {
						placesList.add(place);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return placesList;
	}

	/**
	 * Receives a JSONObject and returns the first result, or null
	 */
	public static HashMap<String, String> parseFirstPlacesResult(JSONObject jObject) {
		JSONArray jPlaces = null;
		// Returns null when "results" is missing or empty, or when the first result cannot be
		// parsed.
		try {

			// result contains results, which should have the name, vicinity and geometry
			jPlaces = jObject.getJSONArray("results");
			// according to the query, this is the exact matching result
			if (jPlaces != null && jPlaces.length() > 0) {
				return getPlaceResult((JSONObject) jPlaces.get(0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Parsing the Place Description object
	 */
	private static HashMap<String, String> getPlacePrediction(JSONObject jPlace) {

		HashMap<String, String> place = null;

		// Extraction of Place Description, id and reference
		try {
			String description = jPlace.getString("description");
			// All three keys are required. If any is missing, the whole prediction is dropped.
			String id = jPlace.getString("id");
			String reference = jPlace.getString("reference");

			place = new HashMap<>();
			place.put("description", description);
			// Stored under "_id", not "id". Readers must use this key.
			place.put("_id", id);
			place.put("reference", reference);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return place;
	}

	private static HashMap<String, String> getPlaceResult(JSONObject jPlace) {
		HashMap<String, String> place;
		String name = "";
		String vicinity = "";
		String address = "";
		String reference = "";
		String country = "";
		// Extraction of Place details
		try {
			place = new HashMap<>();
			if (jPlace.has("name")) {
				name = jPlace.getString("name");
				place.put("name", name);
			}
			if (jPlace.has("vicinity")) {
				vicinity = jPlace.getString("vicinity");
				place.put("vicinity", vicinity);
			}
			if (jPlace.has("formatted_address")) {
				address = jPlace.getString("formatted_address");
				place.put("formatted_address", address);
			}
			if (jPlace.has("reference")) {
				reference = jPlace.getString("reference");
				place.put("reference", reference);
			}
			// geometry.location.lat/lng are required. Any failure here is caught below and the
			// whole result becomes null.
			Double latitude = (Double) jPlace.getJSONObject("geometry").getJSONObject("location")
											 .get("lat");
			Double longitude = (Double) jPlace.getJSONObject("geometry").getJSONObject("location")
											  .get("lng");
			place.put("lat", Double.toString(latitude));
			place.put("lng", Double.toString(longitude));
			// try to find the country key in the results
			country = parseCountry(jPlace);
			// Always present, holding "" when no country component is found. A containsKey check
			// on "Country" is therefore always true for these maps.
			place.put("Country", country);
			return place;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String parseCountry(JSONObject jObject) {
		try {
			/**
			 * Gets the array of place components and iterates over them
			 */
			JSONArray jPlaces = jObject.getJSONArray("address_components");
			for (int i = 0; i < jPlaces.length(); i++) {
				// A malformed component is skipped and the scan goes on to the next one.
				try {
					// drill into it until we find the country value
					// first drill into the json object
					JSONObject currResult = (JSONObject) jPlaces.get(i);
					// should have a key "types" which holds an array of strings
					JSONArray types = (JSONArray) currResult.getJSONArray("types");
					// we found the country type
					if (types.toString().contains("country")) {
						return (String) currResult.get("short_name");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		// "" when the component array is missing or has no country entry.
		return "";
	}

	/**
	 * Parsing the Place Details object
	 */
	public static HashMap<String, String> parsePlaceDetails(JSONObject jObject) {
		Double lat;
		Double lng;
		String formattedAddress;
		HashMap<String, String> place;

		try {
			// lat, lng and formatted_address under "result" are all required. If any is missing,
			// the method returns null.
			lat = (Double) jObject.getJSONObject("result").getJSONObject("geometry")
								  .getJSONObject("location").get("lat");
			lng = (Double) jObject.getJSONObject("result").getJSONObject("geometry")
								  .getJSONObject("location").get("lng");
			formattedAddress = (String) jObject.getJSONObject("result").get("formatted_address");

			place = new HashMap<>();
			place.put("lat", Double.toString(lat));
			place.put("lng", Double.toString(lng));
			place.put("formatted_address", formattedAddress);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return place;
	}

}
