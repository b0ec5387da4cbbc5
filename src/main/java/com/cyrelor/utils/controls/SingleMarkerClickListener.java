/*
 * Drops marker clicks that come within one second of the last accepted one and passes the rest to
 * onSingleMarkerClick.
 */
package com.cyrelor.utils.controls;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cyrelor.utils.SWAGLogger;

public abstract class SingleMarkerClickListener implements GoogleMap.OnMarkerClickListener {
    private static final long INTERVAL_FOR_CHECK = 1000;

    private long startMillis = 0;

    @Override
    public boolean onMarkerClick(Marker marker) {
        long timeMillis = System.currentTimeMillis();

        // Timing runs from the last accepted click, not the last ignored one; returning true in
        // both cases stops the map's default marker behaviour.
        if (startMillis != 0 && (timeMillis - startMillis) <= INTERVAL_FOR_CHECK) {
            SWAGLogger.Log(SingleMarkerClickListener.class.getSimpleName(), "onMarkerClick <-- too fast");
        } else {
            startMillis = timeMillis;

            onSingleMarkerClick(marker);
        }

        return true;
    }

    public abstract void onSingleMarkerClick(Marker marker);
}
