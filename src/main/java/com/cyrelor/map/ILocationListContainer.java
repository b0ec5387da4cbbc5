/*
 * Callbacks a host implements to receive taps on a place or on the current location.
 */
package com.cyrelor.map;

import com.cyrelor.utils.entities.MapPlace;

public interface ILocationListContainer {
    void onLocationClicked(MapPlace place);

    void onCurrentLocationClicked();
}
