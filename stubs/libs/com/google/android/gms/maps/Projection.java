// Stand-in for Google Play services maps (com.google.android.gms.maps.Projection), which can't be had.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-mercator projection of the camera onto the map view: the world is 256 dp wide at zoom 0 and
 * doubles with each zoom level. Tilt and bearing are ignored.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    /** Mercator y of a latitude as a fraction of the world height (0 = north edge, 1 = south edge). */
    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double lat(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /**
     * This is the only query here; the real Projection also converts between screen points and
     * LatLng with toScreenLocation and fromScreenLocation.
     */
    public VisibleRegion getVisibleRegion() {
        double world = 256 * density * Math.pow(2, camera.zoom);
        double x = camera.target.longitude / 360 + 0.5, y = y(camera.target.latitude);
        double dx = width / world / 2, dy = height / world / 2;
        double north = lat(y - dy), south = lat(y + dy);
        double west = dx >= 0.5 ? -180 : (x - dx - 0.5) * 360, east = dx >= 0.5 ? 179.999999 : (x + dx - 0.5) * 360;
        LatLng nearLeft = new LatLng(south, west), nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west), farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
