/*
 * Fetches nearby geeks from the order web service and draws them as flat markers on a Google map,
 * tracking which one is selected. getNearbyGeeks only replaces the data list, and a later
 * updateMarkersList or updateMap call clears the map and rebuilds every marker from it. Marker
 * clicks, position-based selection and deselection swap icons between the basic and selected
 * drawables and keep the stored geek Id in step. updateMarkersList also returns bounds the caller
 * can zoom to so the geek with the shortest arrival time comes into view.
 */
package com.cyrelor.map;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import java.util.ArrayList;

/**
 * Keeps the drawn markers in step with geeksOnMap: each marker's title is its index in drawnGeeks.
 * Selection is held both as a marker and as a geek Id, so it can be restored after the map is
 * redrawn.
 */
public class MarkerManager {
    /**
     * Built in the same order as drawnGeeks, so the marker at index i stands for
     * drawnGeeks.get(i).
     */
    ArrayList<Marker> markers = new ArrayList<Marker>();
    Marker currentlySelectedGeek;
    /**
     * -1 means no selection; unlike currentlySelectedGeek, this value survives a redraw and is
     * matched against each geek's Id to restore the selected icon.
     */
    long selectedGeekId = -1;
    /**
     * Latest list returned by getNearbyGeeks, which may be newer than what is drawn.
     */
    ArrayList<GeekOnMap> geeksOnMap = new ArrayList<GeekOnMap>();
    /**
     * The geeksOnMap list the current markers were drawn from; marker titles index into it.
     */
    ArrayList<GeekOnMap> drawnGeeks = new ArrayList<GeekOnMap>();

    /**
     * Returns null when the map is null, when there are no geeks, or when the nearest geek is
     * already in the visible region; otherwise returns bounds around the camera target and that
     * geek.
     */
    public LatLngBounds updateMarkersList(GoogleMap googleMap) {
        SWAGLogger.Log("MarkerManager", "updateMarkersList <--");
        LatLngBounds boundToZoom = null;
        // Cleared even when googleMap is null, so hasGeeksAvailable then reports false.
        markers.clear();
        if (googleMap != null) {
            LatLng nearestGeek = null;
            // Read before the map is cleared; the camera target is used as the client's own
            // position for the bounds below.
            LatLng ownLocation = googleMap.getCameraPosition().target;
            long minimalArrivalTime = Long.MAX_VALUE;
            googleMap.clear();
            if (geeksOnMap != null)
            {
                // Marker objects from before the clear are discarded; the selection is found again
                // only through selectedGeekId.
                currentlySelectedGeek = null;
                drawnGeeks = geeksOnMap;
                for (int ixGeek = 0; ixGeek < geeksOnMap.size(); ixGeek++) {
                    GeekOnMap gom = geeksOnMap.get(ixGeek);
                    LatLng geekLocation = gom.location.getLatLng();
                    // The title carries ixGeek as text; onMarkerClick and getSelectedGeek parse it
                    // back. drawnGeeks keeps this order until the next redraw.
                    Marker newMarker = googleMap.addMarker(new MarkerOptions()
                            .flat(true)
                            .draggable(false)
                            .position(geekLocation)
                            .title(String.valueOf(ixGeek))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic))
                            .anchor(0.5f, 0.5f));
                    if (gom.Id == this.selectedGeekId)
                    {
                        this.currentlySelectedGeek = newMarker;
                        newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic_selected));
                    }
                    markers.add(newMarker);
                    // The strict comparison keeps the first geek when two share the smallest
                    // TimeToArrive.
                    if (minimalArrivalTime > gom.TimeToArrive) {
                        minimalArrivalTime = gom.TimeToArrive;
                        nearestGeek = geekLocation;
                    }
                }
            }
            if (nearestGeek != null) {
                LatLngBounds visibleBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                if (!visibleBounds.contains(nearestGeek)) {
                    // Bounds centred on the camera target that still include the nearest geek
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    boundsBuilder.include(ownLocation);
                    boundsBuilder.include(nearestGeek);
                    // Mirrors the nearest geek through the camera target so the target is the
                    // midpoint: target (10, 20) and geek (11, 22) add (9, 18), giving latitudes 9
                    // to 11 and longitudes 18 to 22.
                    boundsBuilder.include(new LatLng(ownLocation.latitude * 2 - nearestGeek.latitude, ownLocation.longitude * 2 - nearestGeek.longitude));
                    boundToZoom = boundsBuilder.build();
                }
            }
            SWAGLogger.Log("MarkerManager", nearestGeek!=null?"nearestGeek != null":"nearestGeek == null");
        }
        SWAGLogger.Log("MarkerManager", "updateMarkersList --> " + boundToZoom);
        return boundToZoom;
    }

    public boolean isSomeGeekSelected() {
        return currentlySelectedGeek != null;
    }

    /**
     * Finds the marker closest to the geek's position rather than matching by Id; a null geek or
     * location leaves the index at -1 and nothing changes.
     */
    public boolean selectGeek(GeekOnMap selectedGeek, GoogleMap googleMap) {
        boolean result = false;
        int ixOfClosestGeek = -1;
        float diffDistance = 1e10f;
        for (int ixMarker = 0; ixMarker < markers.size(); ixMarker++) {
            Marker m = markers.get(ixMarker);
            if (selectedGeek != null && selectedGeek.location != null) {
                float[] dist = new float[1];
                Location.distanceBetween(
                        selectedGeek.location.latitude,
                        selectedGeek.location.longitude,
                        m.getPosition().latitude,
                        m.getPosition().longitude,
                        dist);
                // distanceBetween writes the distance in metres into dist[0], so the test at the
                // threshold below accepts only a marker within 5 metres.
                if (Math.abs(dist[0]) < diffDistance) {
                    ixOfClosestGeek = ixMarker;
                    diffDistance = Math.abs(dist[0]);
                }
            }
        }
        if (ixOfClosestGeek >= 0 && ixOfClosestGeek < markers.size() && diffDistance < 5) {
            try {
                // If the previous marker can no longer take an icon, the map is redrawn and the
                // marker at the found index is then read from the rebuilt markers list.
                if (this.currentlySelectedGeek != null)
                    this.currentlySelectedGeek.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic));
            }
            catch (IllegalArgumentException e) {
                SWAGLogger.Log("MarkerManager", "selectgeek IllegalArgumentException");
                e.printStackTrace();
                this.updateMap(googleMap);
            }
            // Both the Id and the marker are stored so the selection can be restored by
            // updateMarkersList.
            this.selectedGeekId = selectedGeek.Id;
            this.currentlySelectedGeek = markers.get(ixOfClosestGeek);
            this.currentlySelectedGeek.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic_selected));
        }
        return result;
    }

    /**
     * Redraws the same markers as updateMarkersList but applies no selected icon and computes no
     * bounds; selectedGeekId is left as it was.
     */
    public void updateMap(GoogleMap googleMap) {
        googleMap.clear();
        markers.clear();
        LatLng geekLocation;
        if (geeksOnMap != null) {
            currentlySelectedGeek = null;
            drawnGeeks = geeksOnMap;
            for (int ixGeek = 0; ixGeek < geeksOnMap.size(); ixGeek++) {
                GeekOnMap gom = geeksOnMap.get(ixGeek);
                geekLocation = gom.location.getLatLng();
                Marker newMarker = googleMap.addMarker(new MarkerOptions()
                        .flat(true)
                        .draggable(false)
                        .position(geekLocation)
                        .title(String.valueOf(ixGeek))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic))
                        .anchor(0.5f, 0.5f));

                markers.add(newMarker);
            }
        }
    }

    /**
     * m must be one of this manager's markers. Its title is parsed as an index into drawnGeeks; a
     * non-numeric title throws NumberFormatException.
     */
    public void onMarkerClick(Marker m) {
        SWAGLogger.Log("MarkerManager", "onMarkerClick <--");
        if (currentlySelectedGeek != null) currentlySelectedGeek.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic));
        currentlySelectedGeek = m;
        currentlySelectedGeek.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic_selected));
        // The title is the marker's index in drawnGeeks, so the Id comes from the list the marker
        // was drawn from, not the newer geeksOnMap.
        selectedGeekId = drawnGeeks.get(Integer.valueOf(currentlySelectedGeek.getTitle())).Id;
        SWAGLogger.Log("MarkerManager", "onMarkerClick -->");
    }

    public void onGeekDeselected() {
        if (currentlySelectedGeek != null) {
            try {
                currentlySelectedGeek.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            currentlySelectedGeek = null;
        }
        // Reset so the next redraw marks no marker as selected.
        selectedGeekId = -1;
    }

    @Override
    public void finalize() {
        markers.clear();
        currentlySelectedGeek = null;
    }

    /**
     * Null filters are sent as empty lists. The token is reloaded from prefs before each request.
     * This only replaces geeksOnMap; markers stay as drawn until updateMarkersList or updateMap
     * runs. Until then their titles keep indexing into drawnGeeks, the list they were drawn from.
     */
    public void getNearbyGeeks(LatLng center, float clientMaxDistance, int clientMaxPrice, Integer clientWorkplaceType, ArrayList<Long> filterSkills, ArrayList<Long> filterCerts) throws Exception {
        SWAGLogger.Log("MarkerManager", "getNearbyGeeks <--");
        if (filterSkills == null) {
            filterSkills = new ArrayList<Long>();
        }
        if (filterCerts == null) {
            filterCerts = new ArrayList<Long>();
        }
        // The stored token is copied into the shared static field that web requests read.
        WebServiceInteraction.token = Prefs.getStringProperty(SWAGApp.Instance, "pref_last_token");
        geeksOnMap = OrderModule.getNearbyGeeks(
                center,
                clientMaxDistance,
                clientMaxPrice,
                clientWorkplaceType,
                filterSkills,
                filterCerts);
        SWAGLogger.Log("MarkerManager", "getNearbyGeeks -->");
    }

    public GeekOnMap getSelectedGeek() {
        return currentlySelectedGeek == null ? null : drawnGeeks.get(Integer.valueOf(currentlySelectedGeek.getTitle()));
    }

    /**
     * Reflects the drawn markers, not geeksOnMap, so a fetch without a redraw does not change the
     * answer.
     */
    public boolean hasGeeksAvailable() {
        return !markers.isEmpty();
    }

    /**
     * Scans geeksOnMap, which may differ from the drawn markers; an empty list returns
     * Integer.MAX_VALUE.
     */
    public long minimalArrivalTime() {
        long result = Integer.MAX_VALUE;
        for (GeekOnMap gom: geeksOnMap) {
            if (result > gom.TimeToArrive) {
                result = gom.TimeToArrive;
            }
        }
        return result;
    }
}
