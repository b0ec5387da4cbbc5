// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap), which can't be had.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the camera, markers, map type and UI settings of a map that draws nothing, and calls the
 * listeners as a map would: camera change after moves (posted to the main looper, delivered
 * while the map view exists). Clicks and location fixes come from the perform* test hooks.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings(this);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled, changePending;
    private Location myLocation;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationListener;
    private View view, tiles, myLocationButton, zoomControls;

    GoogleMap() {
    }

    /** Binds the placeholder views made by SupportMapFragment (all null once its view is gone). */
    void attach(View view, View tiles, View myLocationButton, View zoomControls) {
        this.view = view;
        this.tiles = tiles;
        this.myLocationButton = myLocationButton;
        this.zoomControls = zoomControls;
        refresh();
    }

    void refresh() {
        if (view == null) return;
        tiles.setBackgroundColor(mapType == MAP_TYPE_NONE ? 0xFFEEEEEE : 0xFFE3EDD5);
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.isMyLocationButtonEnabled() ? View.VISIBLE : View.GONE);
        zoomControls.setVisibility(uiSettings.isZoomControlsEnabled() ? View.VISIBLE : View.GONE);
    }

    private DisplayMetrics metrics() {
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final float getMaxZoomLevel() {
        // Fixed at 21 here; the real maximum depends on the map type and the area being shown.
        return MAX_ZOOM;
    }

    /** Moves at once; one camera change with the camera then current follows (moves in a row are reported once). */
    public final void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, metrics().density);
        if (changePending) return;
        changePending = true;
        handler.post(() -> {
            changePending = false;
            if (view != null && cameraListener != null) cameraListener.onCameraChange(camera);
        });
    }

    /** Lands at once; the camera change is reported like after moveCamera. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Projection getProjection() {
        DisplayMetrics m = metrics();
        boolean laidOut = view != null && view.getWidth() > 0 && view.getHeight() > 0;
        return new Projection(camera, laidOut ? view.getWidth() : m.widthPixels, laidOut ? view.getHeight() : m.heightPixels, m.density);
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public final void clear() {
        for (Marker m : new ArrayList<>(markers)) m.remove();
    }

    public final void setMapType(int type) {
        mapType = type;
        refresh();
    }

    public final int getMapType() {
        return mapType;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here; the real map throws SecurityException when the
        // app lacks one.
        myLocationEnabled = enabled;
        refresh();
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last fix fed through performLocationChange, or null while the my-location layer is off. */
    public final Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    /** Test hook (not in the real API): the markers now on the map, in the order added. */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Test hook: a tap on a marker. Unless the listener consumes it, the camera centres on it. */
    public final void performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) return;
        if (markerListener == null || !markerListener.onMarkerClick(marker))
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** Test hook: a tap on the map away from markers. */
    public final void performMapClick(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** Test hook: a new fix from the device; reported while the my-location layer is on. */
    public final void performLocationChange(Location location) {
        myLocation = location;
        if (myLocationEnabled && myLocationListener != null) myLocationListener.onMyLocationChange(location);
    }
}
