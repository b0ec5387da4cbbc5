// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker), which can't be had.
package com.google.android.gms.maps.model;

/** A marker kept by the stand-in GoogleMap; nothing is drawn. */
public final class Marker {
    private final MarkerOptions o;
    private final java.util.List<Marker> owner;
    private boolean removed;

    /** Made by GoogleMap.addMarker, which adds it to owner (the map's marker list). */
    public Marker(MarkerOptions options, java.util.List<Marker> owner) {
        // Keeps these very options, so later edits to them move this marker; a real marker ignores
        // its MarkerOptions once added.
        o = options;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return o.position;
    }

    public void setPosition(LatLng position) {
        o.position = position;
    }

    public String getTitle() {
        return o.title;
    }

    /** Like the real one, fails on a marker that is no longer on the map. */
    public void setIcon(BitmapDescriptor icon) {
        if (removed) throw new IllegalArgumentException("Released unknown bitmap reference");
        o.icon = icon;
    }

    /** Test hook (not in the real API): the marker's current icon. */
    public BitmapDescriptor getIcon() {
        return o.icon;
    }

    public void remove() {
        removed = true;
        owner.remove(this);
    }
}
