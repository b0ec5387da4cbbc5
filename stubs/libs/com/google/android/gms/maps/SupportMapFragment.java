// Stand-in for Google Play services maps (com.google.android.gms.maps.SupportMapFragment), which can't be had.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A fragment whose view is a plain placeholder for the map: a FrameLayout holding the map's own
 * FrameLayout (tiles area, my-location button, zoom controls). Nothing is rendered.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public final GoogleMap getMap() {
        // The map is returned even before onCreateView here, while the real getMap gives null
        // until the fragment's map view is ready.
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        FrameLayout root = new FrameLayout(c), mapView = new FrameLayout(c);
        View tiles = new View(c);
        TextView myLocationButton = control(c, "My location", Gravity.TOP | Gravity.END);
        TextView zoomControls = control(c, "+  \u2212", Gravity.BOTTOM | Gravity.END);
        mapView.addView(tiles, new FrameLayout.LayoutParams(-1, -1));
        mapView.addView(myLocationButton);
        mapView.addView(zoomControls);
        root.addView(mapView, new FrameLayout.LayoutParams(-1, -1));
        map.attach(mapView, tiles, myLocationButton, zoomControls);
        return root;
    }

    private static TextView control(Context c, String text, int gravity) {
        TextView v = new TextView(c);
        v.setText(text);
        v.setTextColor(0xFF333333);
        v.setBackgroundColor(0xFFFFFFFF);
        v.setPadding(16, 8, 16, 8);
        v.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, gravity));
        return v;
    }

    @Override
    public void onDestroyView() {
        map.attach(null, null, null, null);
        super.onDestroyView();
    }
}
