/*
 * Shows the map and geek panel for an accepted request, either while the geek travels to the user
 * or while the geek works. onViewCreated reads the pending request from the app's request manager
 * and builds a SelectedGeekFragment from the geek serialized as JSON. In arriving mode it starts a
 * server poll every minute. In arrived mode it fetches the total worked time and refreshes the
 * on-screen timer each minute through a Handler. onStart sets up the map markers and camera, and
 * onStop drops the map references and cancels polling. Each poll result is stored in the request
 * manager, then read back on the UI thread to move the geek marker or to ask the parent drawer
 * fragment to refresh its status.
 */
package com.cyrelor.map;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncTask;
import com.cyrelor.controls.SWAGClientActionBar;
import com.cyrelor.utils.FragmentArgs;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.IDrawerFragment;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.activities.SWAGMainActivity;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.dialogs.BadConnectionFragment;
import com.cyrelor.utils.controls.map.BaseMapDrawerFragment;
import com.cyrelor.utils.controls.map.SelectedGeekFragment;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.RequestStatus;
import com.cyrelor.utils.entities.TotalTime;
import com.cyrelor.utils.entities.WorkOptions;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.tasks.GetTotalTimeAsyncTask;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;
import com.cyrelor.utils.webserviceinteraction.WebServiceInteraction;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The mode comes from the "FragmentMode" argument string, and the pending request held by
 * SWAGApp.Instance.RequestManager supplies all displayed data.
 */
public class RequestProcessingFragment extends FragmentBase implements IActionBarContainer, GetTotalTimeAsyncTask.ITotalTimeListener
{
  //region Enums
  public enum FragmentMode
  {
    /**
     * GeekIsComing is the default; an argument string must match a constant name exactly, because
     * onCreate parses it with valueOf.
     */
    GeekIsComing, GeekHasArived
  }

  //endregion

  //region Variables & Properties

  SupportMapFragment mapFragment;
  /**
   * Assigned in onStart only when the request is Accepted or Started, and cleared in onStop, so
   * listeners must check it for null.
   */
  GoogleMap map;
  private FragmentMode mode = FragmentMode.GeekIsComing;
  SelectedGeekFragment selectedGeekFragment;
  TextView workTimer;
  TextView workStatus;
  /**
   * Set by TotalTimeReceived and read by updateTimerThread on every minute tick.
   */
  TotalTime totalTime;

  //endregion

  //region Events
  public static final String TAG = "RequestProcessingFragment";
  /**
   * Periodically polls the server for updates on the geek's position
   */
  private Timer autoUpdate;

  /**
   * Recenters on the device position, and does nothing before the map is set or while no location
   * fix is known; the button is wired only in GeekIsComing mode, where the my-location layer is
   * enabled.
   */
  private View.OnClickListener onMyLocationClicked = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if (map != null)
      {
        Location current = map.getMyLocation();
        if (current != null)
        {
          map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(current.getLatitude(), current.getLongitude())));
        }
      }
    }
  };

  /**
   * Created with the fragment on the main thread, so runnables posted here may touch workTimer
   * directly.
   */
  private Handler timerHandler = new Handler();
  private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener()
  {

    @Override
    public boolean onMarkerClick(Marker marker)
    {
      // Returning true consumes the click, so the map neither recenters on the marker nor opens an
      // info window.
      return true;
    }
  };
  //endregion

  //region Lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if ((getArguments() != null) && getArguments().containsKey("FragmentMode"))
    {
      // valueOf throws IllegalArgumentException for a string that names no constant.
      mode = FragmentMode.valueOf(getArguments().getString("FragmentMode"));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(com.cyrelor.R.layout.fragment_map_request_processing, container, false);

    mapFragment = new SupportMapFragment();
    // The commit is asynchronous, so the GoogleMap is not fetched here but later, in onStart and
    // onResume.
    getChildFragmentManager().beginTransaction().add(R.id.map_fragment, mapFragment, "map").commit();

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    Request request = SWAGApp.Instance.RequestManager.getPendingRequest();

    // Only these four statuses fill the view; for any other status, or no pending request, the
    // layout stays as inflated, with no geek panel and no polling.
    if ((request != null) && ((request.getRequestStatus() == RequestStatus.Accepted) ||
        (request.getRequestStatus() == RequestStatus.Started) ||
        (request.getRequestStatus() == RequestStatus.Paused) || (request.getRequestStatus() == RequestStatus.Resumed)))
    {
      SWAGClientActionBar actionBar = (SWAGClientActionBar)view.findViewById(R.id.action_bar);
      // The action bar forwards its button clicks to onLeftButtonClicked and onRightButtonClicked
      // below.
      actionBar.container = this;

      // Update Geek Details
      selectedGeekFragment = new SelectedGeekFragment();

      // Copies the live geek coordinates into a MapPlace on the Geek, so the JSON handed to
      // SelectedGeekFragment carries the current position.
      request.Geek.location = new MapPlace();

      request.Geek.location.latitude = request.GeekCoordinates.Latitude;
      request.Geek.location.longitude = request.GeekCoordinates.Longitude;

      String jsonGeek = new Gson().toJson(request.Geek);

      FragmentArgs.setFragmentArguments(selectedGeekFragment, "Geek", jsonGeek);

      switch (mode)
      {
        case GeekHasArived:
          FragmentArgs.setFragmentArguments(selectedGeekFragment, "FragmentMode",
              SelectedGeekFragment.FragmentMode.IsWorking.toString());
          view.findViewById(R.id.current_work_info).setVisibility(View.VISIBLE);

          workStatus = (TextView)view.findViewById(R.id.work_status);
          workTimer = (TextView)view.findViewById(R.id.work_timer);

          // Only Paused shows the pause label; Accepted, Started and Resumed all show the working
          // label.
          if (request.getRequestStatus() == RequestStatus.Paused)
          {
            workStatus.setText(R.string.pause);
          }
          else
          {
            workStatus.setText(R.string.working);
          }

          // When offline, the total time is not fetched, so TotalTimeReceived never runs and the
          // minute timer is never posted.
          if (((SWAGUtilsApp)getActivity().getApplicationContext()).checkInternetConnection(getActivity()))
          {
            GetTotalTimeAsyncTask totalTimeTask = new GetTotalTimeAsyncTask(this, getActivity(), request.requestId);
            totalTimeTask.execute();
          }
          break;
        case GeekIsComing:
          FragmentArgs.setFragmentArguments(selectedGeekFragment, "FragmentMode",
              SelectedGeekFragment.FragmentMode.AfterRequest.toString());

          View goToMyLocation = view.findViewById(R.id.go_to_my_location);
          goToMyLocation.setOnClickListener(onMyLocationClicked);
          break;
      }

      // Tells the geek panel whether the request's WorkPlace counts as remote work.
      FragmentArgs.setFragmentArguments(selectedGeekFragment, "IsWorkOptionRemote",
          WorkOptions.isRemoteWork(SWAGApp.Instance.RequestManager.getPendingRequest().WorkPlace));

      // Update view
      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      // replace swaps out any geek panel already in the container, so a recreated view does not
      // stack two panels.
      ft.replace(R.id.selected_geek_fragment, selectedGeekFragment, SelectedGeekFragment.TAG);
      ft.commit();

      // Enable timer
      switch (mode)
      {
        case GeekIsComing:
          // Only arriving mode starts the server poll; arrived mode is driven by the total-time
          // task started above.
          updateGeekDetails();
          break;
        case GeekHasArived:
          break;
      }


    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Don't allow map click once arrived
    mapFragment.getMap().getUiSettings().setAllGesturesEnabled(mode != FragmentMode.GeekHasArived);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    Request request = SWAGApp.Instance.RequestManager.getPendingRequest();

    ((SWAGUtilsApp)getActivity().getApplication()).sendTracker("Waiting for Geek");

    // Only set up the map for accepted or started requests
    if ((request != null) && ((request.getRequestStatus() == RequestStatus.Accepted) ||
        (request.getRequestStatus() == RequestStatus.Started)))
    {
      // Fetched here, after the child map fragment's transaction from onCreateView has had time to
      // run.
      map = mapFragment.getMap();

      UiSettings settings = map.getUiSettings();
      settings.setZoomControlsEnabled(false);
      settings.setRotateGesturesEnabled(false);
      settings.setMyLocationButtonEnabled(false);

      // Don't allow map click once arrived
      settings.setAllGesturesEnabled(mode != FragmentMode.GeekHasArived);

      if (mode != FragmentMode.GeekHasArived)
      {
        // The my-location layer is enabled only while waiting, and getMyLocation in
        // onMyLocationClicked depends on it.
        map.setMyLocationEnabled(true);
      }

      // The zoom is the map's maximum minus 8, so a maximum of 21 gives 13; in arriving mode the
      // bounds animation below replaces this view.
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(SWAGApp.Instance.RequestManager.getPendingRequest().sourcePlace
          .getLatLng(), map.getMaxZoomLevel() - 8));

      map.addMarker(new MarkerOptions().flat(true).draggable(false).position(request.sourcePlace.getLatLng()).icon(
          BitmapDescriptorFactory.fromResource(R.drawable.ic_pick_location_no_transparent_bottom)));

      // geekMarker is only created in this mode. While it stays null, each poll tick asks the
      // parent to refresh the status instead of moving a marker.
      if (mode == FragmentMode.GeekIsComing)
      {
        // Anchored at its center and rotated by the geek's Direction, so the icon turns about the
        // geek's position.
        geekMarker = map.addMarker(
            new MarkerOptions().flat(true).draggable(false).position(
                new LatLng(request.GeekCoordinates.Latitude, request.GeekCoordinates.Longitude)).rotation(
                (float)request.GeekCoordinates.Direction).icon(
                BitmapDescriptorFactory.fromResource(R.drawable.ic_geek_marker_basic)).anchor(0.5f, 0.5f));

        // Showing both the user location marker and the geek location marker
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        LatLng serviceLocation = request.sourcePlace.getLatLng();
        b.include(serviceLocation);
        LatLng geekLocation = new LatLng(request.GeekCoordinates.Latitude, request.GeekCoordinates.Longitude);
        b.include(geekLocation);
        // Also include the geek location mirrored around the user location,
        // so the user location stays in the center of the bounds
        b.include(new LatLng(2 * serviceLocation.latitude - geekLocation.latitude,
            (2 * serviceLocation.longitude - geekLocation.longitude)));
        // For example, a service location of (10, 20) and a geek at (11, 22) add the point (9,
        // 18), so the bounds span 9–11 by 18–22 and center on (10, 20). The animation fits these
        // bounds into half the screen width and a quarter of its height, with 10 px padding.
        LatLngBounds bounds = b.build();

        // zoom and move the map to display all the markers
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, SWAGApp.Instance.getScreenSize().widthPixels / 2,
            SWAGApp.Instance.getScreenSize().heightPixels / 4, 10));
      }

      // Applies to every marker on the map, including the source and geek markers added above.
      map.setOnMarkerClickListener(markerClickListener);
    }

    // Polling cancelled in onStop is started again here
    if (autoUpdate != null)
    {
      // On the first start in arriving mode, onViewCreated has already created the timer, so this
      // call replaces it; updateGeekDetails cancels the old timer first, so only one poll runs.
      updateGeekDetails();
    }
  }

  @Override
  public void onDestroyView()
  {
    // Stops the per-minute work timer so that it cannot write to workTimer after the view is gone.
    timerHandler.removeCallbacks(updateTimerThread);
    super.onDestroyView();
  }

  //endregion

  //region Private methods

  /**
   * Will continuously query the server and asks for geek details while we are waiting for the geek
   */
  private void updateGeekDetails() {
    SWAGLogger.Log(TAG, "updateGeekDetails <--");
    if (autoUpdate != null) // Cancels previous set if any
      autoUpdate.cancel();
    // Timer runs its task on its own background thread, so the network call happens off the UI
    // thread, and all view changes go through runOnUiThread. The first run comes after 60 s, then
    // one run every 60 s.
    autoUpdate = new Timer();
    autoUpdate.schedule(new TimerTask()
    {
      @Override
      public void run()
      {
        SWAGLogger.Log(TAG, "updateGeekDetails (TimerTask) <--");
        if (SWAGApp.Instance.checkInternetConnection(getActivity())) {
          try {
            // The token is reloaded from preferences into the static WebServiceInteraction.token
            // before each request.
            WebServiceInteraction.token = Prefs.getStringProperty(SWAGApp.Instance, "pref_last_token");
            ServerResponse<Request> serverResponse = OrderModule.getCurrentRequest();
            Request request = serverResponse.Data; // Get the current pendingRequest
            // The UI runnable below reads this result back through getPendingRequest.
            SWAGApp.Instance.RequestManager.onRequestMade(request);
          } catch (final Exception e) {
            e.printStackTrace();
            SWAGLogger.Log(TAG, "updateGeekDetails : " + exception);
            // Once the fragment is detached, getActivity returns null and the failure is only
            // logged.
            final FragmentActivity activity = getActivity();
            if (activity != null) {
              SWAGLogger.LogDebug(RequestProcessingFragment.class.getSimpleName() + "activity != null");
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // exception and type are fields written on the UI thread, and the dialog
                  // listener below reads them when it is clicked.
                  exception = e.getMessage();
                  if (e instanceof WebException) {
                    type = ((WebException) e).type;
                  } else {
                    type = null;
                  }
                  SWAGLogger.Log(MapFragment.class.getSimpleName(), "getNearbyGeeks failed: " + exception);
                  if ("Bad connection".equals(type)) {
                    // The lookup by tag keeps repeated minute-by-minute failures from stacking
                    // several bad-connection screens; one just added by another call is committed first.
                    activity.getSupportFragmentManager().executePendingTransactions();
                    if (activity.getSupportFragmentManager().findFragmentByTag(BadConnectionFragment.class.getSimpleName()) == null) {
                      ((SWAGMainActivity) activity).AddFragment(new BadConnectionFragment(),
                              BadConnectionFragment.class.getSimpleName(), true);
                    }
                  } else {
                    // Any other error shows a warning dialog; after the click, the session ends
                    // only when Utils.errorCausedLogout says so and the host is a
                    // SWAGMainActivity.
                    Utils.showWarningDialog(activity, exception, type, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        if (Utils.errorCausedLogout(type, exception, activity)) {
                          if (activity instanceof SWAGMainActivity) {
                            ((SWAGMainActivity) activity).logout();
                          }
                        }
                      }

                    });
                  }
                }
              });
            }
          }
          // Runs after both a successful and a failed fetch, so a failing tick still updates the
          // marker or asks the parent for a status refresh.
          final FragmentActivity activity = RequestProcessingFragment.this.getActivity();
          if (activity != null) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Request request = SWAGApp.Instance.RequestManager.getPendingRequest();
                if ((request != null) && (request.GeekCoordinates != null) && (geekMarker != null)) {
                  // Only the position moves; the rotation stays as set in onStart.
                  geekMarker.setPosition(new LatLng(request.GeekCoordinates.Latitude, request.GeekCoordinates.Longitude));
                } else {
                  // When there is no marker to move (arrived mode, after onStop, or no
                  // coordinates), the nearest BaseMapDrawerFragment ancestor refreshes the request
                  // status instead.
                  BaseMapDrawerFragment fragment = getParent(RequestProcessingFragment.this, BaseMapDrawerFragment.class);
                  if (fragment != null) {
                    fragment.updateRequestStatus();
                  }
                }
              }
            });
          }
        }
        SWAGLogger.Log(TAG, "updateGeekDetails (TimerTask) -->");
      }
    }, 60000L, 60000L);
    SWAGLogger.Log(TAG, "updateGeekDetails -->");
  }

  //endregion

  //region IActionBarContainer

  @Override
  public void onLeftButtonClicked()
  {
    // The drawer button is forwarded to the enclosing IDrawerFragment that getParent finds;
    // nothing happens when there is none.
    IDrawerFragment fragment = getParent(this, IDrawerFragment.class);
    if (fragment != null)
    {
      fragment.onDrawerButtonPressed();
    }
  }

  /**
   * The right action-bar button has no action here.
   */
  @Override
  public void onRightButtonClicked()
  {
  }

  //endregion

  @Override
  public void onStop()
  {
    // With geekMarker null, a tick already in flight takes the updateRequestStatus branch until
    // onStart creates a new marker.
    geekMarker = null;
    map = null;
    if (autoUpdate != null)
    {
      // The cancelled timer stays non-null, which is how onStart knows to start polling again.
      autoUpdate.cancel();
    }
    super.onStop();
  }

  @Override
  public void TotalTimeReceived(TotalTime totalTime)
  {
    // Callback from GetTotalTimeAsyncTask, started only in arrived mode, where workTimer has been
    // found.
    SWAGLogger.LogDebug("RequestProcessingFragment totalTime " + totalTime.TimeSpent);
    this.totalTime = totalTime;
    workTimer.setText(totalTime.getTotalTime());
    // When the "ridePaused" preference is true, the total is shown once and never refreshed.
    if (!Prefs.getBooleanProperty(getActivity(), "ridePaused")) timerHandler.postDelayed(updateTimerThread, 60000);
  }

  Marker geekMarker;

  @Override
  public void handleError(MyAsyncTask<?, ?> task, ServerResponse<?> response)
  {
    // Task errors are handled by SWAGClientAsyncTask.handleClientError.
    SWAGClientAsyncTask.handleClientError(task, response);
  }

  private Runnable updateTimerThread = new Runnable()
  {
    public void run()
    {
      // Reposts itself every 60 s, and only removeCallbacks in onDestroyView stops the loop.
      workTimer.setText(totalTime.getTotalTime());
      timerHandler.postDelayed(this, 60000);
    }
  };

  private String exception = null;
  private String type = null;
}
