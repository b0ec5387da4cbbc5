// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings), which can't be had.
package com.google.android.gms.maps;

/** Kept settings; the zoom controls and my-location button placeholders follow them. */
public final class UiSettings {
    private final GoogleMap map;
    private boolean zoomControls = true, myLocationButton = true;
    private boolean rotateGestures = true, scrollGestures = true, zoomGestures = true, tiltGestures = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
        map.refresh();
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
        map.refresh();
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        // Only stored here, and nothing reads it; the real setting stops the user rotating the
        // map.
        rotateGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotateGestures = scrollGestures = zoomGestures = tiltGestures = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGestures;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGestures;
    }
}
