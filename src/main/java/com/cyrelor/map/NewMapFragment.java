/*
 * Shows nearby geeks as markers on a Google map and lets the user filter them, pick one, and start
 * a request from the map's center. Camera changes drive the data flow: each change records the
 * center and the far-right corner, looks up the center's address and, outside Zoomed mode,
 * restarts a java.util.Timer that queries nearby geeks at once and then every minute on its own
 * thread, posting marker, label and camera updates back to the UI thread. The mode field switches
 * between the general map, the geek pager or single card, and a zoomed request view; setMode swaps
 * panels and action bar buttons. Filters (skills, certificates, max price, work option) live in
 * fields and are persisted to preferences. The parameters of the last successful query are kept
 * for the no-geeks email. lastShownLocation, mode and the marker manager are read from both the
 * timer thread and UI callbacks.
 */
package com.cyrelor.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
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
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.controls.dialogs.BadConnectionFragment;
import com.cyrelor.utils.controls.map.LoadingFragment;
import com.cyrelor.utils.controls.map.NewBaseMapFragment;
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
 * Acts as the map's action bar container, address-lookup callback, UI-manager host, geek-details
 * container, GPS listener and pager selection listener, so most of its public methods are
 * callbacks from those collaborators.
 */
public class NewMapFragment extends NewBaseMapFragment implements IActionBarContainer, IAddressDetectedCallback,
		MapFragmentUIManager.IMapFragment, SelectedGeekFragment.IGeekDetailsContainer,
		LocationListener, SelectedGeekFragment.IGeekInterviewProvider, OnSelectGeekListener, View.OnClickListener {
	public static final String TAG = "NewMapFragment";

	/**
	 * Loader ids passed to restartLoader. Restarting an id replaces the previous loader of that
	 * kind, so at most one request of each kind is in flight.
	 */
	public static final int GET_SELECTED_GEEK_TIME_ASYNC_LOADER = 1;
	public static final String GET_SELECTED_GEEK_TIME_TAG = "GetSelectedGeekTimeLoader";
	public static final int GET_NEAREST_GEEK_TIME_ASYNC_LOADER = 2;
	public static final String GET_NEAREST_GEEK_TIME_TAG = "GetNearestGeekTimeLoader";
	public static final int SEND_MAIL_ASYNC_LOADER = 3;
	public static final String SEND_MAIL_TAG = "SendMailLoader";
	/**
	 * Static, so it holds the layout inflated most recently by any instance. setMode finds its
	 * panels through this field rather than through getView().
	 */
	static private View view;

	SWAGActionBar actionBar;
	/**
	 * Set by displayCustomLocation(MapPlace). onAddressFound prefers it over the geocoded address
	 * when the camera settles within 0.01 degrees of it, then clears it.
	 */
	MapPlace customMapPlace;

	/**
	 * Selected skill and certificate ids. Null and empty both mean no filter, and
	 * saveLastGeeksRequestDetails turns null into an empty list.
	 */
	private ArrayList<Long> filterCerts;
	private ArrayList<Long> filterSkills;

	GetAddressByPositionTask getAddressTask;

	MyLoaderCallback<Long> getNearestGeekTimeCallback;
	MyAsyncLoader<Long> getNearestGeekTimeTask;
	MyLoaderCallback<Long> getSelectedGeekTimeCallback;
	MyAsyncLoader<Long> getSelectedGeekTimeTask;
	private TextView nearestGeekTextView;
	private TextView noGeekAvailableTextView;
	/**
	 * Set when the no-geeks dialog is created and never cleared in this class, so that dialog
	 * appears at most once per fragment instance. noGeeksAvailableShown below only blocks a second
	 * copy while one is open.
	 */
	private boolean noGeeksAvailableDialgShown;
	private Button requestGeekButton;
	/**
	 * Chooses the single geek card (SelectedGeekFragment) over the pager of all geeks, both when a
	 * marker is tapped and when a selection is closed.
	 */
	private boolean showSingleGeek = false;

	MarkerManager markerManager = new MarkerManager();
	MapFragmentUIManager uiManager = new MapFragmentUIManager(this);

	private ProgressDialog mConnectionProgressDialog;
	/**
	 * Cleared whenever a filter changes. The next geek result then fits the camera to the geeks
	 * and sets this back to true, so each filter change zooms only once.
	 */
	private boolean isZoomedAfterFilterApply = true;
	private Mode mode = Mode.General;
	/**
	 * Zoom saved when entering Zoomed mode. -1 means none, and returning to General restores it
	 * only when it is zero or more.
	 */
	private float rememberedZoomLevel = -1f;
	private int maxPrice = 100;
	private int workOption = WorkOptions.Both.getValue();

	/**
	 * True only until the first marker update after the view is created; that update centers the
	 * camera on the markers' bounds once.
	 */
	boolean shouldZoomOut = true;
	private String exception = null;
	private String type = null;
	/**
	 * Parameters of the last query that did not throw, sent by the no-geeks email. While it is
	 * empty the no-geeks dialog is not offered.
	 */
	private Map<String, Object> nearestGeeksRequestMap = new HashMap<String, Object>();
	private boolean noGeeksAvailableShown = false;

	@Override
	public void onClick(View v) {
		// Only the my-location button registered at the end of onViewCreated is handled here.
		switch(v.getId()) {

			case R.id.forgot_password_btn:
				onMyLocationClicked();

				break;
		}
	}

	/**
	 * General shows the browsing panel, GeekDetails adds the geek pager or card over it, and
	 * Zoomed shows the request panel with the polling timer cancelled on entry.
	 */
	public enum Mode {
		General,
		Zoomed,
		GeekDetails
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fresh map fragment is placed into the layout on every view creation and stored in the
		// base-class field. commitAllowingStateLoss lets this go through even if state was already
		// saved.
		view = inflater.inflate(R.layout.fragment_custom_dialog, container, false);
		mapFragmen = new SupportMapFragment();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.password_edit, mapFragmen);
		transaction.commitAllowingStateLoss();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the map fragment from the activity's manager when the view goes away without the
		// activity finishing; when finishing, the activity's own teardown handles it.
		SupportMapFragment f = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.group_cert_tv);
		if (f != null
				&& !getActivity().isFinishing())
			getActivity().getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
	}

	@Override
	public void onStart() {
		super.onStart();
		((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Home");
		Utils.hideKeyboard(getActivity(), getView());
	}

	@Override
	public void onResume() {
		super.onResume();
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// GPS updates every 1000 ms or 10 m register this listener so that onProviderEnabled and
		// onProviderDisabled fire. onLocationChanged ignores the fixes, and onPause removes the
		// registration.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);

		// Without GPS this opens the settings prompt, or only shows a toast if the opt-out
		// preference is set. With GPS it recenters only while location tracking is on.
		if (!Utils.isGPSLocationEnabled(getActivity())) {
			if (!Prefs.getBooleanProperty(getActivity(), "shouldNotShowLocationSettings")) {
				Utils.turnGPSOn(getActivity(), getChildFragmentManager(), getString(R.string.gps_network_not_enabled));
			} else {
				Toast.makeText(getActivity(), R.string.other, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (trackCurrentLocation) {
				displayCurrentLocation();
			}
		}
	}

	/**
	 * Both panels get a touch listener that returns true, which consumes every touch on them so
	 * touches do not fall through to the map underneath.
	 */
	private void turnOffTouchOutsideMap(View view) {
		view.findViewById(R.id.ivPrevGeek).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		view.findViewById(R.id.care).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Created once here and reused by showProgressDialog and hideProgressDialog, so it must
		// exist before onInterviewRequest can run.
		mConnectionProgressDialog = new ProgressDialog(getActivity());
		mConnectionProgressDialog.setCanceledOnTouchOutside(false);

		turnOffTouchOutsideMap(view);
		actionBar = (SWAGActionBar) view.findViewById(R.id.action_bar);
		actionBar.container = this;
		// The UI manager receives both the general panel and the zoomed panel; setMode toggles
		// their visibility later.
		uiManager.onGeneralMapViewCreated(view.findViewById(R.id.ivPrevGeek));
		uiManager.setZoomedMapView(view.findViewById(R.id.care));
		uiManager.onZoomedMapViewCreated();

		nearestGeekTextView = (TextView) view.findViewById(R.id.vpGeeks);
		noGeekAvailableTextView = (TextView) view.findViewById(R.id.separator);
		requestGeekButton = (Button) view.findViewById(R.id.show_password_btn);
		// The main request button passes null, so any marker selection is dropped and the request
		// covers the whole map area with the current filters.
		requestGeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRequestGeek(null);
			}
		});

		// Stored filters are loaded before the first query so that askForGeeks already uses them,
		// and the filter button's bold state matches.
		getFiltersFromPrefs();
		setFilterSkillBtnBoldIfNeeded();

		shouldZoomOut = true;

		// The loading overlay goes into the placeholder. The timer's UI runnable or the
		// nearest-time loader removes it by tag.
		Fragment emptyFragment = new LoadingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("arg_text_loading", getString(R.string.remove));
		emptyFragment.setArguments(bundle);

		AddFragment(emptyFragment, "LoadingFragment", true, 0, 0, 0, 0);
		askForGeeks();

		// Shown while the preference flag is set; the dialog's OK button clears the flag, so it
		// stops appearing after one acknowledgement.
		if (getActivity() != null && Prefs.getBooleanProperty(getActivity(), "shouldShowHelpDialog")) {
			dialogWelcome();
		}

		view.findViewById(R.id.forgot_password_btn).setOnClickListener(this);
	}

	void dialogWelcome() {
		new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				return new AlertDialog.Builder(getActivity())
						.setMessage(R.string.msg_welcome)
						.setTitle(R.string.google_sign_up_title)
						.setPositiveButton(getString(android.R.string.ok).toUpperCase(),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										if (getActivity() != null) {
											Prefs.clearPreferences(getActivity(), "shouldShowHelpDialog");
										}
									}
								})
						.create();
			}
		}.show(getChildFragmentManager(), "dialogWelcome");
	}

	/**
	 * Replaces whatever sits in the placeholder container with the given fragment under the tag,
	 * so only one overlay lives there at a time. The four ints are the enter, exit, pop-enter and
	 * pop-exit animations; 0 means none.
	 */
	public void AddFragment(Fragment fragment, String tag, boolean addToBackStack, int enter, int exit, int popEnter, int popExit) {
		FragmentManager fm = this.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(enter, exit, popEnter, popExit);
		ft.replace(com.cyrelor.utils.R.id.fragment_place_holder, fragment, tag);

		ft.commitAllowingStateLoss();
	}

	/**
	 * Does nothing when no fragment has the tag, so repeated removals of the loading overlay after
	 * it is gone have no effect.
	 */
	public void RemoveFragment(String tag) {
		FragmentManager fm = this.getChildFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);

		if (fragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			ft.commitAllowingStateLoss();
		}

	}

	/**
	 * Restarts geek polling. The UI is put in its loading state, any previous timer is cancelled
	 * so only one polls, and a new timer runs the query immediately and then every minute. A
	 * nearest-geek-time loader is also built each call, but it is only started when a single geek
	 * card is visible and the pending request is not remote work.
	 */
	private void askForGeeks() {
		SWAGLogger.Log(TAG, "askForGeeks <--");

		uiManager.onGeeksLoadStarted();
		requestGeekButton.setVisibility(View.INVISIBLE);
		nearestGeekTextView.setVisibility(View.INVISIBLE);
		noGeekAvailableTextView.setVisibility(View.GONE);

		if (autoUpdate != null) {
			autoUpdate.cancel();
		}

		autoUpdate = new Timer();
		autoUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				SWAGLogger.Log(TAG, "askForGeeks (TimerTask) <--");

				if (SWAGApp.getInstance().checkInternetConnection(getActivity())) {
					// The search radius is the distance in metres from the last camera center to
					// the far-right corner of the visible region, so it grows as the user zooms
					// out. Before the first camera change there is no corner, and 0 is sent.
					float[] results = new float[1];
					if (rightCornerLocation != null) {
						android.location.Location.distanceBetween(lastShownLocation.latitude, lastShownLocation.longitude,
								rightCornerLocation.latitude, rightCornerLocation.longitude, results);
						SWAGLogger.Log("Measure distance", "pointer lat: " +
								String.valueOf(lastShownLocation.latitude) + " pointer lng: " +
								String.valueOf(lastShownLocation.longitude) +
								" right corner lat: " + String.valueOf(rightCornerLocation.latitude) +
								" right corner lng: " + String.valueOf(rightCornerLocation.longitude) +
								" | distance = " + String.valueOf(results[0]));
					} else {
						results[0] = 0;
					}

					// Captured before the blocking network call; UI work is posted only if the
					// fragment is still attached at that point.
					final FragmentActivity activity = getActivity();

					if (lastShownLocation != null) {
						try {
							// Runs on the timer thread. A failure is reported through
							// showExeption, which switches to the UI thread, and the request
							// details are saved only when the query did not throw.
							markerManager.getNearbyGeeks(lastShownLocation, results[0], maxPrice, workOption, filterSkills, filterCerts);
							saveLastGeeksRequestDetails();
						} catch (final Exception e) {
							e.printStackTrace();
							showExeption(e);
						}
					} else {
						SWAGLogger.LogDebug("Last location null");
					}

					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// In details mode the pager is rebuilt only when the geek list
								// changed. Lists of the same size with the same ids in the same
								// order leave it alone. For example, old ids [3, 7] and new ids
								// [3, 9] differ at index 1 and reopen it, while an empty new list
								// just closes it.
								if (mode == Mode.GeekDetails) {
									Gson gson = new Gson();
									String jsonGeeks = gson.toJson(markerManager.geeksOnMap);

									if (getActivity() != null) {
										Fragment fragment =
												getChildFragmentManager().findFragmentByTag(GeeksViewPagerFragment.TAG);
										// With no pager showing, one is opened from scratch with
										// the current geeks and selection.
										if(fragment != null && fragment instanceof  GeeksViewPagerFragment) {
											String existingGeeksJSON = ((GeeksViewPagerFragment) fragment).getGeeksJSON();
											// The pager keeps its geeks only as JSON, so they are
											// parsed back into a list to compare ids.
											Type ArrayListOfGeekOnMapClass = new TypeToken<ArrayList<GeekOnMap>>() {
											}.getType();
											List<GeekOnMap> existingGeeks = gson.fromJson(existingGeeksJSON, ArrayListOfGeekOnMapClass);

											if( markerManager.geeksOnMap.size() != 0) {
												if (existingGeeks.size() == markerManager.geeksOnMap.size()) {
													for (int ixGeek = 0; ixGeek < existingGeeks.size(); ++ixGeek) {
														if (existingGeeks.get(ixGeek).Id != markerManager.geeksOnMap.get(ixGeek).Id) {
															closeSelectedGeeks();
															openGeeksInfo(jsonGeeks, markerManager.selectedGeekId,
																	workOption == WorkOptions.Remote.getValue() ? true : false);
															break;
														}
													}
												} else {
													closeSelectedGeeks();
													openGeeksInfo(jsonGeeks, markerManager.selectedGeekId,
															workOption == WorkOptions.Remote.getValue() ? true : false);
												}
											} else {
												closeSelectedGeeks();
											}
										} else {
											closeSelectedGeeks();
											openGeeksInfo(jsonGeeks, markerManager.selectedGeekId,
													workOption == WorkOptions.Remote.getValue() ? true : false);
										}
									}
								}

								// Outside Zoomed mode the markers are redrawn and the camera may
								// be fitted after a filter change. Details are closed when nothing
								// is left to show or nothing is selected.
								if (mode != Mode.Zoomed) {
									updateViewWithGeeks();
									zoomToAllNearestGeeks();

									if ((!markerManager.hasGeeksAvailable() || !markerManager.isSomeGeekSelected()) && mode == Mode.GeekDetails) {
										closeSelectedGeek();
									}
								}

								// Reached only when the connectivity check passed. While offline
								// the overlay stays until a later tick finds a connection.
								RemoveFragment("LoadingFragment");
							}
						});
					}
				}
				SWAGLogger.Log(TAG, "askForGeeks (TimerTask) -->");
			}
		}, 0, 60 * 1000);

		// Looked up once here; the loader callbacks below update this same card instance.
		final SelectedGeekFragment fragment =
				(SelectedGeekFragment) getChildFragmentManager().findFragmentByTag(SelectedGeekFragment.TAG);

		// Asks the server for the time to the nearest geek, or to the selected geek when one is
		// selected, measured from the last camera center.
		getNearestGeekTimeTask = new MyAsyncLoader<Long>(SWAGApp.getInstance(),
				FragmentBase.getParent(this, MyAsyncLoader.ILoaderHandler.class)) {
			@Override
			public ServerResponse<Long> loadInBackground() {
				return OrderModule
						.getTimeToNearestGeek(lastShownLocation, markerManager.isSomeGeekSelected() ?
								Long.valueOf(markerManager.selectedGeekId) : null);
			}

			@Override
			public void onSuccess(Long result) {
				if (fragment != null && fragment.isVisible()) {
					fragment.updateTime(result);
				}

				RemoveFragment("LoadingFragment");
			}

			// Failure is routed to onSuccess(null), so the card receives a null time and the
			// loading overlay is still removed.
			@Override
			public void onFail(String exception, String type) {
				onSuccess(null);
			}
		};

		if (fragment != null && fragment.isVisible() &&
				!WorkOptions.isRemoteWork(SWAGApp.getInstance().RequestManager.getPotentialRequest().WorkPlace)) {
			getNearestGeekTimeCallback = new MyLoaderCallback<Long>(getNearestGeekTimeTask, GET_NEAREST_GEEK_TIME_TAG);
			Loader loader = getLoaderManager().restartLoader(GET_NEAREST_GEEK_TIME_ASYNC_LOADER, null, getNearestGeekTimeCallback);
			loader.forceLoad();
		}

		SWAGLogger.Log(TAG, "askForGeeks -->");
	}

	@Override
	public void onDetach() {
		// Cancels the pending address lookup and the nearest-time loader so their callbacks do not
		// reach a detached fragment.
		markerManager.finalize();
		Utils.cancelTask(getAddressTask);
		getLoaderManager().destroyLoader(GET_NEAREST_GEEK_TIME_ASYNC_LOADER);
		super.onDetach();
	}

	@Override
	public boolean closeSelectedGeek() {
		boolean closeSelectedGeek;

		if (showSingleGeek) {
			closeSelectedGeek = super.closeSelectedGeek();
		} else {
			closeSelectedGeek = super.closeSelectedGeeks();
		}

		if (closeSelectedGeek) {
			markerManager.onGeekDeselected();
			setMode(Mode.General);
		}
		return closeSelectedGeek;
	}

	/**
	 * Called on the timer thread after a query that did not throw. The lists are stored as arrays,
	 * and null filters are first replaced with empty lists in the fields themselves.
	 */
	private void saveLastGeeksRequestDetails() {
		if (this.filterSkills == null) {
			this.filterSkills = new ArrayList<Long>();
		}
		if (this.filterCerts == null) {
			this.filterCerts = new ArrayList<Long>();
		}

		nearestGeeksRequestMap.put("SkillIds", this.filterSkills.toArray());
		nearestGeeksRequestMap.put("CertIds", this.filterCerts.toArray());
		nearestGeeksRequestMap.put("Lat", this.lastShownLocation.latitude);
		nearestGeeksRequestMap.put("Lng", this.lastShownLocation.longitude);
		nearestGeeksRequestMap.put("MaxPriceRate", this.maxPrice);
		nearestGeeksRequestMap.put("WorkPlace", this.workOption);

	}

	/**
	 * Acts only after a filter change, while isZoomedAfterFilterApply is false. For each geek with
	 * a location, the bounds grow by that geek and the device position, a fitting zoom level is
	 * computed, and the camera animates to it. The camera centers on the device when its location
	 * is known and otherwise keeps its target. The flag is then set so that later ticks leave the
	 * camera alone.
	 */
	private void zoomToAllNearestGeeks() {
		if (!isZoomedAfterFilterApply && markerManager.geeksOnMap != null) {
			LatLngBounds.Builder b = new LatLngBounds.Builder();
			int counter = 0;
			for (GeekOnMap geekOnMap : markerManager.geeksOnMap) {
				if (geekOnMap.location != null) {
					counter++;
					b.include(geekOnMap.location.getLatLng());
					if (counter != 0) {
						Location myLocation = null;
						if (googleMap != null) {
							myLocation = googleMap.getMyLocation();
							if (myLocation != null) {
								b.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
							}
						}

						LatLngBounds bounds = b.build();
						LatLng ne = bounds.northeast;
						LatLng sw = bounds.southwest;
						// The screen's pixel size stands in for the map size when computing the
						// fitting zoom.
						int zoomLevel = getBoundsZoomLevel(ne, sw, SWAGApp.getInstance().getScreenSize().widthPixels, SWAGApp.getInstance().getScreenSize().heightPixels);
						if (googleMap != null) {
							CameraUpdate zoom;
							if (myLocation != null) {
								zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), zoomLevel);
							} else {
								zoom = CameraUpdateFactory.zoomTo(zoomLevel);
							}

							// One-shot listener that removes itself, recenters at the reached zoom
							// (on the map's own location, else the fused last location, else the
							// reached target), then restores the regular camera listener.
							googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
								@Override
								public void onCameraChange(CameraPosition cameraPosition) {
									Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
									googleMap.setOnCameraChangeListener(null);
									if (googleMap.getMyLocation() != null) {
										LatLng latLng = new LatLng(googleMap.getMyLocation().getLatitude(), googleMap.getMyLocation().getLongitude());
										animateCamera(latLng, cameraPosition.zoom);
									} else {
										if (location != null) {
											LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
											animateCamera(latLng, cameraPosition.zoom);
										} else {
											animateCamera(cameraPosition.target, cameraPosition.zoom);
										}
									}
									googleMap.setOnCameraChangeListener(createOnCameraChangeListener());
								}
							});
							googleMap.animateCamera(zoom);
							isZoomedAfterFilterApply = true;
						}
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * Fits a bounding box to the screen in Mercator terms. Each axis's span becomes a fraction of
	 * the world: longitude over 360 degrees, and latitude as a difference of Mercator y over pi.
	 * The zoom is the largest value at which that fraction fits the screen, with 256 px for the
	 * whole world at zoom 0. Example: a 0.01 degree longitude span on a 1080 px wide screen gives
	 * 0.01/360 ≈ 2.78e-5 and log2(1080/256/2.78e-5) ≈ 17.2, which truncates to 17. The result is
	 * capped at 19, and a single point gives infinite zoom on both axes and so returns 19.
	 */
	public static int getBoundsZoomLevel(LatLng northeast, LatLng southwest, int width, int height) {
		double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;
		double lngDiff = northeast.longitude - southwest.longitude;
		// A negative difference means the box crosses the antimeridian. For example, northeast 10
		// and southwest 170 give -160 + 360 = 200 degrees.
		double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;
		double latZoom    = zoom(height, 256, latFraction);
		double lngZoom    = zoom(width, 256, lngFraction);
		double zoom       = Math.min(Math.min(latZoom, lngZoom), 19);
		return (int) zoom;
	}

	/**
	 * Base-2 log of how many times a world worldPx wide must double before the given fraction of
	 * it spans mapPx.
	 */
	private static double zoom(double mapPx, double worldPx, double fraction) {
		return Math.log(mapPx / worldPx / fraction) / Math.log(2);
	}

	/**
	 * Mercator y for a latitude, 0.5·ln((1+sin)/(1−sin)), clamped to ±pi and halved. At 90 degrees
	 * sin is 1, the quotient is infinite, and the clamp yields pi/2.
	 */
	private static double latRad(double lat) {
		double sin = Math.sin(lat * Math.PI / 180);
		double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
		return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
	}

	/**
	 * Builds the no-geeks dialog only while attached. The show override and onDismiss keep a
	 * second copy from stacking while one is open. The positive button sends the no-geeks email
	 * and the negative button only dismisses.
	 */
	private void showNoGeeksAvailableDialog() {
		if (getActivity() != null)
			new DialogFragment() {
				@Override
				public void show(FragmentManager manager, String tag) {
					if (!noGeeksAvailableShown) {
						super.show(manager, tag);
						noGeeksAvailableShown = true;
					}
				}

				@Override
				public void onDismiss(DialogInterface dialog) {
					noGeeksAvailableShown = false;
					super.onDismiss(dialog);
				}

				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					noGeeksAvailableDialgShown = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					builder.setMessage(R.string.no_geeks_available_msg).setPositiveButton(R.string.client_not_found, sendMail)
							.setNegativeButton(R.string.geek_not_found, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User cancelled the dialog
								}
							});
					// Create the AlertDialog object and return it
					Dialog dialog = builder.create();
					// Set on the freshly created dialog before it is shown, so no title area is
					// added and outside taps do not dismiss it.
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setCanceledOnTouchOutside(false);
					return dialog;
				}
			}.show(getChildFragmentManager(), "dialogNoGeeksAvailable");
	}

	/**
	 * Positive button of the no-geeks dialog. When online, it posts nearestGeeksRequestMap through
	 * a loader handled by the parent drawer fragment and shows a confirmation message on a true
	 * result.
	 */
	DialogInterface.OnClickListener sendMail = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			if (SWAGApp.getInstance().checkInternetConnection(getActivity())) {
				MyAsyncLoader<Boolean> sendMailLoader = new MyAsyncLoader<Boolean>(getActivity(),
						(MapDrawerFragment) NewMapFragment.this.getParentFragment()) {
					@Override
					public ServerResponse<Boolean> loadInBackground() {
						return OrderModule.geekNotFound(nearestGeeksRequestMap);
					}

					@Override
					public void onSuccess(Boolean result) {
						if (result) {
							SWAGLogger.Log(NewMapFragment.class.getSimpleName(), String.format("onSuccess result %s", true));
							if (getActivity() != null) {
								((DrawerFragmentBase) getParentFragment()).showTransparentMessage(getString(R.string.get_a_quote_caps));
							}
						} else {
							SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "send Email failed");
							// A false result is treated like a failure with no message or type.
							onFail(null, null);
						}
					}
				};
				MyLoaderCallback<Boolean> sendMailLoaderCallback = new MyLoaderCallback<Boolean>(sendMailLoader, SEND_MAIL_TAG);

				// Reusing SEND_MAIL_ASYNC_LOADER replaces any email request still running, and
				// forceLoad starts it at once.
				Loader loader = getLoaderManager().restartLoader(SEND_MAIL_ASYNC_LOADER,
				  null, sendMailLoaderCallback);
				loader.forceLoad();
			}
		}
	};


	/**
	 * Redraws the markers, then sets the arrival label, the no-geeks text and the request button
	 * from the marker manager's result. It only touches the panels outside Zoomed mode.
	 */
	void updateViewWithGeeks() {
		LatLngBounds newBounds = markerManager.updateMarkersList(googleMap);

		// Centers once after view creation. The change listener is detached while the animation is
		// started and a fresh one is attached afterwards.
		if (newBounds != null && shouldZoomOut && googleMap != null) {
			googleMap.setOnCameraChangeListener(null);
			LatLng center = newBounds.getCenter();
			animateCamera(center);
			googleMap.setOnCameraChangeListener(createOnCameraChangeListener());
		}
		shouldZoomOut = false;

		if (mode != Mode.Zoomed) {
			if (markerManager.hasGeeksAvailable()) {
				uiManager.showSomeGeekAvailableIn(markerManager.minimalArrivalTime());
				if (uiManager.isWorkOptionRemote()) {
					nearestGeekTextView.setVisibility(View.GONE);
				} else {
					nearestGeekTextView.setVisibility(View.VISIBLE);
				}
				noGeekAvailableTextView.setVisibility(View.GONE);

				// A zero minimal arrival time hides the label instead of formatting zero minutes.
				if (markerManager.minimalArrivalTime() == 0) {
					nearestGeekTextView.setVisibility(View.INVISIBLE);
				} else {
					if (!uiManager.isWorkOptionRemote()) {
						nearestGeekTextView.setVisibility(View.VISIBLE);
					}
					nearestGeekTextView.setText(Html.fromHtml(String.format(
							SWAGApp.getInstance().getString(R.string.skills_btn_text),
							Utils.formatMinToHoursString(markerManager.minimalArrivalTime()))));
				}
				// The request button appears only with no marker selected, since a selected geek
				// is requested from its own card or pager.
				if (!markerManager.isSomeGeekSelected()) {
					requestGeekButton.setVisibility(View.VISIBLE);
				}
			} else {
				uiManager.showNoGeeksAvailable();
				requestGeekButton.setVisibility(View.INVISIBLE);
				if (uiManager.isWorkOptionRemote()) {
					nearestGeekTextView.setVisibility(View.GONE);
				} else {
					nearestGeekTextView.setVisibility(View.VISIBLE);
				}
				noGeekAvailableTextView.setVisibility(View.VISIBLE);
				noGeekAvailableTextView.setText(R.string.first_map_opening_help);
				// In the no-geeks branch the label always ends up INVISIBLE, whatever the remote
				// check above set.
				nearestGeekTextView.setVisibility(View.INVISIBLE);
				// Offered only when a query has succeeded and the dialog has not been created
				// before in this fragment.
				if (!noGeeksAvailableDialgShown && !nearestGeeksRequestMap.isEmpty()) {
					showNoGeeksAvailableDialog();
				}
			}
		}
	}

	/**
	 * Opens the pager over all geeks, passing them as JSON together with the selected id and the
	 * remote flag. The pager reports swipes back through onSelectGeek.
	 */
	private void openGeeksInfo(String jsonGeeks, long selectedGeekId, boolean isRemote) {
		SWAGLogger.Log("NewMapFragment", "openGeeksInfo selectedGeekId " + selectedGeekId);
		SWAGLogger.Log("NewMapFragment", "openGeeksInfo jsonGeeks " + jsonGeeks);

		GeeksViewPagerFragment fragment = new GeeksViewPagerFragment();
		FragmentArgs.setFragmentArguments(fragment, "Geeks", jsonGeeks);
		FragmentArgs.setFragmentArguments(fragment, "GeekId", selectedGeekId);
		FragmentArgs.setFragmentArguments(fragment, "IsWorkOptionRemote", isRemote);
		fragment.setOnSelectGeekListener(this);

		// commit() is used here, so the transaction runs only while resumed, when state cannot
		// have been saved. Otherwise it is skipped with a log, yet the mode still becomes
		// GeekDetails.
		if (isResumed()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.text_under_logo_red, fragment, GeeksViewPagerFragment.TAG);
			ft.commit();
		} else {
			SWAGLogger.Log(NewBaseMapFragment.class.getSimpleName(), "MapFragment not resumed");
		}

		setMode(Mode.GeekDetails);
		requestGeekButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Turns a failed call into UI feedback on the UI thread and stores the message and web error
	 * type in fields for the dialog callback. An unknown host maps to a string resource, and other
	 * exceptions use their own message.
	 */
	private void showExeption(final Exception e) {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "getGeeks failed: activity == null");
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (e instanceof UnknownHostException) {
						exception = getString(R.string.ignore);
					} else {
						exception = e.getMessage();
					}

					if (e instanceof WebException) {
						type = ((WebException) e).type;
					} else {
						type = null;
					}

					SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "getGeeks failed: " + exception + " exception = " + e.getClass().toString());

					// An exception without a message shows nothing at all.
					if (exception != null) {
						// The bad-connection type shows the full-screen fragment, added only when
						// none is present by tag. Every other error gets a warning dialog whose
						// button may log the user out.
						if (type == "Bad connection") {
							FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
							if (supportFragmentManager.findFragmentByTag(
									BadConnectionFragment.class.getSimpleName()) == null) {
								((SWAGMainActivity) activity).AddFragment(new BadConnectionFragment(),
										BadConnectionFragment.class.getSimpleName(), true);
							}
						} else {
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
				}
			});
		}
	}

	/**
	 * Restores persisted filters. Each value is applied only when present and meaningful, so
	 * missing or empty preferences keep the defaults.
	 */
	public void getFiltersFromPrefs() {
		// A local variable that shadows the field. Only a stored value above zero is handed to the
		// UI manager, and the maxPrice field itself is not assigned here.
		int maxPrice = Prefs.getIntProperty(getActivity(), "filterMaxPrice");
		if (maxPrice > 0) {
			uiManager.setMaxPrice(maxPrice);
		}

		if (Prefs.containsProperty(getActivity(), "workOptionsFilter")) {
			workOption = Prefs.getIntProperty(getActivity(), "workOptionsFilter");
			uiManager.setWorkOption(workOption);
		}

		// The lists are stored as JSON. A missing key, JSON null or an empty list all leave the
		// field unchanged.
		ArrayList<Long> skills = new Gson().fromJson(Prefs.getStringProperty(getActivity(), "filterSkills"),
				new TypeToken<ArrayList<Long>>() {
				}.getType());
		if (skills != null && !skills.isEmpty()) {
			filterSkills = skills;
		}
		ArrayList<Long> certs = new Gson().fromJson(Prefs.getStringProperty(getActivity(), "filterCerts"),
				new TypeToken<ArrayList<Long>>() {
				}.getType());
		if (certs != null && !certs.isEmpty()) {
			filterCerts = certs;
		}
	}

	/**
	 * Applies new skill and certificate filters: the flag is cleared so the next result zooms to
	 * fit, the lists are persisted, the button's bold state is refreshed, and the query restarts
	 * behind the loading overlay.
	 */
	public void setFilterSkillsAndCerts(ArrayList<Long> selectedSkillsIds, ArrayList<Long> selectedCertsIds) {
		isZoomedAfterFilterApply = false;

		saveFilterSkills(selectedSkillsIds);
		saveFilterCerts(selectedCertsIds);
		setFilterSkillBtnBoldIfNeeded();

		Fragment emptyFragment = new LoadingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("arg_text_loading", getString(R.string.remove));
		emptyFragment.setArguments(bundle);
		AddFragment(emptyFragment, "LoadingFragment", true, 0, 0, 0, 0);
		askForGeeks();
	}

	/**
	 * Bold means at least one skill or certificate is selected; null and empty lists count as
	 * unfiltered.
	 */
	private void setFilterSkillBtnBoldIfNeeded() {
		boolean isFiltered = (filterSkills != null && !filterSkills.isEmpty()) || (filterCerts != null && !filterCerts.isEmpty());
		uiManager.setFilterSkillBtnBold(isFiltered);
	}

	/**
	 * Marker taps open details, either as a single card with details fetched from the server or as
	 * the pager over all current geeks.
	 */
	protected GoogleMap.OnMarkerClickListener createMarkerClickListener() {
		return new SingleMarkerClickListener() {
			@Override
			public void onSingleMarkerClick(Marker marker) {
				SWAGLogger.Log("NewMapFragment", "onMarkerClick <--");
				((SWAGUtilsApp) getActivity().getApplication()).sendEvent(
						com.cyrelor.utils.R.string.request_geek_category,
						com.cyrelor.utils.R.string.view_geek_profile_action
				);

				// Any previous selection is closed first through the back logic, so the details
				// that open belong to the new marker.
				if (markerManager.currentlySelectedGeek != null) {
					onBackPressed();
				}

				markerManager.onMarkerClick(marker);

				final GeekOnMap geek = markerManager.getSelectedGeek();

				if (showSingleGeek) {
					// The details call blocks, so it runs on a plain thread. The marker's
					// TimeToArrive is copied onto the fetched geek, and the UI work is posted back
					// only while attached.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								final GeekOnMap geekWithDetails = GeekModule.getGeekDetails(geek.Id);
								geekWithDetails.TimeToArrive = geek.TimeToArrive;
								final String jsonGeek = new Gson().toJson(geekWithDetails);

								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												askForNearestGeek();
												opengeekInfo(jsonGeek, geekWithDetails.workOption ==
														WorkOptions.Remote.getValue());
											} catch (Exception e) {
												e.printStackTrace();
												showExeption(e);
											}
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
								showExeption(e);
							}
						}
					}).start();
				} else {
					String jsonGeeks = new Gson().toJson(markerManager.geeksOnMap);
					openGeeksInfo(jsonGeeks, markerManager.selectedGeekId,
							workOption == WorkOptions.Remote.getValue());
				}
				SWAGLogger.Log("NewMapFragment", "onMarkerClick -->");
			}

		};
	}

	/**
	 * Opens the single geek card. It counts as remote when the work-option filter is Remote or the
	 * geek itself works remotely, and it commits only while resumed.
	 */
	private void opengeekInfo(String jsonGeek, boolean isGeekRemote) {
		SWAGLogger.Log("NewMapFragment", "opengeekInfo isGeekRemote " + isGeekRemote);

		setMode(Mode.GeekDetails);

		SelectedGeekFragment fragment = new SelectedGeekFragment();
		FragmentArgs.setFragmentArguments(fragment, "Geek", jsonGeek);
		FragmentArgs.setFragmentArguments(fragment, "IsWorkOptionRemote", workOption ==
				WorkOptions.Remote.getValue() || isGeekRemote);


		if (isResumed()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.text_under_logo_red, fragment, SelectedGeekFragment.TAG);
			ft.commit();
		} else {
			SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "MapFragment not resumed");
		}

	}

	/**
	 * Cancels the previous lookup, then geocodes the current camera target; the result arrives in
	 * onAddressFound or onAddressNotFound. Without a map the task is created but never executed.
	 */
	public void askForAddress() {
		SWAGLogger.Log(TAG, "askForAddress <--");

		Utils.cancelTask(getAddressTask);

		getAddressTask = new GetAddressByPositionTask(SWAGApp.getInstance(), this);
		uiManager.onAddressSearchStarted();

		if (googleMap != null) {
			LatLng latlng = googleMap.getCameraPosition().target;
			getAddressTask.execute(latlng);
		}

		SWAGLogger.Log(TAG, "askForAddress --> " + filterSkills + " maxprice " + maxPrice);
	}

	/**
	 * The regular camera listener, which drives address lookups and geek queries after each camera
	 * change.
	 */
	protected GoogleMap.OnCameraChangeListener createOnCameraChangeListener() {
		return new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				SWAGLogger.Log(TAG, "onCameraChange <--");
				SWAGLogger.Log(TAG, "onCameraChange : " + String.valueOf(cameraPosition.target.latitude) + " ; " + String.valueOf(cameraPosition.target.longitude));
				// Targets within one degree of 0,0 are ignored entirely.
				if (Math.abs(cameraPosition.target.latitude) < 1.0 && Math.abs(cameraPosition.target.longitude) < 1.0) {
					return;
				}
				// A user-made move while tracking turns tracking off. A programmatic move only
				// clears the flag so the next change is judged anew.
				if (!cameraMovedProgrammatically && trackCurrentLocation) {
					Log.i(TAG, "onCameraChange before refuseFromLocationUpdates");
					refuseFromLocationUpdates();
				}
				cameraMovedProgrammatically = false;
				lastZoom = cameraPosition.zoom;
				// An exact coordinate comparison, so any shift triggers a new address lookup.
				// askForAddress reads the camera itself, so the field update after it does not
				// change the lookup.
				boolean locationChanged = lastShownLocation == null ||
						lastShownLocation.latitude != cameraPosition.target.latitude ||
						lastShownLocation.longitude != cameraPosition.target.longitude;

				if (locationChanged) {
					askForAddress();
					lastShownLocation = cameraPosition.target;

				}

				if (googleMap != null) {
					rightCornerLocation = googleMap.getProjection().getVisibleRegion().farRight;
				}

				// In Zoomed mode only the arrival time is refreshed, and the timer is not
				// restarted.
				if (mode != Mode.Zoomed) {
					askForGeeks();
				} else {
					askForNearestGeek();
				}
				SWAGLogger.Log(TAG, "onCameraChange -->");
			}
		};
	}

	/**
	 * Refreshes the arrival time in Zoomed mode or after a card opens. It returns early when
	 * offline or detached.
	 */
	private void askForNearestGeek() {
		if (!SWAGApp.getInstance().checkInternetConnection(getActivity())) {
			return;
		}

		if (getActivity() == null) {
			SWAGLogger.Log(TAG, "context is lost, findGeeks request failed");
			return;
		}

		getSelectedGeekTimeTask = new MyAsyncLoader<Long>(getActivity(),
				FragmentBase.getParent(this, MyAsyncLoader.ILoaderHandler.class)) {
			@Override
			protected void onForceLoad() {
				// The UI manager shows its loading state just before the background request
				// starts.
				uiManager.onNearestGeekTimeRequestStarted();
				super.onForceLoad();
			}

			@Override
			public ServerResponse<Long> loadInBackground() {
				return OrderModule
						.getTimeToNearestGeek(lastShownLocation, markerManager.isSomeGeekSelected() ?
								Long.valueOf(markerManager.selectedGeekId) : null);
			}

			@Override
			public void onSuccess(Long result) {
				// A null or failed result counts as 0. The value is stored on the selected geek
				// multiplied by 60, so 5 becomes 300.
				if (result == null) result = 0L;
				if (markerManager.isSomeGeekSelected()) {
					markerManager.getSelectedGeek().TimeToArrive = result * 60;
				}
				uiManager.onNearestGeekTimeRequestFinished(result,
						markerManager.isSomeGeekSelected());
			}

			@Override
			public void onFail(String exception, String type) {
				onSuccess(null);
			}
		};


		getSelectedGeekTimeCallback = new MyLoaderCallback<Long>(getSelectedGeekTimeTask, GET_SELECTED_GEEK_TIME_TAG);
		Loader loader = getLoaderManager().restartLoader(GET_SELECTED_GEEK_TIME_ASYNC_LOADER, null, getSelectedGeekTimeCallback);
		loader.forceLoad();
	}

	/**
	 * These button handlers forward to the nearest IMapContainer ancestor only when online;
	 * without such a parent the click does nothing.
	 */
	@Override
	public void onSkillsButtonClicked(Long geekId, Integer numberCertificates) {
		if (!SWAGApp.getInstance().checkInternetConnection(getActivity())) {
			return;
		}

		IMapContainer parent = FragmentBase.getParent(this, IMapContainer.class);
		if (parent != null) {
			parent.onSkillsButtonClicked(geekId, numberCertificates);
		}
	}

	@Override
	public void onReviewsButtonClicked(Long geekId) {
		if (!SWAGApp.getInstance().checkInternetConnection(getActivity())) {
			return;
		}

		IMapContainer parent = FragmentBase.getParent(this, IMapContainer.class);
		if (parent != null) {
			parent.onReviewsButtonClicked(geekId);
		}
	}

	@Override
	public void onAddressButtonClicked() {
		if (!SWAGApp.getInstance().checkInternetConnection(getActivity())) {
			return;
		}

		// The pending geocode is cancelled before handing address entry to the parent, so it
		// cannot overwrite the address the user picks.
		Utils.cancelTask(getAddressTask);
		IMapContainer parent = FragmentBase.getParent(this, IMapContainer.class);
		if (parent != null) {
			parent.onAddressButtonClicked();
		}
	}

	@Override
	public void onSkillsButtonClicked() {
		if (!SWAGApp.getInstance().checkInternetConnection(getActivity())) {
			return;
		}

		SWAGLogger.LogDebug("MapDrawerFragment : filterSkills == null? " + (filterSkills == null));
		SWAGLogger.LogDebug("MapDrawerFragment : filterCerts == null? " + (filterCerts == null));

		IMapContainer parent = FragmentBase.getParent(this, IMapContainer.class);
		if (parent != null) {
			// Passes the current filters, which may be null, for the parent to preselect.
			parent.onSkillsButtonClicked(filterSkills, filterCerts);
		}
	}

	@Override
	public void onMyLocationClicked() {
		// Same GPS handling as onResume, except that the camera recenters whether or not tracking
		// was on.
		if (Utils.isGPSLocationEnabled(getActivity())) {
			displayCurrentLocation();
		} else {
			if (!Prefs.getBooleanProperty(getActivity(), "shouldNotShowLocationSettings")) {
				Utils.turnGPSOn(getActivity(), getChildFragmentManager(), getString(R.string.gps_network_not_enabled));
			} else {
				Toast.makeText(getActivity(), R.string.other, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Each filter setter persists the value, marks the camera for one fit, and restarts polling.
	 */
	@Override
	public void setMaxPrice(int maxPrice) {
		saveMaxPrice(maxPrice);
		isZoomedAfterFilterApply = false;
		askForGeeks();
	}

	@Override
	public void setWorkOption(int workOption) {
		saveWorkOption(workOption);
		isZoomedAfterFilterApply = false;
		askForGeeks();
	}

	/**
	 * A null list is written as JSON null, which getFiltersFromPrefs later reads back as null and
	 * ignores.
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
	 * Starts a request. A null geek means the whole map area and drops any marker selection. The
	 * shared pending request is filled from the current filters and the mode becomes Zoomed.
	 */
	@Override
	public void onRequestGeek(GeekOnMap geek) {
		if (!SWAGApp.getInstance().checkInternetConnection(getActivity())) {
			return;
		}
		if (geek == null) {
			markerManager.onGeekDeselected();
		}

		// A whole-map request needs at least one skill or certificate; with a geek selected, the
		// filters may be empty.
		if (!markerManager.isSomeGeekSelected() &&
				(filterSkills == null || filterSkills.isEmpty()) &&
				(filterCerts == null || filterCerts.isEmpty())) {
			Utils.showWarningDialog(getActivity(), "You must check at least one skill or certification", null, null);
		} else {
			// Writes into the app-wide pending request that later screens and
			// shouldSetRequestLocation read.
			SWAGApp.getInstance().RequestManager.getPotentialRequest().geekID = geek != null ? Long.valueOf(geek.Id) : null;
			SWAGApp.getInstance().RequestManager.getPotentialRequest().maxPriceRate = maxPrice;
			SWAGApp.getInstance().RequestManager.getPotentialRequest().skillIds = filterSkills;
			SWAGApp.getInstance().RequestManager.getPotentialRequest().certIds = filterCerts;
			SWAGApp.getInstance().RequestManager.getPotentialRequest().Geek = geek;
			SWAGApp.getInstance().RequestManager.getPotentialRequest().WorkPlace = workOption;

			setMode(Mode.Zoomed);
			SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "onRequestGeek setMode(Mode.Zoomed)");

			if (markerManager.isSomeGeekSelected()) {
				uiManager.setArivalTimeForSelectedGeek(geek.TimeToArrive);
			}
		}
	}

	public void onSetRequestDetailsClicked() {
		Utils.hideKeyboard(getActivity(), getView());
		IMapContainer container = FragmentBase.getParent(this, IMapContainer.class);
		if (container != null) {
			container.onSetRequestDetailsClicked();
		}
	}

	@Override
	public void onContactGeek() {
		SWAGLogger.LogDebug("NewMapFragment : onContactGeek");
	}

	/**
	 * In General or GeekDetails mode the left button opens the drawer; in Zoomed mode it acts as
	 * back.
	 */
	@Override
	public void onLeftButtonClicked() {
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

	/**
	 * Only moves the camera; the address then comes from the normal geocode.
	 */
	public void displayCustomLocation(LatLng mapPlace) {
		SWAGLogger.LogDebug("MapFragment displayCustomLocation mapPlace " + mapPlace);
		moveCamera(mapPlace);
	}

	/**
	 * Remembers the place so that onAddressFound keeps its own address instead of the geocoded
	 * one.
	 */
	public void displayCustomLocation(MapPlace mapPlace) {
		SWAGLogger.LogDebug("MapFragment displayCustomLocation mapPlace " + mapPlace);
		customMapPlace = mapPlace;
		moveCamera(mapPlace.getLatLng());
	}

	/**
	 * Decides which source place goes into the pending request. If the camera center is within
	 * 0.01 degrees of the remembered custom place on both axes, the custom place is used and
	 * cleared. For example, 40.000 against 40.005 differs by 0.005 and keeps it. Otherwise a place
	 * is built from the camera center and the geocoded address.
	 */
	@Override
	public void onAddressFound(LatLng coordinates, String address) {
		if (lastShownLocation != null && customMapPlace != null) {
			SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "customMapPlace " + customMapPlace.latitude + " - " + customMapPlace.longitude);
			SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "FoundLatLng " + coordinates.latitude + " - " + coordinates.longitude);
		}

		if (lastShownLocation != null && customMapPlace != null
				&& Math.abs(lastShownLocation.latitude - customMapPlace.latitude) < 0.01
				&& Math.abs(lastShownLocation.longitude - customMapPlace.longitude) < 0.01) {
			SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "Set custom map place");
			SWAGApp.getInstance().RequestManager.getPotentialRequest().sourcePlace = customMapPlace;
			uiManager.updateAddressTextView(customMapPlace.address);
			customMapPlace = null;
		} else {
			SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "Set found address");
			SWAGApp.getInstance().RequestManager.getPotentialRequest().sourcePlace = new MapPlace(lastShownLocation, address);
			uiManager.updateAddressTextView(address);
		}
	}

	@Override
	public void onAddressNotFound() {
		// Passing null lets the UI manager show its no-address state.
		uiManager.updateAddressTextView(null);
	}

	/**
	 * Sends an open interview for the geek with the current filters and an empty note, behind a
	 * progress dialog. On success it shows a confirmation and closes the selection.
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

		GeekInterviewTasks.sendNewInterview(
				new GeekInterviewTasks.SendingInterviewCallback() {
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
				},
				FragmentBase.getParent(this, MyAsyncTask.IWebServiceExceptionHandler.class),
				dataForSend,
				SWAGApp.getInstance()
		).execute();
	}

	private void showProgressDialog(String message) {
		mConnectionProgressDialog.setMessage(message);
		mConnectionProgressDialog.show();
	}

	/**
	 * Dismisses only when showing, so a failed send that never showed the dialog does not dismiss
	 * again.
	 */
	private void hideProgressDialog() {
		if (mConnectionProgressDialog.isShowing()) {
			mConnectionProgressDialog.dismiss();
		}
	}

	/**
	 * A frameless full-screen confirmation. Outside taps do not cancel it; a tap on its button
	 * view dismisses it.
	 */
	private void showInterviewRequestSuccessFragment() {
		new DialogFragment() {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
			}

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View contentView = inflater.inflate(R.layout.item_country, container, false);

				contentView.findViewById(R.id.date).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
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
		}.show(getChildFragmentManager(), "InterviewRequestSuccessFragment");
	}

	/**
	 * Location fixes are ignored here; the registration exists for the provider callbacks.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Recenters when GPS is switched on while the fragment is attached.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		if (getActivity() != null) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				displayCurrentLocation();
			}
		}
	}

	/**
	 * Repeats the settings prompt or toast from onResume when GPS is switched off.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if (getActivity() != null) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				if (!Prefs.getBooleanProperty(getActivity(), "shouldNotShowLocationSettings")) {
					Utils.turnGPSOn(getActivity(), getChildFragmentManager(), getString(R.string.gps_network_not_enabled));
				} else {
					Toast.makeText(getActivity(), R.string.other, Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Called when the pager changes geek, keeping the map's marker selection in step.
	 */
	@Override
	public void onSelectGeek(GeekOnMap geek) {
		markerManager.selectGeek(geek, googleMap);
	}

	public void saveMaxPrice(int maxPrice) {
		this.maxPrice = maxPrice;
		Prefs.setIntegerProperty(getActivity(), "filterMaxPrice", maxPrice);
	}

	@Override
	public void onPause() {
		// Ends the GPS registration made in onResume.
		LocationManager systemService = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
		systemService.removeUpdates(this);
		super.onPause();
	}

	/**
	 * Returns true when back was consumed. Details close the selection. Zoomed returns to General,
	 * which reloads geeks, then to GeekDetails if a geek is still selected. General returns false
	 * so the caller handles back.
	 */
	public boolean onBackPressed() {
		boolean closeSelectedGeek;
		switch (mode) {
			case GeekDetails:
				closeSelectedGeek = closeSelectedGeek();
				break;
			case Zoomed:
				Utils.hideKeyboard(getActivity(), getView());
				setMode(Mode.General);
				if (markerManager.isSomeGeekSelected()) {
					setMode(Mode.GeekDetails);
				}
				closeSelectedGeek = true;
				break;
			default:
				closeSelectedGeek = false;
				break;
		}
		return closeSelectedGeek;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * Switches panels and action bar buttons for the target mode. this.mode is assigned last so
	 * the branches can compare against the previous mode.
	 */
	public void setMode(Mode mode) {
		SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "setMode " + mode);
		switch (mode) {
			case General:
				// Leaving Zoomed reloads geeks behind the overlay, because the timer was cancelled
				// and the map cleared on entry, and restores the remembered zoom.
				if (this.mode == Mode.Zoomed) {
					Fragment emptyFragment = new LoadingFragment();
					Bundle bundle = new Bundle();
					bundle.putString("arg_text_loading", getString(R.string.remove));
					emptyFragment.setArguments(bundle);
					AddFragment(emptyFragment, "LoadingFragment", true, 0, 0, 0, 0);
					askForGeeks();
					if (rememberedZoomLevel >= 0) {
						animateCamera(lastShownLocation, rememberedZoomLevel);
					}
				}
				(view.findViewById(R.id.ivPrevGeek)).setVisibility(View.VISIBLE);
				(view.findViewById(R.id.care)).setVisibility(View.GONE);
				actionBar.setLeftButtonText(R.string.time_to_respond_);
				actionBar.setLeftButtonVisible(View.GONE);
				actionBar.setDrawerButtonVisible(true);
				break;
			case Zoomed:
				// Only when a location is needed does the map switch to the request panel.
				// Otherwise the container is asked for request details, though the mode still
				// becomes Zoomed.
				if (shouldSetRequestLocation()) {
					(view.findViewById(R.id.ivPrevGeek)).setVisibility(View.GONE);
					uiManager.onZoomedMapViewCreated();
					(view.findViewById(R.id.care)).setVisibility(View.VISIBLE);
					closeSelectedGeeks();

					// Done only on the first entry: markers are cleared, the zoom is remembered,
					// the view centers on the device when its location is known at four levels
					// below maximum zoom, and polling stops.
					if (this.mode != mode) {

						googleMap.clear();
						rememberedZoomLevel = googleMap.getCameraPosition().zoom;

						if (googleMap.getMyLocation() != null) {
							lastShownLocation = new LatLng(googleMap.getMyLocation().getLatitude(),
									googleMap.getMyLocation().getLongitude());
						}

						animateCamera(lastShownLocation, googleMap.getMaxZoomLevel() - 4);

						if (autoUpdate != null) {
							autoUpdate.cancel();
						}
					}
					actionBar.setLeftButtonText(R.string.time_to_respond_);
					actionBar.setLeftButtonVisible(View.VISIBLE);
					actionBar.setDrawerButtonVisible(false);
				} else {
					onSetRequestDetailsClicked();
				}
				break;
			case GeekDetails:
				SWAGLogger.Log(NewMapFragment.class.getSimpleName(), "GeekDetails");
				(view.findViewById(R.id.ivPrevGeek)).setVisibility(View.VISIBLE);
				(view.findViewById(R.id.care)).setVisibility(View.GONE);
				actionBar.setLeftButtonText(R.string.time_to_respond_);
				actionBar.setLeftButtonVisible(View.GONE);
				actionBar.setDrawerButtonVisible(true);
			// GeekDetails falls through to default, which does nothing more.
			default:
				break;
		}

		this.mode = mode;
	}

	/**
	 * False only for a remote-work request with a chosen geek who does not work on site; every
	 * other case needs a request location on the map.
	 */
	private boolean shouldSetRequestLocation() {
		return !WorkOptions.isRemoteWork(SWAGApp.getInstance().RequestManager.getPotentialRequest().WorkPlace) ||
				SWAGApp.getInstance().RequestManager.getPotentialRequest().Geek == null ||
				SWAGApp.getInstance().RequestManager.getPotentialRequest().Geek.workOption == WorkOptions.OnSite.getValue();
	}
}
