// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate), which can't be had.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera change made by CameraUpdateFactory; a null or NaN target or a NaN zoom keeps the current
 * one (a map can't be centred on NaN, e.g. an offset computed before the map view was laid out).
 */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition current, float density) {
        LatLng t = target != null && !Double.isNaN(target.latitude) && !Double.isNaN(target.longitude) ? target : current.target;
        float z = Float.isNaN(zoom) ? current.zoom : zoom;
        if (bounds != null) {
            // the largest zoom at which the bounds fit into width x height less the padding
            t = bounds.getCenter();
            double span = bounds.northeast.longitude - bounds.southwest.longitude;
            double fx = (span < 0 ? span + 360 : span) / 360;
            double fy = Projection.y(bounds.southwest.latitude) - Projection.y(bounds.northeast.latitude);
            double worldPx = Math.min((width - 2 * padding) / fx, (height - 2 * padding) / fy);
            z = (float) (Math.log(worldPx / (256 * density)) / Math.log(2));
        }
        // Tilt and bearing are always kept here, while the real newLatLngBounds update resets both
        // to 0.
        return new CameraPosition(t, Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, z)), current.tilt, current.bearing);
    }
}
