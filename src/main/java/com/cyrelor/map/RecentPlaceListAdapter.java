/*
 * Shows each MapPlace in a list row with its address and its full Gson JSON form. The JSON text in
 * the row is what RecentPlacesFragment parses back into a MapPlace when the row is tapped.
 */
package com.cyrelor.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cyrelor.R;
import com.cyrelor.utils.entities.MapPlace;

import java.util.ArrayList;

public class RecentPlaceListAdapter extends ArrayAdapter<MapPlace> {

    private ArrayList<MapPlace> items;

    public RecentPlaceListAdapter(Context context, ArrayList<MapPlace> items) {
        super(context, R.layout.list_item_place, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row from the list is reused; a new one is inflated only when none is
        // supplied.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_place, null);

        }
        MapPlace p = items.get(position);
        // A null entry leaves the row showing whatever text a recycled view already held.
        if (p != null) {
            ((TextView) v.findViewById(R.id.address)).setText(p.address);
            Gson g = new Gson();
            ((TextView) v.findViewById(R.id.json)).setText(g.toJson(p));
        }
        return v;
    }
}
