/*
 * Fills an AutoCompleteTextView with place predictions as the user types. The Filter's
 * performFiltering fetches prediction JSON through PlaceJSONLoader on the filter's worker thread
 * and parses it with PlaceJSONParser into maps. publishResults then swaps that list into
 * resultList, which getCount, getItem and getView read. The areaType and contentType settings
 * shape every later query: IN_COUNTRY passes the country code held by the application object, and
 * JUST_CITY asks the loader for cities only.
 */
package com.cyrelor.utils.places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A class used in AutoCompleteTextViews to be filled by places suggestions as the user types.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<HashMap<String, String>> implements
        Filterable {

    public enum AreaType {
        IN_COUNTRY, WORLDWIDE
    }

    public enum ContentType {
        JUST_CITY, ALL
    }

    /**
     * Null until the first results are published, and null again after any pass that produced no
     * values; getCount reports 0 while it is null.
     */
    private ArrayList<HashMap<String, String>> resultList;
    private AreaType areaType = AreaType.IN_COUNTRY;
    private ContentType contentType = ContentType.ALL;

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        return resultList == null ? 0 : resultList.size();
    }

    public void setAreaType(AreaType areaType) {
        this.areaType = areaType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= resultList.size())
            return null;
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Rows use the platform's single-text list layout, and its text1 view shows each map's
            // "description" entry.
            v = vi.inflate(android.R.layout.simple_list_item_1, null);
        }
        TextView descriptionTextView = (TextView) v.findViewById((android.R.id.text1));
        descriptionTextView.setText(resultList.get(position).get("description"));
        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A query needs at least two characters: "L" sends no request, while "Lo" does.
                // Null or shorter input leaves values null and count 0, so publishResults clears
                // the list.
                if (constraint != null && constraint.length() >= 2) {
                    try {
                        ArrayList<HashMap<String, String>> queryResult;
                        // Stays empty for WORLDWIDE, so the loader receives no country
                        // restriction.
                        String countryCode = "";
                        if ( areaType == AreaType.IN_COUNTRY) {
                            countryCode = ((SWAGUtilsApp) getContext().getApplicationContext()).getCountry();
                        }
                        boolean loadJustCities = contentType == ContentType.JUST_CITY;
                        // The network request and the parsing both run here. A malformed response
                        // only prints its JSONException, which leaves the results empty.
                        queryResult = PlaceJSONParser.parsePlacesPredictions(new JSONObject(PlaceJSONLoader.getPlacesPredictions(
                                constraint.toString(), countryCode, loadJustCities)));
                        filterResults.values = queryResult;
                        filterResults.count = queryResult.size();
                        SWAGLogger.Log(PlacesAutoCompleteAdapter.class.getSimpleName(), "results with filter "
                                + queryResult.size());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // the scenario happens when user clears the text/enters a new item which returns no results.
                resultList = filterResults == null ? null : (ArrayList) filterResults.values;
                // With rows, observers refresh. With none, invalidation tells the dropdown that
                // the data is gone.
                if (filterResults != null && filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
