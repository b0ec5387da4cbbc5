/*
 * Gson-mapped place with coordinates and an address, convertible to and from the Maps LatLng type.
 */
package com.cyrelor.utils.entities;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class MapPlace {

    @SerializedName("Lat")
    public double latitude;

    @SerializedName("Lng")
    public double longitude;

    @SerializedName("Address")
    public String address;

    public MapPlace() {}

    public MapPlace(LatLng ll, String addr) {
        // A null LatLng leaves both coordinates at 0.0 while the address is still set.
        if ( ll != null )
        {
            latitude = ll.latitude;
            longitude = ll.longitude;
        }
        address = addr;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
