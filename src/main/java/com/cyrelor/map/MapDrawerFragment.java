/*
 * Chooses which child screen the client map area shows and moves the user through a service
 * request, from searching places and filtering specialists to requesting, tracking, rating and
 * reviewing. setStatus is the central switch: it maps each RequestStatus to a child fragment and
 * uses Prefs entries ("lastStatus", "lastStatusText", the "*_message_shown" flags, "ridePaused")
 * so each notification message is shown once. Callbacks from child screens stack or replace child
 * fragments through the base class's AddFragment and ReplaceFragment. Many handlers treat the
 * bottom child fragment (index 0 of getFragments) as the root screen, usually a MapFragment. Place
 * lookups share one AsyncTask field, which is cancelled in onStop or before a replacement lookup
 * starts.
 */
package com.cyrelor.map;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncTask;
import com.cyrelor.controls.ContactDialog;
import com.cyrelor.controls.EmptyClientMapFragment;
import com.cyrelor.utils.FragmentArgs;
import com.cyrelor.utils.NotificationsUtils;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.Utils;
import com.cyrelor.utils.activities.IDrawerActivity;
import com.cyrelor.utils.controls.PlacePredictionsAutoComplete;
import com.cyrelor.utils.controls.TransparentMessageFragment;
import com.cyrelor.utils.controls.dialogs.CustomDialogFragment;
import com.cyrelor.utils.controls.dialogs.EmailDialog;
import com.cyrelor.utils.controls.map.BaseMapDrawerFragment;
import com.cyrelor.utils.controls.map.SelectedGeekFragment;
import com.cyrelor.utils.controls.reviewlist.GeekReviewListFragment;
import com.cyrelor.utils.controls.reviewlist.ReviewListFragment;
import com.cyrelor.utils.entities.GeekOnMap;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.entities.PushType;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.entities.RequestStatus;
import com.cyrelor.utils.prefs.Prefs;
import com.cyrelor.utils.tasks.AsyncTasks;
import com.cyrelor.utils.tasks.GetCurrentRequestAsyncTask;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyAsyncTask;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;

import java.util.ArrayList;

public class MapDrawerFragment extends BaseMapDrawerFragment implements IMapContainer, SelectedGeekFragment.IGeekDetailsContainer,
        ILocationListContainer, AsyncTasks.ILocationDetailsObtained, GetCurrentRequestAsyncTask.IRequestStatusListener,
        TransparentMessageFragment.ITransparentMessageContainer, GeekRatesFragment.IGeekRatesScreenHolder,
        GeekReviewFragment.IGeekReviewContainer, ContactDialog.ContactDialogContainer, CustomDialogFragment.ICustomDialogHolder,
        GeekSkillsFragment.IGeekSkillsScreenHolder, PlacePredictionsAutoComplete.IPlaceSuggestionsListener,
		MyAsyncLoader.ILoaderHandler {

    /**
     * Tag of the apology dialog; onBackPressed, onOptionsButtonClicked and onNegativeButtonClicked
     * find it by this tag.
     */
    public static final String APOLOGIZE_FRAGMENT = "apologize_fragment";
	/**
	 * Holds the latest place search or details task so it can be cancelled; its result arrives in
	 * onLocationDetailsObtained or onFailToObtainLocationDetails.
	 */
	AsyncTask<String, Void, MapPlace> getPlaceDetailsAsyncTask;

	@Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the soft keyboard whenever the child back stack changes, so popping a screen with
        // a text field does not leave the keyboard open over the map.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                Utils.hideKeyboard(getActivity(), getView());
            }
        });
    }

	@Override
	public void setStatus(RequestStatus status) {

	    SWAGLogger.Log(TAG, String.format("setStatus <-- (%s)", status.toString()));		
		// The last push type and text are read before the detach check; each branch that shows
		// them clears them afterwards, so a later status update does not repeat the same message.
		int notificationType = Prefs.getIntProperty(getActivity(), "lastStatus");
		String notificationText = Prefs.getStringProperty(getActivity(), "lastStatusText");

		// Leaves when the fragment is detached or being removed, because the child fragment
		// transactions below need an attached host.
		if (isDetached() || isRemoving()) {
			return;
		}
		((IDrawerActivity)getActivity()).canCancelCurrentRequest(false);
		SWAGLogger.LogDebug("MapDrawerFragment : setStatus "+status.name());
		switch (status)
		{
			case Undefined: {
				// No active request, so the stack is cleared and a fresh MapFragment is shown. The
				// stored message is shown only when the last push was GeekNotFound or
				// OrderCanceledByUser.
				clearBackStack();
				MapFragment fragment = new MapFragment();
				FragmentArgs.setFragmentArguments(fragment, "FragmentMode", "true");
				this.ReplaceFragment(fragment, "MapFragment");
				if (PushType.fromInteger(notificationType) == PushType.GeekNotFound
						||	PushType.fromInteger(notificationType) == PushType.OrderCanceledByUser) {
					Log.i(TAG,"setStatus PushType.GeekNotFound || PushType.OrderCanceledByUser");				    
					showTransparentMessage(notificationText);
					Prefs.clearPreferences(getActivity(), "lastStatus");
					Prefs.clearPreferences(getActivity(), "lastStatusText");
				}
				
				// With no request in progress, any remembered requested geek id is dropped.
				if (Prefs.containsProperty(getActivity(), "requestedGeek"))
					Prefs.clearPreferences(getActivity(), "requestedGeek");
				
				break;
			}
			case Requested:
			case Rejected:
			case Missed:
				// Requested, Rejected and Missed all show RequestingFragment. The inner switch
				// only reacts to two push types; for any other type no message is shown and the
				// stored push is left in Prefs.
				this.ReplaceFragment(new RequestingFragment(), "RequestingFragment");
				switch (PushType.fromInteger(notificationType))
				{
				case GeekNotFoundIn5Min:
				    
					showTransparentMessage(Prefs.getStringProperty(getActivity(), "lastStatusText"));
					showTransparentMessage(Prefs.getStringProperty(getActivity(), "lastStatusText"));
					                
					Prefs.clearPreferences(getActivity(), "lastStatus");
					Prefs.clearPreferences(getActivity(), "lastStatusText");
					break;
				case OrderCanceledByGeek:
					SWAGLogger.Log(MapDrawerFragment.class.getSimpleName(),"OrderCanceledByGeek");
					// Shows the apology dialog with its button texts. Choosing an option or the
					// negative button later reaches onOptionsButtonClicked or
					// onNegativeButtonClicked with APOLOGIZE_FRAGMENT as the tag.
					CustomDialogFragment fr = CustomDialogFragment.newInstance(
							0,
							0,
							R.string.i_would_pick_myself,
							R.array.waiting_dialog);
					// Depends on newInstance having already created an arguments bundle; the push
					// text travels under "text_s".
					fr.getArguments().putString("text_s",Prefs.getStringProperty(getActivity(), "lastStatusText"));
					AddFragment(fr, APOLOGIZE_FRAGMENT, false);
					Prefs.clearPreferences(getActivity(), "lastStatus");
					Prefs.clearPreferences(getActivity(), "lastStatusText");
									
					if (Prefs.containsProperty(getActivity(), "requestedGeek"))
						Prefs.clearPreferences(getActivity(), "requestedGeek");
					break;
				}
				break;
			case Accepted:
				// Replaces only when no processing screen exists, so repeated Accepted updates do
				// not rebuild the screen that is already shown.
				if (getChildFragmentManager().findFragmentByTag("RequestProcessingFragment") == null){
					Fragment fragment = new RequestProcessingFragment();
					FragmentArgs.setFragmentArguments(fragment, "FragmentMode", RequestProcessingFragment.FragmentMode.GeekIsComing.toString());
					this.ReplaceFragment(fragment, "RequestProcessingFragment");
				}
				// The flag is cleared in onRequestMade, so the acceptance message appears once per
				// request.
				if(Prefs.getBooleanProperty(SWAGApp.Instance, "geek_has_accepted_message_shown")==false) {
					SWAGLogger.LogDebug("MapDrawerFragment : message_shown false");
					showTransparentMessage(Prefs.getStringProperty(getActivity(),"lastStatusText"));
					showTransparentMessage(Prefs.getStringProperty(getActivity(),"lastStatusText"));
					Prefs.setBooleanProperty(SWAGApp.Instance, "geek_has_accepted_message_shown", true);
					Prefs.clearPreferences(getActivity(), "requestedGeek");
					
				}
				((IDrawerActivity)getActivity()).canCancelCurrentRequest(true);
				
				break;
			case Started: {
				// Until the arrival flag is set, Started keeps the GeekIsComing mode. The flag is
				// set only when the last push was GeekStartedOrder, so a Started update from any
				// other push stays in this branch. Once the flag is true, every later Started call
				// switches to GeekHasArived mode.
				if(Prefs.getBooleanProperty(SWAGApp.Instance, "geek_has_arrived_message_shown")==false) {
					SWAGLogger.LogDebug("MapDrawerFragment : message_shown false");
					if (getChildFragmentManager().findFragmentByTag("RequestProcessingFragment") == null){
						Fragment fragment = new RequestProcessingFragment();
						FragmentArgs.setFragmentArguments(fragment, "FragmentMode", RequestProcessingFragment.FragmentMode.GeekIsComing.toString());
						this.ReplaceFragment(fragment, "RequestProcessingFragment");
					}
					if (PushType.fromInteger(notificationType) == PushType.GeekStartedOrder) {
						SWAGLogger.LogDebug("MapDrawerFragment : PushType.GeekStartedOrder");
						showTransparentMessage(notificationText);
						showTransparentMessage(notificationText);
						Prefs.setBooleanProperty(SWAGApp.Instance, "geek_has_arrived_message_shown", true);
					}
				SWAGLogger.LogDebug("MapDrawerFragment : ");
				} else {
					Fragment fragment = new RequestProcessingFragment();
					FragmentArgs.setFragmentArguments(fragment, "FragmentMode", RequestProcessingFragment.FragmentMode.GeekHasArived.toString());
					this.ReplaceFragment(fragment, "RequestProcessingFragment");
				}
				break;
			}
			case Paused:
			{
				// Paused always rebuilds the processing screen in arrived mode and sets
				// "ridePaused", which the Resumed branch reads.
				Fragment fragment = new RequestProcessingFragment();
				FragmentArgs.setFragmentArguments(fragment, "FragmentMode", RequestProcessingFragment.FragmentMode.GeekHasArived.toString());
				this.ReplaceFragment(fragment, "RequestProcessingFragment");
				SWAGLogger.LogDebug("MapDrawerFragment : case Paused "+Prefs.getBooleanProperty(SWAGApp.Instance, "ridePaused"));
				if (Prefs.getBooleanProperty(SWAGApp.Instance, "ridePaused") != true) {
					SWAGLogger.LogDebug("MapDrawerFragment : Prefs.ridePaused ridePaused");
					SWAGLogger.LogDebug("MapDrawerFragment : ");
					Prefs.setBooleanProperty(SWAGApp.Instance, "ridePaused", true);
				}
				break;
			}
			case Resumed:
			{
				// Resumed also rebuilds the arrived-mode screen; "ridePaused" is reset only when
				// it was true.
				Fragment fragment = new RequestProcessingFragment();
				FragmentArgs.setFragmentArguments(fragment, "FragmentMode", RequestProcessingFragment.FragmentMode.GeekHasArived.toString());
				this.ReplaceFragment(fragment, "RequestProcessingFragment");
				if (Prefs.getBooleanProperty(SWAGApp.Instance, "ridePaused") == true) {
					SWAGLogger.LogDebug("MapDrawerFragment : Prefs.ridePaused ridePaused");
					if (getChildFragmentManager().findFragmentByTag("RequestProcessingFragment") == null) {
					}
					SWAGLogger.LogDebug("MapDrawerFragment : ");
					Prefs.setBooleanProperty(SWAGApp.Instance, "ridePaused", false);
				}
				break;
			}
			case Finished:
			case Failed:
				// Two-step finish. First call: if no processing screen exists, the arrival flag is
				// set and setStatus(Started) runs; because the flag is now true, it shows
				// GeekHasArived mode. The finished message is then shown and
				// "you_have_arrived_message_shown" is set. Second call (for example from
				// onMessageClose, which re-applies the pending status once the message is
				// dismissed): takes the else branch and opens GeekSkillsFragment.
				if (Prefs.getBooleanProperty(SWAGApp.Instance, "you_have_arrived_message_shown") == false) {
					SWAGLogger.LogDebug("MapDrawerFragment : Prefs.you_have_arrived_message_shown you_have_arrived_message_shown");
					if (getChildFragmentManager().findFragmentByTag("RequestProcessingFragment") == null) {
						Prefs.setBooleanProperty(SWAGApp.Instance, "geek_has_arrived_message_shown", true);
						this.setStatus(RequestStatus.Started);
					}
					showTransparentMessage(getString(R.string.geek_finished_job));
					Prefs.setBooleanProperty(SWAGApp.Instance, "you_have_arrived_message_shown", true);
				}else {
					SWAGLogger.LogDebug("MapDrawerFragment : Prefs.you_have_arrived_message_shown you_have_arrived_message_shown Fragment fragment = new GeekTipsFragment();");
					// The notification id is the pending request id cast to int, so this branch
					// needs a pending request in RequestManager.
					NotificationsUtils.dismissNotification(
						   getActivity(),
					    (int)SWAGApp.Instance.RequestManager
							    .getPendingRequest().requestId);
					if(!isDetached())				
					    ReplaceFragment(new GeekSkillsFragment(), "GeekSkillsFragment");
				}
				// Filter preferences are cleared on both passes through Finished or Failed, so the
				// next search starts unfiltered.
				Prefs.clearPreferences(SWAGApp.Instance, "filterCerts");
				Prefs.clearPreferences(SWAGApp.Instance, "filterMaxPrice");
				Prefs.clearPreferences(SWAGApp.Instance, "workOptionsFilter");				
				break;
			default:
				this.ReplaceFragment(new MapFragment(), "MapFragment");
				break;
		}
	}

	// --------------------------------------------------------------------------------------
	// Lifecycle

	
    @Override
    public void onStop() {

        // Cancels any running place lookup so its callback does not reach a stopped fragment.
        Utils.cancelTask(getPlaceDetailsAsyncTask);
        super.onStop();
    }

	@Override
	public void searchForLocation(String location) {

	    // When the recent-places overlay is open, it is closed and the previous lookup is
	    // cancelled. Otherwise the field is simply pointed at the new task. Passing this makes the
	    // task report back to the ILocationDetailsObtained methods below.
	    if (getChildFragmentManager().findFragmentByTag("RecentPlacesFragment") != null) {
           
	        removeTopFragment();
	        Utils.cancelTask(getPlaceDetailsAsyncTask);
	    }
	    getPlaceDetailsAsyncTask = AsyncTasks.getSearchPlaceTaskInstance(this);
	    getPlaceDetailsAsyncTask.execute(location);
	}
	@Override
	public void onLocationTextChange(CharSequence text) {
	    
	    
	}
	   
	@Override
	public void displaySelectedLocation(String placeId) {
	    if (getChildFragmentManager().findFragmentByTag("RecentPlacesFragment") != null) {
	        
	        removeTopFragment();
	        Utils.cancelTask(getPlaceDetailsAsyncTask);
	    }
	    
	    // Same flow as searchForLocation, but looks up a place id chosen from suggestions instead
	    // of free text.
	    getPlaceDetailsAsyncTask = AsyncTasks.getPlaceDetailsTaskInstance(this);
	    getPlaceDetailsAsyncTask.execute(placeId);
	}
	
	@Override
	protected Class emptyFragmentClass() {
		// Gives the base class the fragment class it uses as the empty client map screen.
		return EmptyClientMapFragment.class;
	}

	// --------------------------------------------------------------------------------------
	// Maps Interface Implementation

	@Override
	public void onCurrentLocationClicked() {

		// Closes the overlay first so index 0 is the root, which is assumed to be a MapFragment;
		// the map returns to General mode and centres on the device location.
		removeTopFragment();
		MapFragment mapFragment = (MapFragment)getChildFragmentManager().getFragments().get(0);
		mapFragment.setMode(MapFragment.Mode.General);
		mapFragment.displayCurrentLocation();
	}

	@Override
	public void onLocationClicked(MapPlace place) {
		// Same order as onCurrentLocationClicked: pop the overlay, then centre the root map on the
		// chosen place's coordinates.
		removeTopFragment();
		MapFragment mapFragment = (MapFragment)getChildFragmentManager().getFragments().get(0);
		mapFragment.displayCustomLocation(new LatLng(place.latitude, place.longitude));
	}

	@Override
	public void onAddressButtonClicked() {
			// Stacked with slide-in-from-bottom on enter and slide-out-to-bottom on pop.
			AddFragment(new RecentPlacesFragment(), "RecentPlacesFragment", true,
			R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom);
	}

	@Override
	public void onSkillsButtonClicked(ArrayList<Long> selectedSkills, ArrayList<Long> selectedCerts) {

		// Null selections become empty lists, so the filter screen always gets both arguments.
		if (selectedSkills == null) {
		    selectedSkills = new ArrayList<Long>();
			SWAGLogger.LogDebug("MapDrawerFragment : selectedSkillsCerts == null");

		}
		if (selectedCerts == null) {
            selectedCerts = new ArrayList<Long>();
            SWAGLogger.LogDebug("MapDrawerFragment : selectedCerts == null");
		}
		
		Bundle args = new Bundle();
		args.putSerializable("EXTRA_SELECTED_SKILLS", selectedSkills);
        args.putSerializable("EXTRA_SELECTED_CERTS", selectedCerts);

		SWAGLogger.LogDebug("MapDrawerFragment : args == " + args);
		FilterGeekSkillsFragment filterSkillsFragment = new FilterGeekSkillsFragment();
		filterSkillsFragment.setArguments(args);
		AddFragment(filterSkillsFragment, FilterGeekSkillsFragment.class.getSimpleName(), true,
				R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom);
	}

	@Override
	public void onSkillsButtonClicked(Long geekId, Integer numberCertificates) {
		// A null geek id only logs; no screen is opened.
		if (geekId == null) {
			SWAGLogger.LogDebug("MapDrawerFragment : selectedSkillsCerts == null");
		} else {
			Bundle args = new Bundle();
			args.putLong("EXTRA_GEEK_ID", geekId);
			args.putInt("EXTRA_NUMBER_CERTIFICATES", numberCertificates);

			SWAGLogger.LogDebug("MapDrawerFragment : args == " + args);
			ViewSkillsFragment viewSkillsFragment = new ViewSkillsFragment();
			viewSkillsFragment.setArguments(args);
			AddFragment(viewSkillsFragment, "ViewSkillsFragment", true,
					R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom);
		}
	}
	
	@Override
	public void onReviewsButtonClicked(Long geekId) {
        if (geekId == null) {
            SWAGLogger.LogDebug("MapDrawerFragment : selectedSkillsCerts == null");
        } else {
            Bundle args = new Bundle();
            // The review list reads the geek id under the key "Geek" and is added under the tag it
            // reports itself.
            args.putLong("Geek", geekId);

            SWAGLogger.LogDebug("MapDrawerFragment : args == " + args);
            ReviewListFragment reviewListFragment =  new GeekReviewListFragment();
            reviewListFragment.setArguments(args);
            AddFragment(reviewListFragment, reviewListFragment.getFragmentTag(), true,
                    R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom);
        }
    }

	@Override
	public void setSelectedSkillsAndCerts(ArrayList<Long> selectedSkillsIds, ArrayList<Long> selectedCertsIds) {

	    // Pops the filter screen and applies the chosen skills and certificates only when the root
	    // is a MapFragment. Any other root ignores them.
	    removeTopFragment();
	    Fragment f = getChildFragmentManager().getFragments().get(0);
        if (f instanceof MapFragment) {
            ((MapFragment)f).setMode(MapFragment.Mode.General);
            ((MapFragment)f).setFilterSkillsAndCerts(selectedSkillsIds, selectedCertsIds);
        }
	}
	
	@Override
	public boolean onBackPressed() {

	    // Back handling runs in order: a shown transparent message first; then the base class pop.
	    // If a child was popped and the root is the map, the map asks for an address; otherwise
	    // the map handles back itself.
	    boolean removed = onMessageClose();
	    if (!removed) {

	        removed = super.onBackPressed();
	        Fragment f = getChildFragmentManager().getFragments().get(0);
	        if (f instanceof MapFragment) {

	            if (removed)
	                ((MapFragment)f).askForAddress();
	            else
	                removed = ((MapFragment)f).onBackPressed();
	        }
	    }
		// While the apology dialog is present, back is always consumed. Otherwise a root
		// RequestingFragment, GeekRatesFragment or GeekReviewFragment consumes it. For example,
		// with only RequestingFragment showing, back cancels the request and returns true, so the
		// activity stays open.
		if (getChildFragmentManager().findFragmentByTag(APOLOGIZE_FRAGMENT) == null) {
			if (!removed) {
				Fragment f = getChildFragmentManager().getFragments().get(0);

				removed = f instanceof RequestingFragment || f instanceof GeekRatesFragment || f instanceof GeekReviewFragment;

				if (f instanceof RequestingFragment)
					((RequestingFragment) f).cancelRequest();

				SWAGLogger.LogDebug(TAG + " f removed = " + removed);
			}
		} else {
			// the apologize dialog swallows the back press
			removed = true;
		}
	    return removed;
	}

	@Override
	public void onRequestMade(Request request) {

		SWAGLogger.LogDebug("MapDrawerFragment : onRequestMade : "+request);
		// Any earlier request is cleared in RequestManager before the new one is registered.
		SWAGApp.Instance.RequestManager.onCancelRequest();
		
		RequestingFragment fragment = new RequestingFragment();

		SWAGApp.Instance.RequestManager.onRequestMade(request);
		if (request.geekID !=null) {
			SWAGLogger.LogDebug("MapDrawerFragment : onRequestMade : request.geekID "+request.geekID);
			// The geek id is stored only for a request aimed at a specific geek; the Undefined and
			// OrderCanceledByGeek paths clear it.
			Prefs.setLongProperty(getActivity(), "requestedGeek",request.geekID);
		}
		// Resets the three once-per-request message flags checked in setStatus, so each message
		// can appear once for this new request.
		Prefs.clearPreferences(SWAGApp.Instance, "geek_has_arrived_message_shown");
		Prefs.clearPreferences(SWAGApp.Instance, "you_have_arrived_message_shown");
		Prefs.clearPreferences(SWAGApp.Instance, "geek_has_accepted_message_shown");
		
		// Skipped when detached, because the child fragment manager would act on a fragment with
		// no host.
		if(!isDetached())				
		    ReplaceFragment(fragment, "RequestingFragment");
	}
	
	// --------------------------------------------------------------------------------------
	// ILocationDetailsObtained Implementation


	@Override
	public void onFailToObtainLocationDetails() {
	    // The activity check keeps the toast from being shown once the fragment has left its
	    // activity.
	    if (this.getActivity()!=null) {
	        Utils.displayToastOnScreenCenter(this.getActivity(), getString(R.string.search_failed));
	    }
	}

	@Override
	public void onLocationDetailsObtained(MapPlace place) {

	    // Results are dropped unless the root is a MapFragment, for example when a request screen
	    // replaced the map while the lookup was running.
	    Fragment f = getChildFragmentManager().getFragments().get(0);
	    if (!(f instanceof MapFragment)) {
	        return;
	    }
	    MapFragment mapFragment = (MapFragment)f;
		SWAGLogger.LogDebug("MapDrawerFragment : onLocationDetailsObtained");
		// Both branches centre the map on the found place; the General branch also sets General
		// mode again.
		if (mapFragment.getMode() == MapFragment.Mode.General) {
			mapFragment.setMode(MapFragment.Mode.General);
			mapFragment.displayCustomLocation(place);
		}
		else
		{
			SWAGLogger.LogDebug("MapDrawerFragment : onLocationDetailsObtained mapFragment.getMode() != Mode.General");
			mapFragment.displayCustomLocation(place);
		}
	}

	@Override
	public void resetFragment() {
		// Restores the map in the same mode as the Undefined status, without clearing the back
		// stack or showing messages.
		MapFragment fragment = new MapFragment();
		FragmentArgs.setFragmentArguments(fragment, "FragmentMode", "true");
		this.ReplaceFragment(fragment, "MapFragment");
	}

	@Override
	public boolean onMessageClose() {
	   
	    SWAGLogger.Log(MapDrawerFragment.class.getSimpleName(), "onMessageClose<--");	    
	    // Pops the message entry and everything above it, then re-applies the pending request's
	    // status. That lets a screen waiting for this dismissal move on, for example Finished
	    // opening GeekSkillsFragment. Returns whether a message was closed, so onBackPressed knows
	    // the press was used.
	    Fragment transparentMessage  = getChildFragmentManager().findFragmentByTag("TransparentMessageFragment");
	    
	    boolean messageShown = transparentMessage != null;
	    if (messageShown) {

	        getChildFragmentManager().popBackStackImmediate("TransparentMessageFragment",
	                FragmentManager.POP_BACK_STACK_INCLUSIVE);
	        
	        if (SWAGApp.Instance.RequestManager.getPendingRequest() != null)
	            setStatus(SWAGApp.Instance.RequestManager.getPendingRequest().getRequestStatus());
	    }

	    SWAGLogger.Log(MapDrawerFragment.class.getSimpleName(), "onMessageClose --> " + String.valueOf(messageShown));
	    return messageShown;
    }

    @Override
    public void onRateSubmited(float rate, long[] skills) {
        // The rating is stored as a string under "Geek", and the optional skills array under
        // "Skills"; the review screen is stacked on top.
        if (!isDetached()) {
            Fragment fragment = new GeekReviewFragment();
            FragmentArgs.setFragmentArguments(fragment, "Geek", String.valueOf(rate));
            if (skills != null) {
                FragmentArgs.setFragmentArguments(fragment, "Skills", skills);
            }
            AddFragment(fragment, "GeekReviewFragment", true);
        }
    }

    @Override
    public void onSkillsSubmited(long[] skills) {
        if (!isDetached()) {
            // Adds the rates screen on the stack, passing the selected skills when present;
            // submitting a rate then reaches onRateSubmited.
            Fragment fragment = new GeekRatesFragment();
            if (skills != null) {
                FragmentArgs.setFragmentArguments(fragment, "Skills", skills);
            }
            AddFragment(fragment, "GeekRatesFragment", true);
        }
    }

    @Override
    public void onFeedbackSubmited() {

        // Order matters: the request is closed first, so setStatus(Undefined) resets to a fresh
        // map; the thank-you message is then shown over it.
        SWAGApp.Instance.RequestManager.onRequestFinished();
        setStatus(RequestStatus.Undefined);
        showTransparentMessage(getString(R.string.thank_you_for_using_swag_geek_bill));
        Utils.hideKeyboard(getActivity(), getView());
    }


	@Override
	public void onFinished() {

	}

    @Override
    public void onOptionsButtonClicked(String tag, int position) {
	    // For the apology dialog, the dialog is closed first. Then, for any tag, a shown
	    // RequestingFragment has its countdown stopped and hidden.
	    if(tag.equals(APOLOGIZE_FRAGMENT)){
			onGeekNotFoundIn5MinsDialogClose();
		}
        RequestingFragment fragment = (RequestingFragment) getChildFragmentManager()
                .findFragmentByTag("RequestingFragment");
        if (fragment != null) {
            
            // myTimer is static on RequestingFragment, so cancelling it stops the countdown for
            // every instance; it is nulled so a new timer can be started.
            if (RequestingFragment.myTimer!=null) {
                RequestingFragment.myTimer.cancel();
                RequestingFragment.myTimer = null;
            }
                fragment.timerll.setVisibility(View.GONE);
        }
    }

    private void onGeekNotFoundIn5MinsDialogClose() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(APOLOGIZE_FRAGMENT);
        // Removes the dialog only when it is resumed, since committing a transaction after state
        // is saved throws IllegalStateException.
        if (fragment != null && fragment.isResumed()) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        } else {
            SWAGLogger.Log(MapDrawerFragment.class.getSimpleName(), "MapDrawerFragment not resumed");
        }

        // Clearing "lastStatus" keeps setStatus from showing the dialog again for the same push.
        Prefs.clearPreferences(this.getActivity(), "lastStatus");
    }

	@Override
	public void onCancel() {

	}
	@Override
	public void onNegativeButtonClicked(String tag) {
        // The negative button on the apology dialog closes it and asks the RequestingFragment, if
        // present, to start cancelling the request.
        if(tag.equals(APOLOGIZE_FRAGMENT)){
			onGeekNotFoundIn5MinsDialogClose();
			RequestingFragment fragment = (RequestingFragment) getChildFragmentManager().findFragmentByTag("RequestingFragment");
			if(fragment != null){
				fragment.startCancelRequest("");
			}
		}

	}

    @Override
    public void onRequestGeek(GeekOnMap geek) {

    }

	@Override
	public void handleError(MyAsyncTask<?, ?> task, ServerResponse<?> response) {

		// Server errors from loader tasks go to the shared client error handler.
		SWAGClientAsyncTask.handleClientError(task, response);
	}

    @Override
    public void onContactGeek() {
    		SWAGLogger.LogDebug("MapDrawerFragment : onContactGeek");
    		Bundle args = new Bundle();
    		// Reads whether the geek's phone is mobile from the pending request, so this needs a
    		// pending request with a Geek set.
    		args.putBoolean("IsPhoneMobile", SWAGApp.Instance.RequestManager.getPendingRequest().Geek.IsPhoneMobile);
    		AddFragment(ContactDialog.instantiate(getActivity(), ContactDialog.class.getName(), args), "ContactDialog", true);

    }

    @Override
    public void onCallClicked() {
    	// ACTION_DIAL opens the dialer with the number filled in but does not place the call; the
    	// contact is then logged as a "Contact Client" event of type Phone.
    	Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + SWAGApp.Instance.RequestManager.getPendingRequest().Geek.phone));
		startActivity(intent);
    	Bundle bundle = new Bundle();
	    bundle.putString("Type", "Phone");
	    SWAGUtilsApp.logger.logEvent("Contact Client", bundle);
    }

    @Override
    public void onTextClicked() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Opens an SMS composer addressed to the geek's phone number from the pending request.
		intent.setData(Uri.parse("sms:" + SWAGApp.Instance.RequestManager.getPendingRequest().Geek.phone));
		startActivity(intent);
    }

    @Override
    public void onEmailClicked() {
    	// Shows the email dialog in the child stack and logs a "Contact Client" event of type
    	// Email.
    	AddFragment(EmailDialog.instantiate(getActivity(), EmailDialog.class.getName()), "EmailDialog", true);
    	Bundle bundle = new Bundle();
	    bundle.putString("Type", "Email");
	    SWAGUtilsApp.logger.logEvent("Contact Client", bundle);
    }

	@Override
	public void onConnectionRecovered() {
		SWAGLogger.Log(MapDrawerFragment.class.getSimpleName(), "onConnectionRecovered()");

		// The filter screen is found by its class simple name, the tag it was added under. The
		// recovery is forwarded to the fragment of its current tab, which is expected to implement
		// ILoaderHandler.
		FilterGeekSkillsFragment filterFragment = (FilterGeekSkillsFragment)getChildFragmentManager()
				.findFragmentByTag(FilterGeekSkillsFragment.class.getSimpleName());
		if (filterFragment != null) {
			((MyAsyncLoader.ILoaderHandler) filterFragment.getChildFragmentManager()
					.findFragmentByTag(filterFragment.skillsTabHost.getCurrentTabTag())).onConnectionRecovered();
		}

		// Same forwarding for the view-skills screen's current tab.
		ViewSkillsFragment viewSkillsFragment = (ViewSkillsFragment)getChildFragmentManager()
				.findFragmentByTag(ViewSkillsFragment.class.getSimpleName());
		if (viewSkillsFragment != null) {
			((MyAsyncLoader.ILoaderHandler) viewSkillsFragment.getChildFragmentManager()
					.findFragmentByTag(viewSkillsFragment.skillsTabHost.getCurrentTabTag())).onConnectionRecovered();
		}

		// Finally the root child is told, when it handles loader recovery itself.
		Fragment f = getChildFragmentManager().getFragments().get(0);
		if (f instanceof MyAsyncLoader.ILoaderHandler) {
			SWAGLogger.Log(MapDrawerFragment.class.getSimpleName(), "MyAsyncLoader.ILoaderHandler");
			((MyAsyncLoader.ILoaderHandler)f).onConnectionRecovered();
		}
	}
}
