// Stand-in for Google Play services maps (com.google.android.gms.maps.model.LatLngBounds), which can't be had.
package com.google.android.gms.maps.model;

/** A lat/lng box; west > east means it crosses the 180th meridian. */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Unlike the real constructor, this one does not reject a northeast corner that lies south
        // of the southwest corner.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double span = northeast.longitude - southwest.longitude;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, southwest.longitude + (span < 0 ? span + 360 : span) / 2);
    }

    public boolean contains(LatLng p) {
        double w = southwest.longitude, e = northeast.longitude, x = p.longitude;
        boolean lngIn = w <= e ? w <= x && x <= e : w <= x || x <= e;
        return lngIn && southwest.latitude <= p.latitude && p.latitude <= northeast.latitude;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng p) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            // Points at 170 and -170 give -170 to 170 here, where the real builder picks the
            // narrower 170 to -170.
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
