// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor), which can't be had.
package com.google.android.gms.maps.model;

/** Names the image of a marker; nothing is drawn. */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Test hook (not in the real API): the drawable resource this descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
