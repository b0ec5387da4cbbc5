// Stand-in for Google Play services maps (com.google.android.gms.maps.model.VisibleRegion), which can't be had.
package com.google.android.gms.maps.model;

/** The four corners of the map view ("near" = bottom edge, "far" = top edge) and their bounds. */
public final class VisibleRegion {
    public final LatLng nearLeft, nearRight, farLeft, farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
