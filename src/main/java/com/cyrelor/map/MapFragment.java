/*
 * Drives the map screen where a client finds nearby geeks, filters them, opens their details and
 * sends a request or an interview. Camera moves feed a chain: the visible target is turned into an
 * address, and a repeating timer asks MarkerManager for geeks around it. The result, back on the
 * UI thread, redraws markers, refreshes the details pager and may show a no-geeks dialog that can
 * mail the last search to the server. A Mode field (General, Zoomed, GeekDetails) decides which
 * overlay layout is visible, what map taps do and whether camera moves fetch geeks or only a time
 * estimate; setMode looks views up, so it needs the view to exist. Filter values live in fields
 * mirrored to Prefs and are copied into the app-wide potential request when the user asks for a
 * geek.
 */
package com.cyrelor.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncLoader;
import com.cyrelor.controls.SWAGClientActionBar;
import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.FragmentArgs;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.IDrawerFragment;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.activities.SWAGMainActivity;
import com.cyrelor.utils.controls.GeeksViewPagerFragment;
import com.cyrelor.utils.controls.OnSelectGeekListener;
import com.cyrelor.utils.controls.SingleMarkerClickListener;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.dialogs.BadConnectionFragment;
import com.cyrelor.utils.controls.map.BaseMapFragment;
import com.cyrelor.utils.controls.map.SelectedGeekFragment;
import com.cyrelor.utils.entities.GeekInterview;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.WorkOptions;
import com.cyrelor.utils.places.GetAddressByPositionTask;
import com.cyrelor.utils.places.IAddressDetectedCallback;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.tasks.GeekInterviewTasks;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.tasks.MyLoaderCallback;
import com.cyrelor.utils.webserviceinteraction.GeekModule;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the callbacks of the action bar, address lookup, UI manager, details fragments, GPS
 * status and the geeks pager, so child views and tasks all report back to this fragment.
 */
public class MapFragment extends BaseMapFragment implements IActionBarContainer, IAddressDetectedCallback,
        MapFragmentUIManager.IMapFragment, SelectedGeekFragment.IGeekDetailsContainer, GpsStatus.Listener,
        SelectedGeekFragment.IGeekInterviewProvider, OnSelectGeekListener {
    public static final String TAG = "MapFragment";

    /**
     * Tags passed to MyLoaderCallback with each loader. The int ids below are the keys
     * LoaderManager uses, so each kind of request has its own slot, and restartLoader with the
     * same id replaces an earlier run of that kind.
     */
    public static final String GET_NEAREST_GEEK_TIME_TAG = "GetNearestGeekTimeLoader";
    public static final String GET_SELECTED_GEEK_TIME_TAG = "GetSelectedGeekTimeLoader";
    public static final String REQUEST_GEEK_TAG = "RequestGeekLoader";

    public static final String SEND_MAIL_TAG = "SendMailLoader";

    /**
     * Loader ids must stay distinct from one another; a shared id would make restartLoader cancel
     * and replace a different kind of request.
     */
    public static final int REQUEST_GEEK_ASYNC_LOADER = 1;
    public static final int GET_NEAREST_GEEK_TIME_ASYNC_LOADER = 3;
    public static final int GET_SELECTED_GEEK_TIME_ASYNC_LOADER = 2;
    public static final int SEND_MAIL_ASYNC_LOADER = 4;

    /**
     * Chooses, on marker click and in closeSelectedGeek, between the single-geek details screen
     * and the pager over all geeks; false selects the pager.
     */
    private boolean showSingleGeek = false;

    /**
     * markerManager holds the geeks list, the markers and the current selection that most methods
     * here read; uiManager owns the overlay views and receives this fragment as its IMapFragment.
     */
    MarkerManager markerManager = new MarkerManager();
    MapFragmentUIManager uiManager = new MapFragmentUIManager(this);

    /**
     * Created in onViewCreated, so showProgressDialog and hideProgressDialog need that to have run
     * first.
     */
    private ProgressDialog mConnectionProgressDialog;

    /**
     * Handler() binds to the looper of the thread that constructs the fragment;
     * executeRequestGeekTask posts its success step through it.
     */
    private Handler handle = new Handler();
    /**
     * Starts true, so the first load does not fit the camera to the geeks; the filter setters
     * clear it, and zoomToAllNearestGeeks sets it back after one fitting zoom.
     */
    private boolean isZoomedAfterFilterApply = true;

    /**
     * Last error message and WebException type, written by showExeption on the UI thread and read
     * again by the warning dialog's OK handler.
     */
    private String exception = null;
    private String type = null;

    /**
     * Copy of the last geek search parameters, filled by saveLastGeeksRequestDetails. sendMail
     * posts it, and while it is empty the no-geeks dialog is not offered.
     */
    private Map<String, Object> nearestGeeksRequestMap = new HashMap<>();
    /**
     * When true, the next updateAccordingToCarType centres the camera on the markers' bounds;
     * setCarType sets it and updateAccordingToCarType clears it after one pass.
     */
    boolean shouldZoomOut = true;

    /**
     * Only setMode and openGeeksInfo write this. setMode assigns it last, so its cases can compare
     * the old mode with the requested one.
     */
    private Mode mode = Mode.General;

    /**
     * Zoom saved on entering Zoomed and restored on returning to General; -1 means nothing has
     * been saved, and no restore happens.
     */
    private float rememberedZoomLevel = -1;

    /**
     * Place chosen by displayCustomLocation. onAddressFound prefers it over the geocoded address
     * when the camera landed within 0.01 degrees of it, then clears it.
     */
    MapPlace customMapPlace;

    public static enum Mode {
        General,
        Zoomed,
        GeekDetails
    }

    /**
     * Returns whether the press was handled. GeekDetails closes the selection. Zoomed goes back to
     * General and, if a geek is still selected, straight on to GeekDetails, so the details overlay
     * returns. General returns false, leaving the press to the caller.
     */
    public boolean onBackPressed() {
        boolean result = false;
        switch (mode) {
            case GeekDetails:
                result = closeSelectedGeek();
                break;
            case Zoomed:
                Utils.hideKeyboard(getActivity(), getView());
                setMode(Mode.General);
                if (markerManager.isSomeGeekSelected())
                    setMode(Mode.GeekDetails);
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onStart() {
        // Reports the Home screen to the app tracker each time the fragment starts and hides any
        // keyboard left open.
        super.onStart();
        ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Home");
        Utils.hideKeyboard(getActivity(), getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three layouts are added on top of the base map view in this order: the general view,
        // the on-site confirmation and the remote confirmation. setMode toggles their visibility
        // by id.
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        inflater.inflate(R.layout.fragment_map_view, root, true);
        inflater.inflate(R.layout.fragment_map_confirmation, root, true);
        inflater.inflate(R.layout.fragment_map_confirmation_remote, root, true);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mConnectionProgressDialog = new ProgressDialog(getActivity());
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);

        turnOffTouchOutsideMap(view);

        // Sets this fragment as the IActionBarContainer of all three action bars, so whichever
        // layout is showing, its bar reaches the same left and right button handlers.
        SWAGClientActionBar actionBar = (SWAGClientActionBar) view.findViewById(R.id.action_bar);
        actionBar.container = this;

        SWAGClientActionBar actionBar2 = (SWAGClientActionBar) view.findViewById(R.id.action_bar_confirm);
        actionBar2.container = this;

        SWAGClientActionBar actionBar3 = (SWAGClientActionBar) view.findViewById(R.id.action_bar_confirm_remote);
        actionBar3.container = this;

        // The zoomed view is prepared here once and again in setMode each time Zoomed is entered;
        // the remote view only gets its setup in setMode.
        uiManager.onGeneralMapViewCreated(view.findViewById(R.id.general_map_view_layout));
        uiManager.setZoomedMapView(view.findViewById(R.id.confirmation_layout));
        uiManager.onZoomedMapViewCreated();
        uiManager.setConfirmRemoteView(view.findViewById(R.id.confirmation_remote_layout));

        // Saved filters must be loaded before setCarType, because its askForGeeks sends the first
        // search with them.
        getFiltersFromPrefs();
        setFilterSkillBtnBoldIfNeeded();
        setCarType();
        // The welcome dialog shows while the shouldShowHelpDialog preference is true; its OK
        // button clears the preference, so it keeps appearing until acknowledged.
        if (getActivity() != null && Prefs.getBooleanProperty(getActivity(),
                "shouldShowHelpDialog")) {
            dialogWelcome();
        }
    }

    /**
     * Both bottom panels return true from onTouch, consuming every touch on them so gestures there
     * never reach the map underneath.
     */
    private void turnOffTouchOutsideMap(View view) {
        view.findViewById(R.id.bottom).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        view.findViewById(R.id.bottom_view).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Uses the child fragment manager, so the dialog belongs to this fragment rather than to the
     * activity.
     */
    void dialogWelcome() {
        new WelcomeDialogFragment().show(getChildFragmentManager(), "dialogWelcome");
    }

    /** Public and static, so that the fragment manager can make it again when the screen is restored. */
    public static class WelcomeDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog welcomDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.first_map_opening_help)
                    .setTitle(R.string.welcome)
                    .setPositiveButton(getString(android.R.string.ok).toUpperCase(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // With no activity attached the preference stays set, and
                                    // onViewCreated shows the dialog again next time.
                                    if (getActivity() != null)
                                        Prefs.clearPreferences(getActivity(), "shouldShowHelpDialog");
                                }
                            }
                    ).create();
            return welcomDialog;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GPS status listener is added here and removed in onPause, so GPS events arrive only
        // between resume and pause.
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        manager.addGpsStatusListener(this);

        // With GPS off, the user gets the location prompt unless they opted out through
        // shouldNotShowLocationSettings, in which case only a toast appears. With GPS on, the
        // camera moves to the device when tracking is active.
        if (!Utils.isGPSLocationEnabled(getActivity())) {
            if (!Prefs.getBooleanProperty(getActivity(),
                    "shouldNotShowLocationSettings"))
                Utils.turnGPSOn(getActivity(), getChildFragmentManager(),
                        getString(R.string.swag_needs_access_location));
            else
                Toast.makeText(getActivity(), R.string.gps_off_message, Toast.LENGTH_SHORT).show();
        } else {
            if (trackCurrentLocation)
                displayCurrentLocation();
        }
    }

    @Override
    public void onLeftButtonClicked() {
        // Acts as the drawer toggle in General and GeekDetails and as a back button in Zoomed; the
        // drawer is reached through the nearest parent implementing IDrawerFragment, if there is
        // one.
        switch (mode) {
            case GeekDetails:
            case General:
                IDrawerFragment parent = FragmentBase.getParent(this, IDrawerFragment.class);
                if (parent != null) {
                    parent.onDrawerButtonPressed();
                }
                break;
            case Zoomed:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onRightButtonClicked() {
    }

    GetAddressByPositionTask getAddressTask;

    /**
     * Geocodes the point in the middle of the map area left visible above the bottom panel, not
     * the camera centre. Any earlier lookup is cancelled first, so only the newest result reaches
     * onAddressFound. If the map is not ready, the task is created but never executed.
     */
    public void askForAddress() {
        SWAGLogger.Log(TAG, "askForAddress <--");
        Utils.cancelTask(getAddressTask);
        getAddressTask = new GetAddressByPositionTask(getActivity(), this);

        uiManager.onAddressSearchStarted();

        if (getMap() != null) {
            LatLng latlng = getMap().getCameraPosition().target;

            // Picks the height of whichever bottom panel is visible, judged by the second or third
            // child of the view's first FrameLayout. With neither visible the height stays 0, and
            // the camera target is used unchanged.
            LatLngBounds llb = getMap().getProjection().getVisibleRegion().latLngBounds;
            int height = 0;
            if (((FrameLayout) ((ViewGroup) getView()).getChildAt(0)).getChildAt(1).getVisibility() == View.VISIBLE) {
                height = getView()
                        .findViewById(com.cyrelor.utils.R.id.bottom).getHeight();
            } else if (((FrameLayout) ((ViewGroup) getView()).getChildAt(0)).getChildAt(2).getVisibility() == View.VISIBLE) {
                height = getView()
                        .findViewById(com.cyrelor.utils.R.id.bottom_view).getHeight();
            }

            // Converts half the panel height into degrees of latitude. Southwest minus northeast
            // latitude is negative, so subtracting x moves the point north. A view 0.1 degrees and
            // 1000 px tall with a 200 px panel gives x = -0.1 / 1000 * 200 / 2 = -0.01, and the
            // lookup uses latitude + 0.01.
            double x = ((llb.southwest.latitude - llb.northeast.latitude) / getView().getHeight()) * height / 2;
            LatLng latlng1 = new LatLng(latlng.latitude - x, latlng.longitude);

            getAddressTask.execute(latlng1);
        }

        SWAGLogger.Log(TAG, "askForAddress -->");
        SWAGLogger.Log(TAG, "askForAddress --> " + filterSkills + " maxprice " + maxPrice);
    }

    @Override
    protected GoogleMap.OnCameraChangeListener createOnCameraChangeListener() {
        // Runs on every camera stop, whether the user dragged the map or the code moved it. It
        // drives the address lookup and, while no pick time is scheduled, either the geek search
        // or the time estimate, depending on mode.
        return new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                SWAGLogger.Log(TAG, "onCameraChange <--");
                SWAGLogger.Log(TAG, "onCameraChange : " + String.valueOf(position.target.latitude)
                        + " ; " + String.valueOf(position.target.longitude));

                // A target within one degree of 0,0 on both axes is ignored entirely: no address,
                // no search and no change to the tracking flags.
                if (Math.abs(position.target.latitude) < 1 &&
                        Math.abs(position.target.longitude) < 1)
                    return;

                // A move the code did not start means the user dragged the map, which stops
                // following the device's location. The flag is reset afterwards, so each
                // programmatic move exempts only one camera change.
                if (!cameraMovedProgrammatically && trackCurrentLocation) {
                    Log.i(TAG, "onCameraChange before refuseFromLocationUpdates");
                    refuseFromLocationUpdates();
                }
                cameraMovedProgrammatically = false;
                lastZoom = position.zoom;

                // The address is looked up only when the target actually moved. lastShownLocation
                // is the point that the later search, the time estimate and onAddressFound all
                // use.
                if (lastShownLocation == null ||
                        lastShownLocation.latitude != position.target.latitude
                        || lastShownLocation.longitude != position.target.longitude) {
                    askForAddress();
                    lastShownLocation = position.target;
                }

                // The visible region's far right corner is remembered as the edge that sizes the
                // search radius in askForGeeks.
                if (getMap() != null)
                    rightCornerLocation = getMap().getProjection().getVisibleRegion().farRight;

                // With no scheduled pick time, General and GeekDetails refresh the geeks around
                // the target, while Zoomed only refreshes the arrival time estimate. With a pick
                // time set, a camera move triggers no server call here.
                if (SWAGApp.Instance.RequestManager.getPotentialRequest().PickTime == null) {
                    if (mode != Mode.Zoomed)
                        askForGeeks();
                    else
                        askForNearestGeek();
                } else {
                    if (mode != Mode.Zoomed) {

                    }
                }
                SWAGLogger.Log(TAG, "onCameraChange -->");
            }
        };
    }

    /**
     * Asks the server for the time to the selected geek, or to the nearest one when none is
     * selected, from lastShownLocation. Does nothing without a connection or an attached activity.
     */
    private void askForNearestGeek() {
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            if (getActivity() == null) {
                SWAGLogger.Log(TAG, "context is lost, findGeeks request failed");
            } else {
                getSelectedGeekTimeTask = new SWAGClientAsyncLoader<Long>(getActivity(),
                        FragmentBase.getParent(this, MyAsyncLoader.ILoaderHandler.class)) {

                    @Override
                    protected void onForceLoad() {
                        uiManager.onNearestGeekTimeRequestStarted();

                        super.onForceLoad();
                    }

                    @Override
                    public ServerResponse<Long> loadInBackground() {
                        return OrderModule.getTimeToNearestGeek(lastShownLocation,
                                markerManager.isSomeGeekSelected() ? markerManager.selectedGeekId : null);
                    }

                    // A null result, which is also what onFail passes, counts as 0, so
                    // onNearestGeekTimeRequestFinished runs for failures as well as successes. The
                    // selected geek's TimeToArrive is stored multiplied by 60, while uiManager
                    // gets the raw value.
                    @Override
                    public void onSuccess(Long result) {
                        if (result == null)
                            result = 0L;

                        if (markerManager.isSomeGeekSelected()) {
                            markerManager.getSelectedGeek().TimeToArrive = result * 60;
                        }
                        //in all cases

                        uiManager.onNearestGeekTimeRequestFinished(result,
                                markerManager.isSomeGeekSelected());
                    }

                    @Override
                    public void onFail(String exception, String type) {
                        onSuccess(null);
                    }
                };
                getSelectedGeekTimeCallback = new MyLoaderCallback<>(getSelectedGeekTimeTask,
                        GET_SELECTED_GEEK_TIME_TAG);
                // restartLoader on the fixed id replaces any estimate still running, so only the
                // latest camera position is reported. forceLoad starts it at once, which also runs
                // onForceLoad above.
                Loader loader = getLoaderManager().restartLoader(GET_SELECTED_GEEK_TIME_ASYNC_LOADER, null,
                        getSelectedGeekTimeCallback);
                loader.forceLoad();
            }
        }
    }


    /**
     * Each loader is kept together with the callback that restartLoader receives for it.
     */
    MyLoaderCallback<Long> requestTaskCallback;


    SWAGClientAsyncLoader<Long> requestTask;
    MyLoaderCallback<Long> getSelectedGeekTimeCallback;
    SWAGClientAsyncLoader<Long> getSelectedGeekTimeTask;
    MyLoaderCallback<Long> getNearestGeekTimeCallback;
    SWAGClientAsyncLoader<Long> getNearestGeekTimeTask;

    /**
     * Cancels the timer left by the previous call and starts a new one that runs at once and then
     * every 60000 ms on the timer's background thread. Also starts a time estimate for an open
     * details fragment. Skipped entirely while a pick time is scheduled.
     */
    private void askForGeeks() {
        if (SWAGApp.Instance.RequestManager.getPotentialRequest().PickTime == null) {
            SWAGLogger.Log(TAG, "askForGeeks <--");

            uiManager.onGeeksLoadStarted();
            if (autoUpdate != null)
                autoUpdate.cancel();
            autoUpdate = new Timer();
            autoUpdate.schedule(new TimerTask() {
                @Override
                public void run() {
                    SWAGLogger.Log(TAG, "askForGeeks (TimerTask) <--");
                    if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
                        // The search radius is the distance in metres from the target to the
                        // visible far right corner, or 0 before any camera change has recorded
                        // that corner.
                        float[] results = new float[1];
                        if (rightCornerLocation != null) {
                            Location.distanceBetween(lastShownLocation.latitude, lastShownLocation.longitude,
                                    rightCornerLocation.latitude, rightCornerLocation.longitude, results);
                            SWAGLogger.Log("Measure distance", "pointer lat: " + String.valueOf(lastShownLocation.latitude) +
                                    " pointer lng: " + String.valueOf(lastShownLocation.longitude) +
                                    " right corner lat: " + String.valueOf(rightCornerLocation.latitude) +
                                    " right corner lng: " + String.valueOf(rightCornerLocation.longitude) +
                                    " | distance = " + String.valueOf(results[0]));
                        } else
                            results[0] = 0;

                        // Captured once per tick; the UI work below is posted only if an activity
                        // was attached at this point.
                        final FragmentActivity activity = getActivity();

                        // The network search runs here, on the timer thread. On success the
                        // request parameters are saved for the no-geeks mail; on failure the error
                        // is shown, but the UI step below still runs.
                        if (lastShownLocation != null)
                            try {
                                markerManager.getNearbyGeeks(lastShownLocation, results[0], maxPrice,
                                        workOption, filterSkills, filterCerts);

                                saveLastGeeksRequestDetails();
                            } catch (Exception e) {
                                e.printStackTrace();
                                showExeption(e);
                            }
                        else
                            SWAGLogger.LogDebug("Last location null");

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // While details are open, the pager is rebuilt only if the
                                    // geek list changed. A different size, or any position whose
                                    // Id differs, reopens it with the new list and the current
                                    // selection. An empty list closes it, and a missing pager is
                                    // reopened from scratch.
                                    if (mode == Mode.GeekDetails) {
                                        String jsonGeeks = new Gson().toJson(markerManager.geeksOnMap);

                                        if (getActivity() != null) {
                                            Fragment fragment = getChildFragmentManager()
                                                    .findFragmentByTag(GeeksViewPagerFragment.TAG);
                                            if (fragment != null
                                                    && fragment instanceof GeeksViewPagerFragment) {
                                                String existingGeeksJSON = ((GeeksViewPagerFragment) fragment)
                                                        .getGeeksJSON();
                                                Type ArrayListOfGeekOnMapClass = new TypeToken<ArrayList<GeekOnMap>>() {
                                                }.getType();
                                                List<GeekOnMap> existingGeeks = new Gson()
                                                        .fromJson(existingGeeksJSON, ArrayListOfGeekOnMapClass);
                                                if (markerManager.geeksOnMap.size() != 0) {
                                                    if (existingGeeks.size() == markerManager.geeksOnMap.size()) {
                                                        for (int ixGeek = 0; ixGeek < existingGeeks
                                                                .size(); ixGeek++)
                                                            if (existingGeeks.get(ixGeek).Id != markerManager.geeksOnMap
                                                                    .get(ixGeek).Id) {
                                                                closeSelectedGeek();
                                                                openGeeksInfo(jsonGeeks, markerManager.selectedGeekId,
                                                                        workOption == WorkOptions.Remote
                                                                                .getValue() ? true : false);
                                                                break;
                                                            }
                                                    } else {
                                                        closeSelectedGeek();
                                                        openGeeksInfo(jsonGeeks, markerManager.selectedGeekId,
                                                                workOption == WorkOptions.Remote
                                                                        .getValue());
                                                    }
                                                } else
                                                    closeSelectedGeek();
                                            } else {
                                                closeSelectedGeek();
                                                openGeeksInfo(jsonGeeks, markerManager.selectedGeekId,
                                                        workOption == WorkOptions.Remote
                                                                .getValue() ? true : false);
                                            }
                                        }
                                    }
                                    // Outside Zoomed, each tick redraws markers and availability
                                    // text and may fit the camera to the results. If no geeks
                                    // remain or nothing is selected, an open details view is
                                    // closed.
                                    if (mode != Mode.Zoomed) {
                                        Utils.hideKeyboard(getActivity(), getView());
                                        updateAccordingToCarType();
                                        zoomToAllNearestGeeks();

                                        if (!markerManager.hasGeeksAvailable()
                                                || !markerManager.isSomeGeekSelected()) {
                                            if (mode == Mode.GeekDetails)
                                                closeSelectedGeek();
                                        }
                                    }
                                }
                            });
                        }
                    }
                    SWAGLogger.Log(TAG, "askForGeeks (TimerTask) -->");
                }
            }, 0, 60000);
            // The details fragment is looked up once per askForGeeks call; the loader below
            // updates it only if that same instance is still visible when the answer arrives.
            final SelectedGeekFragment fragment = (SelectedGeekFragment) getChildFragmentManager()
                    .findFragmentByTag(SelectedGeekFragment.TAG);

            getNearestGeekTimeTask = new SWAGClientAsyncLoader<Long>(SWAGApp.Instance,
                    FragmentBase.getParent(this, MyAsyncLoader.ILoaderHandler.class)) {

                @Override
                public ServerResponse<Long> loadInBackground() {
                    return OrderModule.getTimeToNearestGeek(lastShownLocation,
                            markerManager.isSomeGeekSelected() ? markerManager.selectedGeekId : null);
                }

                @Override
                public void onSuccess(Long result) {
                    if (fragment != null && fragment.isVisible())
                        fragment.updateTime(result);
                }

                @Override
                public void onFail(String exception, String type) {
                    onSuccess(null);
                }
            };

            // The time estimate is requested only when the details fragment is visible and the
            // pending request is not remote work.
            if (fragment != null && fragment.isVisible()) {
                if (!WorkOptions.isRemoteWork(SWAGApp.Instance.RequestManager.getPotentialRequest().WorkPlace)) {
                    getNearestGeekTimeCallback = new MyLoaderCallback<>(getNearestGeekTimeTask, GET_NEAREST_GEEK_TIME_TAG);
                    Loader loader = getLoaderManager().restartLoader(GET_NEAREST_GEEK_TIME_ASYNC_LOADER,
                            null, getNearestGeekTimeCallback);
                    loader.forceLoad();
                }
            }
            SWAGLogger.Log(TAG, "askForGeeks -->");
        }
    }

    /**
     * Runs on the UI thread and turns a failed search into user feedback. An unknown host becomes
     * the check_inet message, and a WebException contributes its type. Errors whose message is
     * null show nothing.
     */
    private void showExeption(final Exception e) {
        final FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (e instanceof UnknownHostException)
                        exception = getString(R.string.check_inet);
                    else
                        exception = e.getMessage();

                    if (e instanceof WebException)
                        type = ((WebException) e).type;
                    else
                        type = null;

                    SWAGLogger.Log(MapFragment.class.getSimpleName(), "getGeeks failed: " + exception + " exception = "
                            + e.getClass().toString());

                    if (exception != null) {
                        // A Bad connection error adds at most one BadConnectionFragment, checked
                        // by its class-name tag. Any other error shows a warning whose OK button
                        // logs the user out when Utils.errorCausedLogout says the error calls for
                        // it.
                        if ("Bad connection".equals(type)) {
                            // Commits a screen that another failed search has just added.
                            activity.getSupportFragmentManager().executePendingTransactions();
                            if (activity.getSupportFragmentManager().findFragmentByTag(BadConnectionFragment.class
                                    .getSimpleName()) == null) {
                                ((SWAGMainActivity) activity)
                                        .AddFragment(new BadConnectionFragment(),
                                                BadConnectionFragment.class.getSimpleName(), true);
                            }
                        } else
                            Utils.showWarningDialog(activity, exception, type,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (Utils.errorCausedLogout(type, exception,
                                                    activity)) {
                                                if (activity instanceof SWAGMainActivity)
                                                    ((SWAGMainActivity) activity).logout();
                                            }
                                        }
                                    });
                    }
                }
            });
        }
    }

    @Override
    protected GoogleMap.OnMarkerClickListener createMarkerClickListener() {
        // When a geek is already selected, a marker click first runs onBackPressed, then lets
        // MarkerManager select the clicked geek before reading it back.
        return new SingleMarkerClickListener() {
            @Override
            public void onSingleMarkerClick(Marker marker) {
                SWAGLogger.Log(TAG, "onMarkerClick <--");
                ((SWAGUtilsApp) getActivity().getApplication()).sendEvent(com.cyrelor.utils.R.string.request_geek_category,
                        com.cyrelor.utils.R.string.view_geek_profile_action);

                if (markerManager.currentlySelectedGeek != null) {
                    onBackPressed();
                }

                markerManager.onMarkerClick(marker);

                final GeekOnMap geek = markerManager.getSelectedGeek();

                // In single-geek mode the full details are fetched on a new thread, keeping the
                // arrival time from the map entry, and the screen opens on the UI thread; errors
                // at either stage go to showExeption. Otherwise the pager opens over all geeks on
                // the map, with the clicked one preselected.
                if (showSingleGeek)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                final GeekOnMap geekWithDetails = GeekModule.getGeekDetails(geek.Id);
                                geekWithDetails.TimeToArrive = geek.TimeToArrive;
                                final String jsonGeek = new Gson().toJson(geekWithDetails);

                                askForNearestGeek();

                                if (getActivity() != null)
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                opengeekInfo(jsonGeek, geekWithDetails.workOption == WorkOptions.Remote.getValue());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                showExeption(e);
                                            }
                                        }
                                    });
                            } catch (Exception e) {
                                e.printStackTrace();
                                showExeption(e);
                            }
                        }
                    }).start();
                else {
                    String jsonGeeks = new Gson().toJson(markerManager.geeksOnMap);

                    openGeeksInfo(jsonGeeks, markerManager.selectedGeekId,
                            workOption == WorkOptions.Remote.getValue());
                }

                SWAGLogger.Log(TAG, "onMarkerClick -->");
            }
        };
    }

    /**
     * Unlike openGeeksInfo, it switches mode through setMode, so the general layout and the
     * close-on-map-tap listener are set before the fragment is placed. The remote flag is true
     * when either the filter or the geek is remote.
     */
    private void opengeekInfo(String jsonGeek, boolean isGeekRemote) {
        SWAGLogger.Log(TAG, "opengeekInfo isGeekRemote " + isGeekRemote);
        setMode(Mode.GeekDetails);

        final SelectedGeekFragment fragment = new SelectedGeekFragment();
        FragmentArgs.setFragmentArguments(fragment, "Geek", jsonGeek);
        FragmentArgs.setFragmentArguments(fragment, "IsWorkOptionRemote",
                workOption == WorkOptions.Remote.getValue() || isGeekRemote);

        // Fragment transactions are committed only while resumed. Otherwise the fragment is
        // dropped with a log line, yet the mode and the overlay still change.
        if (isResumed()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.selected_geek_fragment, fragment, SelectedGeekFragment.TAG);
            ft.commit();
        } else
            SWAGLogger.Log(MapFragment.class.getSimpleName(), "MapFragment not resumed");

        uiManager.onSomeGeekInfoOpened();
    }

    /**
     * Opens the pager over all geeks, with the selected geek given as JSON. It sets the mode field
     * directly rather than through setMode, so layout visibility and the map tap listener stay as
     * they were.
     */
    private void openGeeksInfo(String jsonGeeks, String jsonSelectedGeek, boolean isRemote) {
        SWAGLogger.Log(TAG, "openGeeksInfo");
        final GeeksViewPagerFragment fragment = new GeeksViewPagerFragment();

        FragmentArgs.setFragmentArguments(fragment, "Geeks", jsonGeeks);
        FragmentArgs.setFragmentArguments(fragment, "Geek", jsonSelectedGeek);
        FragmentArgs.setFragmentArguments(fragment, "IsWorkOptionRemote", isRemote);

        fragment.setOnSelectGeekListener(this);

        if (isResumed()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.selected_geek_fragment, fragment, GeeksViewPagerFragment.TAG);
            ft.commit();
        } else
            SWAGLogger.Log(BaseMapFragment.class.getSimpleName(),
                    "MapFragment not resumed");

        mode = Mode.GeekDetails;
        uiManager.onSomeGeekInfoOpened();
    }

    /**
     * Same as the JSON overload, but identifies the selected geek by id under the GeekId argument;
     * this is the variant the search timer and marker clicks use.
     */
    private void openGeeksInfo(String jsonGeeks, long selectedGeekId, boolean isRemote) {
        SWAGLogger.Log(TAG, "openGeeksInfo");
        final GeeksViewPagerFragment fragment = new GeeksViewPagerFragment();

        FragmentArgs.setFragmentArguments(fragment, "Geeks", jsonGeeks);
        FragmentArgs.setFragmentArguments(fragment, "GeekId", selectedGeekId);
        FragmentArgs.setFragmentArguments(fragment, "IsWorkOptionRemote", isRemote);

        fragment.setOnSelectGeekListener(this);

        if (isResumed()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.selected_geek_fragment, fragment, GeeksViewPagerFragment.TAG);
            ft.commit();
        } else
            SWAGLogger.Log(BaseMapFragment.class.getSimpleName(),
                    "MapFragment not resumed");

        mode = Mode.GeekDetails;
        uiManager.onSomeGeekInfoOpened();
    }

    /**
     * Moving the camera fires the camera change listener, which starts the address lookup and the
     * search for the new spot.
     */
    public void displayCustomLocation(LatLng latlng) {
        SWAGLogger.LogDebug("MapFragment displayCustomLocation latlng " + latlng);
        moveCamera(latlng);
    }

    /**
     * Keeps the place so that onAddressFound can use its exact address instead of the geocoded one
     * when the camera settles on it.
     */
    public void displayCustomLocation(MapPlace mapPlace) {
        SWAGLogger.LogDebug("MapFragment displayCustomLocation mapPlace " + mapPlace);
        customMapPlace = mapPlace;
        moveCamera(mapPlace.getLatLng());
    }

    /**
     * Stores the pickup place on the app-wide potential request. If a custom place is pending and
     * the shown location is within 0.01 degrees of it on both axes, that place and its address
     * win; for example, latitudes 40.000 and 40.005 differ by 0.005 and match. Otherwise a new
     * place is built from lastShownLocation and the geocoded address. The coordinates passed in
     * are only logged.
     */
    @Override
    public void onAddressFound(LatLng coordinates, String address) {
        if (lastShownLocation != null && customMapPlace != null) {
            SWAGLogger.Log(MapFragment.class.getSimpleName(), "customMapPlace "
                    + customMapPlace.latitude + " - " + customMapPlace.longitude);
            SWAGLogger.Log(MapFragment.class.getSimpleName(), "FoundLatLng "
                    + coordinates.latitude + " - " + coordinates.longitude);
        }

        if (lastShownLocation != null && customMapPlace != null &&
                Math.abs(lastShownLocation.latitude - customMapPlace.latitude) < 0.01
                && Math.abs(lastShownLocation.longitude - customMapPlace.longitude) < 0.01) {
            SWAGLogger.Log(MapFragment.class.getSimpleName(), "Set custom map place");
            SWAGApp.Instance.RequestManager.getPotentialRequest().sourcePlace = customMapPlace;
            uiManager.updateAddressTextView(customMapPlace.address);
            customMapPlace = null;
        } else {
            SWAGLogger.Log(MapFragment.class.getSimpleName(), "Set found address");
            SWAGApp.Instance.RequestManager.getPotentialRequest().sourcePlace = new MapPlace(lastShownLocation, address);
            uiManager.updateAddressTextView(address);
        }
    }

    /**
     * Passes null to the address view; the potential request keeps its previous pickup place.
     */
    @Override
    public void onAddressNotFound() {
        uiManager.updateAddressTextView(null);
    }

    /**
     * Applies the latest search result to the map by redrawing the markers. On the first pass
     * after setCarType it centres on their bounds with the camera listener detached, so that move
     * starts no new lookup. It then shows the shortest arrival time or the no-geeks state. With a
     * pick time set, it only shows the request button.
     */
    void updateAccordingToCarType() {
        if (SWAGApp.Instance.RequestManager.getPotentialRequest().PickTime == null) {
            LatLngBounds bounds = markerManager.updateMarkersList(getMap());

            if (bounds != null && shouldZoomOut && getMap() != null) {
                getMap().setOnCameraChangeListener(null);
                animateCamera(bounds.getCenter());
                getMap().setOnCameraChangeListener(createOnCameraChangeListener());
            }

            shouldZoomOut = false;

            if (mode != Mode.Zoomed) {
                if (markerManager.hasGeeksAvailable()) {
                    uiManager.showSomeGeekAvailableIn(markerManager.minimalArrivalTime());

                    if (!markerManager.isSomeGeekSelected())
                        uiManager.showRequestGeekButton();
                } else {
                    uiManager.showNoGeeksAvailable();
                    // The no-geeks dialog is offered only after at least one search has filled
                    // nearestGeeksRequestMap, and only until the dialog has been built once.
                    if (!noGeeksAvailableDialgShown && !nearestGeeksRequestMap.isEmpty())
                        showNoGeeksAvailableDialog();
                }
            }
        } else
            uiManager.showRequestGeekButton();
    }

    /**
     * Runs only after a filter change has cleared isZoomedAfterFilterApply. The bounds grow with
     * each located geek and with the device location, a zoom level is derived from them and the
     * screen size, and a one-shot camera listener then recentres on the device at the new zoom.
     */
    private void zoomToAllNearestGeeks() {
        if (!isZoomedAfterFilterApply && markerManager.geeksOnMap != null) {
            int counter = 0;
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (GeekOnMap geekOnMap : markerManager.geeksOnMap) {
                if (geekOnMap.location != null) {
                    counter++;
                    boundsBuilder.include(geekOnMap.location.getLatLng());
                    if (counter == 0)
                        return;
                    Location myLocation = null;
                    if (getMap() != null) {
                        myLocation = getMap().getMyLocation();
                        if (myLocation != null)
                            boundsBuilder.include(new LatLng(myLocation.getLatitude(),
                                    myLocation.getLongitude()));
                    }
                    LatLngBounds bounds = boundsBuilder.build();
                    LatLng ne = bounds.northeast;
                    LatLng sw = bounds.southwest;

                    // getBoundsZoomLevel returns the largest whole zoom, capped at 19, at which
                    // the bounds fit the full screen size.
                    int zoomLevel = getBoundsZoomLevel(ne, sw, SWAGApp.Instance.getScreenSize()
                            .widthPixels, SWAGApp.Instance.getScreenSize().heightPixels);

                    CameraUpdate zoom;
                    if (getMap() != null) {
                        if (myLocation != null)
                            zoom = CameraUpdateFactory
                                    .newLatLngZoom(new LatLng(myLocation.getLatitude(),
                                            myLocation.getLongitude()), zoomLevel);
                        else
                            zoom = CameraUpdateFactory
                                    .zoomTo(zoomLevel);

                        // This listener replaces itself on its first call. It re-centres on the
                        // map's own location, else the fused provider's last fix, else the current
                        // target, keeping the zoom just reached. It then reinstalls the normal
                        // listener, so later moves behave as usual.
                        getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                Location location = LocationServices.FusedLocationApi
                                        .getLastLocation(mGoogleApiClient);

                                getMap().setOnCameraChangeListener(null);

                                if (getMap().getMyLocation() != null) {
                                    LatLng latLng = new LatLng(getMap().getMyLocation().getLatitude(),
                                            getMap().getMyLocation().getLongitude());
                                    animateCamera(latLng, cameraPosition.zoom);
                                } else if (location != null) {
                                    LatLng latLng = new LatLng(
                                            location.getLatitude(),
                                            location.getLongitude());
                                    animateCamera(latLng, cameraPosition.zoom);
                                } else {
                                    animateCamera(cameraPosition.target, cameraPosition.zoom);
                                }

                                getMap().setOnCameraChangeListener(
                                        createOnCameraChangeListener());
                            }
                        });

                        getMap().animateCamera(zoom);
                        isZoomedAfterFilterApply = true;
                    }
                }
            }
        }
    }

    /**
     * Computes the zoom at which the bounds fit width x height pixels on a 256 pixel world tile,
     * taking the smaller of the latitude and longitude fits and truncating. Longitude wraps:
     * northeast -170 and southwest 170 give -340, plus 360 is 20 degrees. For 20 degrees on 1080
     * px, lngZoom = log2(1080 / 256 / (20 / 360)) = log2(75.9), about 6.25, so 6 if latitude
     * allows it.
     */
    public static int getBoundsZoomLevel(LatLng northeast, LatLng southwest,
                                         int width, int height) {
        double latFraction = (latRad(northeast.latitude) -
                latRad(southwest.latitude)) / Math.PI;
        double lngDiff = northeast.longitude - southwest.longitude;
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        double latZoom = zoom(height, 256, latFraction);

        double lngZoom = zoom(width, 256, lngFraction);
        double zoom = Math.min(Math.min(latZoom, lngZoom), 19);
        return (int) zoom;
    }

    /**
     * Returns half the Mercator y coordinate of a latitude. A latitude of 0 gives 0, and values
     * near the poles are clamped to plus or minus pi before halving, so the result stays within
     * plus or minus pi/2.
     */
    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Base 2 log of how much the world size must grow to fill mapPx with the given fraction: 1024
     * px, a 256 px world and a fraction of 0.25 give log2(16) = 4.
     */
    private static double zoom(double mapPx, double worldPx, double fraction) {
        return Math.log(mapPx / worldPx / fraction) / Math.log(2);
    }

    /**
     * Arms the one-time centring and starts the geek search; when a pick time is set, it shows
     * that time instead of searching.
     */
    private void setCarType() {
        shouldZoomOut = true;
        if (SWAGApp.Instance.RequestManager.getPotentialRequest().PickTime == null)
            askForGeeks();
        else
            uiManager.setScheduledTime(SWAGApp.Instance.RequestManager.getPotentialRequest().PickTime);
    }

    /**
     * The price is saved even when a pick time is scheduled, but the search reruns only without
     * one. Clearing isZoomedAfterFilterApply makes the next result fit the camera.
     */
    @Override
    public void setMaxPrice(int maxPrice) {
        saveMaxPrice(maxPrice);
        if (SWAGApp.Instance.RequestManager.getPotentialRequest().PickTime == null) {
            SWAGLogger.LogDebug("MapFragment : setMaxPrice() : SWAGApp.Instance.RequestManager" +
                    ".getPotentialRequest().PickTime == null");
            isZoomedAfterFilterApply = false;
            askForGeeks();
        }
    }

    /**
     * Same flow as setMaxPrice, applied to the work option filter.
     */
    @Override
    public void setWorkOption(int workOption) {
        saveWorkOption(workOption);
        if (SWAGApp.Instance.RequestManager.getPotentialRequest().PickTime == null) {
            SWAGLogger.LogDebug("MapFragment : setWorkOption() : SWAGApp.Instance.RequestManager" +
                    ".getPotentialRequest().PickTime == null");
            isZoomedAfterFilterApply = false;
            askForGeeks();
        }
    }

    /**
     * Unlike the price and work option setters, nothing is saved while a pick time is scheduled.
     */
    public void setFilterSkillsAndCerts(ArrayList<Long> selectedSkillsIds,
                                        ArrayList<Long> selectedCertsIds) {
        if (SWAGApp.Instance.RequestManager.getPotentialRequest().PickTime == null) {
            isZoomedAfterFilterApply = false;
            saveFilterSkills(selectedSkillsIds);
            saveFilterCerts(selectedCertsIds);
            setFilterSkillBtnBoldIfNeeded();
            askForGeeks();
        }
    }

    /**
     * The filter button is bold when either list is non-null and non-empty.
     */
    private void setFilterSkillBtnBoldIfNeeded() {
        boolean hasFilters = (filterSkills != null && !filterSkills.isEmpty()) || (filterCerts != null && !filterCerts.isEmpty());

        uiManager.setFilterSkillBtnBold(hasFilters);
    }

    /**
     * Clears markers, cancels a pending address lookup and destroys the time estimate loader
     * before the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        markerManager.finalize();
        Utils.cancelTask(getAddressTask);
        getLoaderManager().destroyLoader(GET_NEAREST_GEEK_TIME_ASYNC_LOADER);
        super.onDetach();
    }

    /**
     * Shows the request button again when geeks are available, then asks the base class to close
     * the single details fragment or the pager. The selection is cleared and the mode reset to
     * General only when something was actually closed.
     */
    @Override
    public boolean closeSelectedGeek() {
        if (markerManager.hasGeeksAvailable()) {
            uiManager.showRequestGeekButton();
        }
        boolean closed;
        if (showSingleGeek)
            closed = super.closeSelectedGeek();
        else
            closed = super.closeSelectedGeeks();
        if (closed) {
            markerManager.onGeekDeselected();
            setMode(Mode.General);
        }
        return closed;
    }

    /**
     * Builds an interview request for the given geek from the current filters, with empty notes
     * and OPEN status. A progress dialog covers the send; on a positive response a success dialog
     * opens and the selection closes. Errors go to the nearest parent that handles web service
     * exceptions.
     */
    @Override
    public void onInterviewRequest(long geekId) {
        GeekInterview dataForSend = new GeekInterview();
        dataForSend.GeekId = geekId;
        dataForSend.Notes = "";
        dataForSend.SkillIds = filterSkills;
        dataForSend.CertificateIds = filterCerts;
        dataForSend.MaxPriceRate = maxPrice;
        dataForSend.Status = GeekInterview.StatusTypes.OPEN.value;

        GeekInterviewTasks.sendNewInterview(new GeekInterviewTasks.SendingInterviewCallback() {
            @Override
            public void onSendingStart() {
                showProgressDialog("Sending...");
            }

            @Override
            public void onSendingResponse(boolean result) {
                hideProgressDialog();

                if (result) {
                    showInterviewRequestSuccessFragment();
                    closeSelectedGeek();
                }
            }
        }, FragmentBase.getParent(this, MyAsyncTask.IWebServiceExceptionHandler.class), dataForSend, SWAGApp.Instance)
                .execute();
    }

    private void showInterviewRequestSuccessFragment() {
        new InterviewRequestSuccessFragment().show(getChildFragmentManager(), "InterviewRequestSuccessFragment");
    }

    /** Public and static, so that the fragment manager can make it again when the screen is restored. */
    public static class InterviewRequestSuccessFragment extends DialogFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View contentView = inflater.inflate(R.layout.interview_request_success_layout, container, false);
            contentView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return contentView;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
    }

    /**
     * Reuses the one dialog made in onViewCreated; hideProgressDialog dismisses it only if it is
     * showing.
     */
    private void showProgressDialog(String message) {
        mConnectionProgressDialog.setMessage(message);
        mConnectionProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mConnectionProgressDialog.isShowing()) {
            mConnectionProgressDialog.dismiss();
        }
    }

    /**
     * Each save updates the field used by searches and requests and mirrors it to Prefs, where
     * getFiltersFromPrefs reads it back on the next view creation; Gson writes a null list as the
     * JSON literal null.
     */
    public void saveFilterSkills(ArrayList<Long> skillsList) {
        filterSkills = skillsList;
        Prefs.setStringProperty(getActivity(), "filterSkills", new Gson().toJson(skillsList));
    }

    public void saveFilterCerts(ArrayList<Long> certsList) {
        filterCerts = certsList;
        Prefs.setStringProperty(getActivity(), "filterCerts", new Gson().toJson(certsList));
    }

    public void saveWorkOption(int workOption) {
        this.workOption = workOption;
        Prefs.setIntegerProperty(getActivity(), "workOptionsFilter", workOption);
    }

    /**
     * Maximum price used until a value is saved or set.
     */
    private int maxPrice = 100;

    public void saveMaxPrice(int maxPrice) {
        this.maxPrice = maxPrice;
        Prefs.setIntegerProperty(getActivity(), "filterMaxPrice", maxPrice);
    }

    private ArrayList<Long> filterSkills;
    private ArrayList<Long> filterCerts;
    private int workOption = WorkOptions.Both.getValue();

    /**
     * A saved price above 0 goes to uiManager rather than to the field, while the work option is
     * set on both. The skill and cert lists replace the fields only when non-empty, so a saved
     * empty list leaves them null.
     */
    public void getFiltersFromPrefs() {

        int property = Prefs.getIntProperty(getActivity(), "filterMaxPrice");
        if (property > 0)
            uiManager.setMaxPrice(property);

        if (Prefs.containsProperty(getActivity(), "workOptionsFilter")) {
            workOption = Prefs.getIntProperty(getActivity(), "workOptionsFilter");
            uiManager.setWorkOption(workOption);
        }

        ArrayList<Long> savedSkills = new Gson().fromJson(Prefs.getStringProperty(
                getActivity(), "filterSkills"), new TypeToken<ArrayList<Long>>() {
        }.getType());
        if (savedSkills != null && !savedSkills.isEmpty())
            filterSkills = savedSkills;

        ArrayList<Long> savedCerts = new Gson().fromJson(Prefs.getStringProperty(
                getActivity(), "filterCerts"), new TypeToken<ArrayList<Long>>() {
        }.getType());
        if (savedCerts != null && !savedCerts.isEmpty())
            filterCerts = savedCerts;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * noGeeksAvailableDialgShown is set once the dialog has been built, and nothing here resets
     * it. shown only blocks a second copy while one is open and is cleared on dismiss.
     */
    private boolean noGeeksAvailableDialgShown;

    private boolean shown = false;

    /**
     * Switches the overlay layouts and the map tap behaviour for the requested mode; needs getView
     * and getMap to be non-null. The old mode is still in the field while the switch runs.
     */
    public void setMode(final Mode mode) {
        SWAGLogger.Log(MapFragment.class.getSimpleName(), "setMode " + mode);
        switch (mode) {
            case Zoomed:
                getView().findViewById(R.id.general_map_view_layout).setVisibility(View.GONE);

                // The remote confirmation shows when the pending request's work place is remote
                // and it holds a geek whose work option is not on-site. Otherwise the on-site
                // confirmation shows. On entering Zoomed from another mode, the map is cleared,
                // the zoom is remembered, the camera moves to the device location or the last
                // shown point at four levels below the maximum zoom, and the search timer stops.
                if (WorkOptions.isRemoteWork(SWAGApp.Instance.RequestManager
                        .getPotentialRequest().WorkPlace)
                        && SWAGApp.Instance.RequestManager.getPotentialRequest().Geek != null
                        && SWAGApp.Instance.RequestManager.getPotentialRequest().Geek.workOption != WorkOptions.OnSite.getValue()) {
                    uiManager.onConfirmRemoteViewCreated();
                    getView().findViewById(R.id.confirmation_layout).setVisibility(View.GONE);
                    getView().findViewById(R.id.confirmation_remote_layout).setVisibility(View.VISIBLE);
                } else {
                    uiManager.onZoomedMapViewCreated();
                    getView().findViewById(R.id.confirmation_layout).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.confirmation_remote_layout).setVisibility(View.GONE);
                    if (this.mode != mode) {
                        getMap().clear();

                        rememberedZoomLevel = getMap().getCameraPosition().zoom;
                        if (getMap().getMyLocation() != null)
                            lastShownLocation = new LatLng(getMap().getMyLocation().getLatitude(),
                                    getMap().getMyLocation().getLongitude());
                        animateCamera(lastShownLocation, getMap().getMaxZoomLevel() - 4);

                        if (autoUpdate != null)
                            autoUpdate.cancel();
                    }
                }
                ((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Request Confirmation");
                // In Zoomed, a map tap only hides the keyboard.
                getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng point) {
                        Utils.hideKeyboard(getActivity(), getView());
                    }
                });
                break;
            // Returning from Zoomed restarts the search timer and restores the remembered zoom.
            // The case then falls through into GeekDetails, which shows the general layout and
            // makes map taps close the selection.
            case General:
                if (this.mode == Mode.Zoomed) {
                    askForGeeks();
                    if (rememberedZoomLevel >= 0) {
                        animateCamera(lastShownLocation, rememberedZoomLevel);
                    }
                }
            case GeekDetails:
                SWAGLogger.Log(MapFragment.class.getSimpleName(), "GeekDetails");
                getView().findViewById(R.id.general_map_view_layout).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.confirmation_layout).setVisibility(View.GONE);
                getView().findViewById(R.id.confirmation_remote_layout).setVisibility(View.GONE);

                getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng point) {
                        closeSelectedGeek();
                    }
                });
                break;
        }
        this.mode = mode;
    }

    /**
     * Prepares the app-wide potential request and moves to the confirmation screen. A null geek
     * means any available geek, which clears the selection; in that case at least one skill or
     * certification filter is required. Otherwise the geek id, price, filters, geek and work place
     * are copied in before setMode, which reads WorkPlace and Geek to pick the remote or on-site
     * layout.
     */
    @Override
    public void onRequestGeek(GeekOnMap geek) {
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {

            if (geek == null)
                markerManager.onGeekDeselected();

            if (!markerManager.isSomeGeekSelected() && (filterSkills == null
                    || filterSkills.isEmpty()) && (filterCerts == null || filterCerts.isEmpty())) {
                Utils
                        .showWarningDialog(getActivity(),
                                "You must check at least one skill or certification", null, null);
            } else {
                SWAGApp.Instance.RequestManager.getPotentialRequest().geekID =
                        geek != null ? geek.Id : null;
                SWAGApp.Instance.RequestManager.getPotentialRequest().maxPriceRate = (double) maxPrice;
                SWAGApp.Instance.RequestManager.getPotentialRequest().skillIds =
                        filterSkills;
                SWAGApp.Instance.RequestManager.getPotentialRequest().certIds =
                        filterCerts;
                SWAGApp.Instance.RequestManager.getPotentialRequest().Geek = geek;
                SWAGApp.Instance.RequestManager.getPotentialRequest().WorkPlace = workOption;

                setMode(Mode.Zoomed);

                SWAGLogger.Log(MapFragment.class.getSimpleName(), "onRequestGeek setMode(Mode.Zoomed)");

                // With a selected geek, the button names them and shows their arrival time;
                // otherwise it offers any available geek.
                if (markerManager.isSomeGeekSelected()) {
                    uiManager.setArivalTimeForSelectedGeek(geek.TimeToArrive);
                    uiManager.setRequestBtnText(getResources().getString(R.string.request) + " " + geek.FirstName);
                } else {
                    uiManager.setRequestBtnText(getResources().getString(R.string.request_available_geek));
                }
                SWAGLogger.Log(MapFragment.class.getSimpleName(), "IsRemoteWork");
                uiManager.setRemoteOrder(WorkOptions.isRemoteWork(SWAGApp.Instance.RequestManager.getPotentialRequest().WorkPlace));
            }
        }
    }

    /**
     * Any running address lookup is cancelled before the parent opens its address picker.
     */
    @Override
    public void onAddressButtonClicked() {
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            Utils.cancelTask(getAddressTask);
            IMapContainer parent = FragmentBase.getParent(this, IMapContainer.class);
            if (parent != null) {
                parent.onAddressButtonClicked();
            }
        }
    }

    @Override
    public void onSkillsButtonClicked() {
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            SWAGLogger.LogDebug("MapDrawerFragment : filterSkills == null? " + (filterSkills == null));
            SWAGLogger.LogDebug("MapDrawerFragment : filterCerts == null? " + (filterCerts == null));
            IMapContainer parent = FragmentBase.getParent(this, IMapContainer.class);
            if (parent != null) {
                parent.onSkillsButtonClicked(filterSkills, filterCerts);
            }
        }
    }

    /**
     * Same GPS handling as onResume, run on demand from the my-location button.
     */
    @Override
    public void onMyLocationClicked() {
        if (Utils.isGPSLocationEnabled(getActivity()))
            displayCurrentLocation();
        else if (!Prefs.getBooleanProperty(getActivity(), "shouldNotShowLocationSettings"))
            Utils.turnGPSOn(getActivity(), getChildFragmentManager(),
                    getString(R.string.swag_needs_access_location));
        else
            Toast.makeText(getActivity(), R.string.gps_off_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A GPS start centres on the device; a GPS stop repeats the prompt-or-toast choice used in
     * onResume. Events arriving without an attached activity are ignored.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        if (getActivity() == null) return;

        if (event == GpsStatus.GPS_EVENT_STARTED)
            displayCurrentLocation();
        else if (event == GpsStatus.GPS_EVENT_STOPPED) {
            if (!Prefs.getBooleanProperty(getActivity(), "shouldNotShowLocationSettings"))
                Utils.turnGPSOn(getActivity(), getChildFragmentManager(),
                        getString(R.string.swag_needs_access_location));
            else
                Toast.makeText(getActivity(), R.string.gps_off_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestClicked() {
        Utils.hideKeyboard(getActivity(), getView());
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            executeRequestGeekTask();
        }
    }

    /**
     * Sends the potential request to the server through a loader. Success posts to the handler,
     * which records the returned request id and the TimeToAccept value on the potential request
     * before passing it to the parent container. Failure runs the base handling and tells
     * uiManager the request did not go through.
     */
    private void executeRequestGeekTask() {

        requestTask = new SWAGClientAsyncLoader<Long>(getActivity(),
                FragmentBase.getParent(this, MyAsyncLoader.ILoaderHandler.class)) {

            @Override
            protected void onForceLoad() {
                uiManager.onRequestStarted();
                retry = true;
                super.onForceLoad();
            }

            @Override
            public void onSuccess(final Long result) {
                uiManager.onRequestFinished(true);
                handle.post(new Runnable() {
                    @Override
                    public void run() {
                        IMapContainer container = FragmentBase.getParent(MapFragment.this, IMapContainer.class);
                        if (container != null) {
                            SWAGApp.Instance.RequestManager.getPotentialRequest().requestId = result;
                            SWAGApp.Instance.RequestManager.getPotentialRequest().TimeToAccept = 900;
                            container.onRequestMade(SWAGApp.Instance.RequestManager.getPotentialRequest());
                        }
                    }
                });
            }

            @Override
            public void onFail(String exception, String type) {
                super.onFail(exception, type);
                uiManager.onRequestFinished(false);
            }

            // Exceptions are not thrown out of the loader: their type and message go into
            // exceptionType and exceptionMessage, and the response comes back null.
            @Override
            public ServerResponse<Long> loadInBackground() {
                ServerResponse<Long> response = null;
                try {
                    response = OrderModule.requestGeek(SWAGApp.Instance.RequestManager.getPotentialRequest());
                } catch (Exception e) {
                    if (e instanceof WebException)
                        exceptionType = ((WebException) e).type;
                    exceptionMessage = e.getMessage();
                    e.printStackTrace();
                }
                return response;
            }
        };
        requestTaskCallback = new MyLoaderCallback<>(requestTask, REQUEST_GEEK_TAG);

        // The connection is checked again here, after the check in onRequestClicked, before the
        // loader starts.
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            Loader loader = getLoaderManager().restartLoader(REQUEST_GEEK_ASYNC_LOADER, null,
                    requestTaskCallback);
            loader.forceLoad();
        }
    }

    /**
     * These forward to the parent container when online, and do nothing when offline or when no
     * parent implements IMapContainer.
     */
    @Override
    public void onSkillsButtonClicked(Long geekId, Integer numberCertificates) {
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            IMapContainer parent = FragmentBase.getParent(this, IMapContainer.class);
            if (parent != null) {
                parent.onSkillsButtonClicked(geekId, numberCertificates);
            }
        }
    }

    @Override
    public void onReviewsButtonClicked(Long geekId) {
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
            IMapContainer parent = FragmentBase.getParent(this, IMapContainer.class);
            if (parent != null) {
                parent.onReviewsButtonClicked(geekId);
            }
        }
    }

    @Override
    public void onContactGeek() {
        SWAGLogger.LogDebug("MapFragment : onContactGeek");
    }

    /**
     * Removes the listener added in onResume before the base pause runs.
     */
    @Override
    public void onPause() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        manager.removeGpsStatusListener(this);
        super.onPause();
    }

    /**
     * shown prevents a second copy while one is already open; the dialog's onDismiss resets it.
     */
    private void showNoGeeksAvailableDialog() {
        if (getActivity() != null) {
            if (!shown) {
                new NoGeeksAvailableDialogFragment().show(getChildFragmentManager(), "dialogNoGeeksAvailable");
                shown = true;
            }
        }
    }

    /**
     * Public and static, so that the fragment manager can make it again when the screen is
     * restored. It reaches the map through its parent fragment.
     */
    public static class NoGeeksAvailableDialogFragment extends DialogFragment {
        /**
         * Assumes the parent fragment is a MapFragment. Building the dialog marks it as shown on
         * the map, which stops updateAccordingToCarType from offering it again. Yes runs the map's
         * sendMail listener, and No just closes the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MapFragment map = (MapFragment) getParentFragment();
            map.noGeeksAvailableDialgShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.all_geeks_with_these_specific_filters_unavailable)
                    .setPositiveButton(R.string.yes, map.sendMail)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            Dialog dialog = builder.create();
            // Disable the dialog title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Avoid the user to dismiss the dialog by taping outside the dialog window
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Clears the map's shown flag so showNoGeeksAvailableDialog can open the dialog again.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MapFragment) getParentFragment()).shown = false;
            super.onDismiss(dialog);
        }
    }

    /**
     * Records the parameters of the search just completed. Null filter lists are replaced by empty
     * ones on the fields themselves. Needs lastShownLocation to be non-null, which the timer
     * checks before calling.
     */
    private void saveLastGeeksRequestDetails() {
        if (filterSkills == null)
            filterSkills = new ArrayList<>();
        if (filterCerts == null)
            filterCerts = new ArrayList<>();
        nearestGeeksRequestMap.put("SkillIds", filterSkills.toArray());
        nearestGeeksRequestMap.put("CertIds", filterCerts.toArray());
        nearestGeeksRequestMap.put("Lat", lastShownLocation.latitude);
        nearestGeeksRequestMap.put("Lng", lastShownLocation.longitude);
        nearestGeeksRequestMap.put("MaxPriceRate", maxPrice);
        nearestGeeksRequestMap.put("WorkPlace", workOption);
    }

    /**
     * Mails the last search to the server through OrderModule.geekNotFound. The parent fragment
     * must be a MapDrawerFragment, since it is passed as the loader's handler and later used as a
     * DrawerFragmentBase to show the confirmation message. A false result is handled as a failure
     * with no message.
     */
    DialogInterface.OnClickListener sendMail = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
                SWAGClientAsyncLoader<Boolean> sendMailLoader = new SWAGClientAsyncLoader<Boolean>(
                        getActivity(), (MapDrawerFragment) getParentFragment()) {

                    @Override
                    public ServerResponse<Boolean> loadInBackground() {
                        return OrderModule.geekNotFound(nearestGeeksRequestMap);
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        if (result) {
                            SWAGLogger.Log(MapFragment.class.getSimpleName(), "onSuccess result " + result);
                            if (getActivity() != null)
                                ((DrawerFragmentBase) getParentFragment())
                                        .showTransparentMessage(getString(R.string.we_received_your_request));
                        } else {
                            SWAGLogger.Log(MapFragment.class.getSimpleName(), "send Email failed");
                            onFail(null, null);
                        }
                    }
                };
                MyLoaderCallback<Boolean> sendMailLoaderCallback = new MyLoaderCallback<>(sendMailLoader,
                        "SendMailLoader");
                Loader loader = getLoaderManager().restartLoader(SEND_MAIL_ASYNC_LOADER, null,
                        sendMailLoaderCallback);
                loader.forceLoad();
            }
        }
    };

    /**
     * A geek chosen in the pager is selected on the map through MarkerManager.
     */
    @Override
    public void onSelectGeek(GeekOnMap geek) {
        markerManager.selectGeek(geek, getMap());
    }
}
