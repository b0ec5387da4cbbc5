// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderApi), which can't be had.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/** Hands on to Android's LocationManager. */
public class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /** The newer of the GPS and network last known locations, or null if neither has one. */
    public Location getLastLocation(GoogleApiClient client) {
        // The client need not be connected here; the real API throws IllegalStateException when it
        // is not.
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null || network == null) return gps != null ? gps : network;
        return network.getTime() > gps.getTime() ? network : gps;
    }
}
