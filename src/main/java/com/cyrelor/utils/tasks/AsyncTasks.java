/*
 * Builds Android AsyncTasks that resolve a place into a MapPlace holding coordinates and a
 * formatted address. Network loading and JSON parsing run on the background thread, and results
 * are reported on the UI thread through ILocationDetailsObtained. The details task takes a place
 * id and fetches its details once. The search task takes a query, reads the "reference" of the
 * first search result, and then performs the same details fetch and parse. Each factory returns a
 * fresh, unstarted task, and only the first execute argument is read.
 */
package com.cyrelor.utils.tasks;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.places.PlaceJSONLoader;
import com.cyrelor.utils.places.PlaceJSONParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTasks {
    /**
     * Receives results on the UI thread; only the search task ever invokes the failure method.
     */
    public interface ILocationDetailsObtained {
        void onLocationDetailsObtained(MapPlace place);
        void onFailToObtainLocationDetails();
    }

    public static AsyncTask<String, Void, MapPlace> getPlaceDetailsTaskInstance(final ILocationDetailsObtained callback) {
        return new AsyncTask<String, Void, MapPlace>() {
            @Override
            protected MapPlace doInBackground(String... placeIds) {
                String placeDetailsJson =
                        PlaceJSONLoader.getPlaceDetails(placeIds[0]);

                try {
                    JSONObject jObject = new JSONObject(placeDetailsJson);
                    HashMap<String, String> details = PlaceJSONParser.parsePlaceDetails(jObject);

                    // With a null details map the method falls through and returns null.
                    if (details != null) {
                        double lat = Double.valueOf(details.get("lat"));
                        double lng = Double.valueOf(details.get("lng"));
                        String address = details.get("formatted_address");

                        return new MapPlace(new LatLng(lat, lng), address);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(MapPlace s) {
                // A place is reported only when it is non-null and a callback was given; a null
                // result produces no callback at all.
                if (s != null && callback != null) {
                    callback.onLocationDetailsObtained(s);
                }
            }
        };
    }

    public static AsyncTask<String, Void, MapPlace> getSearchPlaceTaskInstance(final ILocationDetailsObtained callback) {
        return new AsyncTask<String, Void, MapPlace>() {
            @Override
            protected MapPlace doInBackground(String... query) {
                String placeSearchJson =
                        PlaceJSONLoader.searchPlace(query[0]);

                // The broad catch turns any failure in the two loads or parses into a null result,
                // including a missing lat or lng value.
                try {
                    JSONObject jObject = new JSONObject(placeSearchJson);
                    HashMap<String, ?> placesResultMap = PlaceJSONParser.parseFirstPlacesResult(jObject);
                    // The first result's "reference" value is used as the place id for the details
                    // request.
                    String placeId = (String) placesResultMap.get("reference");

                    String placeDetailsJson =
                            PlaceJSONLoader.getPlaceDetails(placeId);

                    jObject = new JSONObject(placeDetailsJson);
                    HashMap<String, String> details = PlaceJSONParser.parsePlaceDetails(jObject);

                    if (details != null) {
                        double lat = Double.valueOf(details.get("lat"));
                        double lng = Double.valueOf(details.get("lng"));
                        String address = details.get("formatted_address").toString();

                        return new MapPlace(new LatLng(lat, lng), address);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(MapPlace s) {
                // Unlike the details task, a null result here is reported through
                // onFailToObtainLocationDetails.
                if (callback != null) {
                    if (s != null) {
                        callback.onLocationDetailsObtained(s);
                    } else {
                        callback.onFailToObtainLocationDetails();
                    }
                }
            }
        };
    }
}
