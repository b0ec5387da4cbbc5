/*
 * Keeps a Google Play services location client and points the map camera at the device's location,
 * retrying and then warning the user when no fix can be found. onCreate reads the "FragmentMode"
 * argument and connects the client. onViewCreated hides the tiles and turns off the built-in
 * controls. onStart installs the subclass's camera and marker listeners and shows the last shown
 * place, or a stored offline place when the "isWorkOptionsRemote" preference is set. Every camera
 * move goes through animateCamera, which shifts the target's latitude by half the height of a
 * visible bottom panel. onStop cancels the timers and saves the zoom for the next animateCamera
 * call.
 */
package com.cyrelor.utils.controls.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.activities.SWAGMainActivity;
import com.cyrelor.utils.controls.GeeksViewPagerFragment;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.prefs.Prefs;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the container for the selected-geek child fragment: onCancel and map taps both remove
 * that fragment through closeSelectedGeek.
 */
public abstract class BaseMapFragment extends SupportMapFragment implements SelectedGeekFragment.IGeekDetailsContainer {

    private static String TAG = "BaseMapFragment";

	/**
	 * Only cancelled here, in onStop.
	 */
	protected Timer autoUpdate;
    /**
     * Built and connected in onCreate and disconnected in onDestroy; its callbacks are empty, so
     * the connection result is never acted on.
     */
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Nothing in this class assigns it; while it is null, displayLastLocation does nothing and
     * displayCurrentLocation keeps scheduling its not-found checks.
     */
    protected LatLng lastShownLocation;
    protected LatLng rightCornerLocation;

	/**
	 * At most one check is pending: it is cancelled before a new one is scheduled, and again in
	 * onStop.
	 */
	protected Timer locationNotFoundWarning;
	/**
	 * Decides the camera call: true uses moveCamera, false animateCamera. It is cleared once a
	 * location fix arrives.
	 */
	protected boolean trackCurrentLocation = true;

    /**
     * Picks the escalation step: the first time a plain warning is shown, and after that the
     * dialog offering contact.
     */
    protected boolean unableDetectLocationDialogShown = false;
    /**
     * Once true, displayCurrentLocation stops scheduling not-found checks for the life of the
     * fragment.
     */
    protected boolean unableDetectContactUsDialogShown = false;

	/**
	 * Counts timer firings and is never reset, so there are at most three automatic retries per
	 * fragment instance.
	 */
	private int attemptsDisplayingMap = 0;

    /**
     * Set just before a camera move caused by a location fix; nothing in this class clears it.
     */
    protected boolean cameraMovedProgrammatically = false;

    /**
     * -1 means no zoom has been saved yet; onStop stores the current zoom here.
     */
    protected float lastZoom = -1.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument is a string, so Boolean.valueOf gives true only for "true" (in any case)
        // and false for anything else; with no argument the default true stays.
        if (getArguments() != null && (getArguments().containsKey("FragmentMode")))
            trackCurrentLocation = Boolean.valueOf(getArguments().getString("FragmentMode"));
        // The client is created here so that it exists before onDestroy tries to disconnect it.
        buildGoogleApiClient();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Registers only the LocationServices API; connect() is asynchronous, so the client is usually
     * not connected yet when this returns.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                    }
                })
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

	/**
	 * Tries the map's own my-location fix first, then the last known fix of the best enabled
	 * fine-accuracy provider. With neither available, it schedules a 10-second check that retries
	 * and finally warns the user.
	 */
	public void displayCurrentLocation() {
		SWAGLogger.LogDebug(TAG + " displayCurrentLocation()");
		if (getMap() != null) {
            Location myLocation = getMap().getMyLocation();
            if (myLocation != null) {
                CurrentLocationChanged(myLocation);
            } else {
                // getBestProvider with enabledOnly true returns null when no enabled provider
                // matches, which is why the null check comes before getLastKnownLocation.
                LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                Criteria crit = new Criteria();
                crit.setAccuracy(Criteria.ACCURACY_FINE);
                String provider = lm.getBestProvider(crit, true);
                Location loc = provider != null ? lm.getLastKnownLocation(provider) : null;
                if (loc != null) {
                    CurrentLocationChanged(loc);
                } else {
                    // A warning is only worth scheduling while nothing has been shown yet and the
                    // final contact dialog has not appeared.
                    if (lastShownLocation == null && !unableDetectContactUsDialogShown) {
						// Cancelling first keeps repeated calls from stacking several pending
						// checks.
						if (locationNotFoundWarning != null)
							locationNotFoundWarning.cancel();
						locationNotFoundWarning = new Timer();
						// TimerTask runs on a background thread, so the dialog and retry work are
						// posted to the UI thread; a null activity means the fragment is detached
						// and the check is dropped.
						locationNotFoundWarning.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                SWAGLogger.Log("MapFragment", "locationNotFoundWarning (TimerTask) <--");
                                if (lastShownLocation == null && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each retry calls displayCurrentLocation, which
                                            // schedules the next check, so with no fix the checks
                                            // fire at about 10, 20 and 30 s. The fourth shows the
                                            // warning and does not reschedule, which ends the
                                            // chain; a check started by a later call then shows
                                            // the contact dialog.
                                            attemptsDisplayingMap++;
                                            if (attemptsDisplayingMap <= 3) {
                                                displayCurrentLocation();
                                            } else {
                                                if (!unableDetectLocationDialogShown) {
                                                    Utils.showWarningDialog(getActivity(), getString(R.string.swag_cant_access_location), getString(R.string.location_not_detected), null);
                                                    unableDetectLocationDialogShown = true;
                                                } else {
                                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                                            .setCancelable(true)
                                                            .setMessage(R.string.swag_cant_access_location_contact_us)
                                                            .setTitle(R.string.location_not_detected)
                                                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                }
                                                            })
                                                            .setPositiveButton(R.string.contact, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ((SWAGMainActivity) getActivity()).selectContactUs();
                                                                }
                                                            })
                                                            .create();
                                                    alertDialog.show();
                                                    unableDetectContactUsDialogShown = true;
                                                }
                                            }
                                        }
                                    });
                                }
                                SWAGLogger.Log("MapFragment", "locationNotFoundWarning (TimerTask) -->");
                            }
                        }, 10000);
					}
                }
                // Installed whenever the map had no my-location fix, even if a last known fix was
                // used. On the first real fix it removes the warning dialog and unregisters itself
                // through refuseFromLocationUpdates; it does not move the camera.
                getMap().setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        if (location != null && getActivity() != null && isAdded()) {
                            Utils.removeWarningDialog(getString(R.string.swag_cant_access_location));
                            refuseFromLocationUpdates();
                        }
                    }
                });
            }
        }
	}

	/**
	 * Skipped when the remote preference is set or the map is unavailable. It switches from the
	 * NONE type set in onViewCreated to NORMAL, so the tiles appear together with the first
	 * centred position.
	 */
	protected void CurrentLocationChanged(Location location) {
        SWAGLogger.Log(TAG, "CurrentLocationChanged <--");
        if (location != null && !Prefs.getBooleanProperty(getActivity(), "isWorkOptionsRemote") && getMap() != null) {
            getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            cameraMovedProgrammatically = true;
            if (trackCurrentLocation)
                moveCamera(latlng);
            else
                animateCamera(latlng);
        }
        SWAGLogger.Log("MapFragment", "CurrentLocationChanged -->");
	}

	/**
	 * Stops the fix listener from firing again and clears trackCurrentLocation, so later
	 * CurrentLocationChanged calls take the animateCamera branch.
	 */
	protected void refuseFromLocationUpdates() {
		Log.i(TAG, "refuseFromLocationUpdates");
		if (getMap() != null)
			getMap().setOnMyLocationChangeListener(null);
		trackCurrentLocation = false;
	}

    /**
     * Starts at zoom 1, where a 256-pixel tile spans the equator, and doubles the zoom until the
     * screen's width fits the target distance. For example, at 1080 px: 156543.77 m/px × 1080 ≈
     * 169,067,267 m; after 7 halvings it is still ≈ 1,320,838 m, and after 8 it is ≈ 660,419 m, so
     * the result is 9.
     */
    private int calculateZoomLevel() {
        double equatorLength = 40075004; // in meters
        double widthInPixels = ((SWAGUtilsApp)getActivity().getApplicationContext()).getScreenSize().widthPixels;
        double metersPerPixel = equatorLength / 256;
        int zoomLevel = 1;
        // halve meters per pixel until the screen width covers no more than the target distance
        while ((metersPerPixel * widthInPixels) > 1287475.2) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }
        SWAGLogger.Log(TAG, "zoom level = " + zoomLevel);
        return zoomLevel;
    }

    /**
     * Animates to the target at the saved zoom, or at the calculated one when none was saved. The
     * zoom-aware form works out the bottom panel's offset at that zoom, once the view is laid out.
     */
    protected void animateCamera(LatLng latlng) {
        animateCamera(latlng, lastZoom > 0 ? lastZoom : calculateZoomLevel());
    }

	/**
	 * When the map is already at the requested zoom, the visible region shows that zoom's scale,
	 * so the offset is computed at once. Otherwise it first animates to the plain target, and a
	 * one-shot camera listener computes the offset from the new region and animates again.
	 */
	protected void animateCamera(LatLng latlng, float zoomLevel) {
		GoogleMap map = getMap();
        if (map != null) {
            if (zoomLevel == getMap().getCameraPosition().zoom) {
                LatLngBounds llb = getMap().getProjection().getVisibleRegion().latLngBounds;
                int diff;
                // Relies on the fragment's view having a FrameLayout as its first child, with the
                // two bottom panels at children 1 and 2; the height of whichever panel is visible
                // is the pixel height the map is covered by.
                if (((FrameLayout)((ViewGroup) getView()).getChildAt(0)).getChildAt(1).getVisibility() == View.VISIBLE)
                    diff = getView().findViewById(R.id.bottom).getHeight();
                else if (((FrameLayout)((ViewGroup) getView()).getChildAt(0)).getChildAt(2).getVisibility() == View.VISIBLE)
                    diff = getView().findViewById(R.id.bottom_view).getHeight();
                else diff = 0;
                // The southwest-minus-northeast span is negative, so the centre moves south and
                // the point appears above centre. Example: a 0.2° span, a 1000 px view and a 300
                // px panel give −0.2/1000×300/2 = −0.03°, which puts the point 150 px above
                // centre, in the middle of the uncovered area.
                double latOffset = ((llb.southwest.latitude - llb.northeast.latitude) / getView().getHeight() * diff) / 2;
                LatLng offLocation = new LatLng(latlng.latitude + latOffset, latlng.longitude);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(offLocation, zoomLevel));
            } else {
                // This temporarily replaces the subclass's camera listener; the first camera
                // change after the animation below triggers the re-centring.
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        LatLng latLng = cameraPosition.target;
                        LatLngBounds llb = getMap().getProjection().getVisibleRegion().latLngBounds;
                        int diff;
                        if (((FrameLayout)((ViewGroup) getView()).getChildAt(0)).getChildAt(1).getVisibility() == View.VISIBLE)
                            diff = getView().findViewById(R.id.bottom).getHeight();
                        else if (((FrameLayout)((ViewGroup) getView()).getChildAt(0)).getChildAt(2).getVisibility() == View.VISIBLE)
                            diff = getView().findViewById(R.id.bottom_view).getHeight();
                        else diff = 0;
                        double latOffset = ((llb.southwest.latitude - llb.northeast.latitude) / getView().getHeight() * diff) / 2;
                        LatLng offLocation = new LatLng(latLng.latitude + latOffset, latLng.longitude);
                        getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(offLocation, cameraPosition.zoom));
                        // Restored right after the second animation starts, so that animation's
                        // own camera changes go to the subclass listener and do not loop back
                        // here.
                        getMap().setOnCameraChangeListener(createOnCameraChangeListener());
                    }
                });
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel));
            }
        }
	}

	/**
	 * Unlike animateCamera, it takes the absolute latitude span, so the offset is added northward,
	 * and it falls back to the height of R.id.bottom when neither panel is visible.
	 */
	protected void anim(LatLng latLng, final float zoom) {
		final GoogleMap map = getMap();
        if (map != null) {
            LatLngBounds llb = getMap().getProjection().getVisibleRegion().latLngBounds;
            int diff;
            if (((FrameLayout)((ViewGroup) getView()).getChildAt(0)).getChildAt(1).getVisibility() == View.VISIBLE)
                diff = getView().findViewById(R.id.bottom).getHeight();
            else if (((FrameLayout)((ViewGroup) getView()).getChildAt(0)).getChildAt(2).getVisibility() == View.VISIBLE)
                diff = getView().findViewById(R.id.bottom_view).getHeight();
            else diff = getView().findViewById(R.id.bottom).getHeight();
            double latOffset = ((Math.abs(llb.southwest.latitude - llb.northeast.latitude) / getView().getHeight()) * diff) / 2;
            final LatLng offLocation = new LatLng(latLng.latitude + latOffset, latLng.longitude);
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Cleared first so that this handler runs only for the first camera change.
                    map.setOnCameraChangeListener(null);
                    LatLng latLng = cameraPosition.target;
                    LatLngBounds llb = getMap().getProjection().getVisibleRegion().latLngBounds;
                    int diff;
                    if (((FrameLayout)((ViewGroup) getView()).getChildAt(0)).getChildAt(1).getVisibility() == View.VISIBLE)
                        diff = getView().findViewById(R.id.bottom).getHeight();
                    else if (((FrameLayout)((ViewGroup) getView()).getChildAt(0)).getChildAt(2).getVisibility() == View.VISIBLE)
                        diff = getView().findViewById(R.id.bottom_view).getHeight();
                    else diff = getView().findViewById(R.id.bottom).getHeight();
                    double latOffset = ((Math.abs(llb.southwest.latitude - llb.northeast.latitude) / getView().getHeight()) * diff) / 2;
                    LatLng offLocation = new LatLng(latLng.latitude + latOffset, latLng.longitude);
                    animateCamera(offLocation, zoom);
                    // Puts the subclass listener back once the follow-up animateCamera call has
                    // been issued.
                    map.setOnCameraChangeListener(createOnCameraChangeListener());
                }
            });
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(offLocation, zoom));
        }
	}

    /**
     * Same centring as animateCamera(LatLng).
     */
    protected void moveCamera(LatLng latlng) {
        animateCamera(latlng);
    }

    @Override
	public void onStop() {
		// Stopping the timers here means no not-found check can fire while the fragment is
		// stopped.
		if (autoUpdate != null)
			autoUpdate.cancel();
		if (locationNotFoundWarning != null)
			locationNotFoundWarning.cancel();

        // Saved so that after a restart animateCamera(LatLng) reuses the user's zoom instead of
        // calculateZoomLevel.
        lastZoom = getMap().getCameraPosition().zoom;
		super.onStop();
	}

    /**
     * Returns current active geek profile to the basic state.<br/>
     * <i>(closing optional dialogs)</i>
     * @return {true} if success and {false} if something wrong
     */
    public boolean closeSelectedGeek() {
        // The child fragment is found by tag and removed only while it is resumed; commit() is
        // asynchronous, so the removal happens after this returns true.
        final Fragment currentlyActiveGeek = getChildFragmentManager().findFragmentByTag(SelectedGeekFragment.TAG);
        boolean closeResult = true;
        if (currentlyActiveGeek != null && currentlyActiveGeek.isResumed()) {
            final FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
            beginTransaction.remove(currentlyActiveGeek);
            beginTransaction.commit();
        } else {
            SWAGLogger.Log(BaseMapFragment.class.getSimpleName(), "BaseMapFragment not resumed");
            closeResult = false;
        }
        return closeResult;
    }

    /**
     * Same thing as {@link com.cyrelor.utils.controls.map.BaseMapFragment#closeSelectedGeek()},
     * but for the geeks view pager fragment.
     * @return {true} if the fragment was removed and {false} otherwise
     */
    public boolean closeSelectedGeeks() {
        // Returns false, and does nothing, when no pager fragment is attached or it is not
        // resumed.
        final Fragment currentlyActiveGeeks = getChildFragmentManager().findFragmentByTag(GeeksViewPagerFragment.TAG);
        boolean closeResult = true;
        if (currentlyActiveGeeks != null && currentlyActiveGeeks.isResumed()) {
            final FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
            beginTransaction.remove(currentlyActiveGeeks);
            beginTransaction.commit();
        } else {
            SWAGLogger.Log(BaseMapFragment.class.getSimpleName(), "GeeksViewPagerFragment not resumed");
            closeResult = false;
        }
        return closeResult;
    }

    /**
     * Calls closing currently opened geek profiles info.
     */
    @Override
    public void onCancel() {
        // Only the single selected-geek fragment is closed here; the pager fragment is left in
        // place.
        closeSelectedGeek();
    }

    /**
     * Performs some initialization of most actual Google Map settings.
     * @param view View to be created
     * @param savedInstanceState Helper parameter to restore view state if so
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SWAGLogger.Log(BaseMapFragment.class.getSimpleName(), "onViewCreated");
        // With type NONE the map shows no tiles until CurrentLocationChanged, displayLastLocation
        // or displayOfflineLocation switches it to NORMAL.
        getMap().setMapType(GoogleMap.MAP_TYPE_NONE);
        UiSettings uiSettings = getMap().getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
    }

    /**
     * Additional initialization of {@link com.google.android.gms.maps.GoogleMap} listeners.
     */
    @Override
    public void onStart() {
        super.onStart();
        SWAGLogger.Log(BaseMapFragment.class.getSimpleName(), "onStart");
        // In remote mode no listeners or my-location layer are installed, and the map only shows
        // the place stored in preferences.
        if (!Prefs.getBooleanProperty(getActivity(), "isWorkOptionsRemote") && getMap() != null) {
            getMap().setOnCameraChangeListener(createOnCameraChangeListener());
            getMap().setOnMarkerClickListener(createMarkerClickListener());
            // Turning on the my-location layer is what lets getMap().getMyLocation() in
            // displayCurrentLocation return a fix.
            getMap().setMyLocationEnabled(true);

            getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping empty map closes the selected geek, just as onCancel does.
                    closeSelectedGeek();
                }
            });

            displayLastLocation();
        } else {
            displayOfflineLocation(Prefs.readLocation(getActivity()));
        }
    }

    protected abstract GoogleMap.OnCameraChangeListener createOnCameraChangeListener();
    protected abstract GoogleMap.OnMarkerClickListener createMarkerClickListener();

    /**
     * Removes map camera listeners.
     */
    public void cancelOnCameraChangeListener() {
        // This also removes any one-shot listener left pending by animateCamera or anim, so that
        // re-centring never happens.
        if (getMap() != null)
            getMap().setOnCameraChangeListener(null);
    }

    /**
     * Displays location that was during last use of the map.
     */
    public void displayLastLocation() {
        // Does nothing while lastShownLocation is null, and the map keeps the NONE type.
        if (lastShownLocation != null) {
            getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
            moveCamera(lastShownLocation);
        }
    }

    /**
     * Displays last map location specified if so.
     * @param location Location retrieved from shared preferences
     */
    public void displayOfflineLocation(MapPlace location) {
        SWAGLogger.Log("MapFragment", "displayOfflineLocation <--");
        // A null place, or an unavailable map, leaves the map blank with type NONE.
        if (location != null && getMap() != null) {
            getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
            LatLng latlng = new LatLng(location.latitude, location.longitude);
            moveCamera(latlng);
        }
        SWAGLogger.Log("MapFragment", "displayOfflineLocation -->");
    }

}
