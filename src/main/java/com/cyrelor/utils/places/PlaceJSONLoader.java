/*
 * Each public method builds a URL-encoded query for one path under /places and hands both to load.
 * load makes a GET through WebServiceInteraction and returns the body text. A null response yields
 * an empty string without a log line; an exception is logged first.
 */
package com.cyrelor.utils.places;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Response;

/**
 * Blocking calls to the places service, which the app's server answers under /places (so it
 * follows the server chosen in the settings). Each returns the JSON text of the answer in the
 * shapes PlaceJSONParser reads, or "" when the service cannot be reached; "" fails JSON parsing
 * like any other bad answer. Call them off the UI thread.
 */
public class PlaceJSONLoader {

    private static final String TAG = PlaceJSONLoader.class.getSimpleName();

    /**
     * Every endpoint is built on url_places, so changing it moves them all.
     */
    public static final String url_places = "/places";
    public static final String url_place_address = url_places + "/geocode/json";
    public static final String url_place_predictions = url_places + "/autocomplete/json";
    public static final String url_place_details = url_places + "/details/json";
    public static final String url_place_search = url_places + "/textsearch/json";

    /**
     * Reverse geocoding: results[] with formatted_address, geometry.location and
     * address_components.
     */
    public static String getPlaceAddress(String lat, String lng) {
        // Latitude and longitude are joined with a comma and encoded together, so the comma goes
        // out as %2C.
        return load(url_place_address, "latlng=" + encode(lat + "," + lng));
    }

    /**
     * Suggestions for typed text: predictions[] with description, id and reference. An empty
     * country searches everywhere; justCities keeps only cities.
     */
    public static String getPlacesPredictions(String input, String country, boolean justCities) {
        String params = "input=" + encode(input);
        // Null and empty both mean no country filter; otherwise the value goes out encoded, as
        // country%3Afr for country fr.
        if (country != null && !country.isEmpty())
            params += "&components=" + encode("country:" + country);
        // The parentheses are encoded too, so (cities) goes out as %28cities%29.
        if (justCities)
            params += "&types=" + encode("(cities)");
        return load(url_place_predictions, params);
    }

    /**
     * One place by the reference of a prediction or search result: result.geometry.location and
     * result.formatted_address.
     */
    public static String getPlaceDetails(String reference) {
        return load(url_place_details, "reference=" + encode(reference));
    }

    /**
     * Free text search: results[], best match first, each with its reference.
     */
    public static String searchPlace(String query) {
        return load(url_place_search, "query=" + encode(query));
    }

    private static String load(String path, String params) {
        try {
            Response response = WebServiceInteraction.makeGetRequest(path, params);
            // The whole body is read as one string; if reading throws, the catch below handles it.
            if (response != null)
                return response.body().string();
        } catch (Exception e) {
            // Any failure is only logged, and the method falls through to return an empty string.
            SWAGLogger.Log(TAG, path + " failed : " + e.getMessage());
        }
        return "";
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty value rather than the text null.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
