/*
 * Lets the client pick a location for a request from the current location, a list of recent places
 * loaded from the server, or a place search in the action bar. Each start of the fragment runs an
 * async task that fetches the recent places and fills the list through RecentPlaceListAdapter
 * while a progress bar is shown. Choices are passed up to a parent implementing
 * ILocationListContainer, and search suggestions go to a parent implementing the place suggestions
 * listener. When no such parent is found, the click or listener is ignored.
 */
package com.cyrelor.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.SWAGClientAsyncTask;
import com.cyrelor.controls.SWAGClientActionBar;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.IDrawerFragment;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.controls.PlacePredictionsAutoComplete;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.entities.MapPlace;
import com.cyrelor.utils.webserviceinteraction.OrderModule;
import com.cyrelor.utils.webserviceinteraction.ServerResponse;
import com.cyrelor.utils.webserviceinteraction.WebException;

import java.util.ArrayList;

/**
 * Client location fragment. Client is allowed to choose the location
 * between the current location, a recent place from the list, and place selection by searching
 * in the action bar
 */
public class RecentPlacesFragment extends FragmentBase implements IActionBarContainer {
    ListView list;
    SWAGClientAsyncTask<Void, ArrayList<MapPlace>> getRecentPlacesTask;

    /**
     * Rebuilds the place from the JSON text written into the row by RecentPlaceListAdapter, not
     * from the adapter by position.
     */
    AdapterView.OnItemClickListener someLocationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            Gson g = new Gson();
            MapPlace selectedPlace = g
                    .fromJson(
                            ((TextView) view.findViewById(R.id.json))
                                    .getText().toString(),
                            MapPlace.class);

            ILocationListContainer container = getParent(ILocationListContainer.class);
            if (container != null) container.onLocationClicked(selectedPlace);

        }
    };

    View.OnClickListener currentLocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ILocationListContainer container = getParent(ILocationListContainer.class);
            if (container != null) container.onCurrentLocationClicked();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_map_recent_places, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SWAGClientActionBar actionBar = (SWAGClientActionBar)view.findViewById(R.id.action_bar);
        actionBar.container = this;
        // Pre-fills the search field with the address of the request's source place when one is
        // already set.
        if (SWAGApp.Instance.RequestManager.getPotentialRequest().sourcePlace != null)
            actionBar.search.setText(SWAGApp.Instance.RequestManager.getPotentialRequest().sourcePlace.address);
        // The action bar gets a suggestions listener only when a parent implements the interface.
        PlacePredictionsAutoComplete.IPlaceSuggestionsListener container = getParent(PlacePredictionsAutoComplete.IPlaceSuggestionsListener.class);
        if (container != null) actionBar.setIPlaceSuggestionsListener(container);

        view.findViewById(R.id.current_location).setOnClickListener(currentLocationClickListener);
        list = (ListView) view.findViewById(R.id.places_list);
        list.setOnItemClickListener(someLocationClickListener);
        list.requestFocus();
    }

    /**
     * The recent places list is fetched again on every start, replacing the adapter on success.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((SWAGUtilsApp)getActivity().getApplication()).sendTracker("Selecting Location");

        // Captured as final so the task's callbacks can show and hide it.
        final ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
        getRecentPlacesTask = new SWAGClientAsyncTask<Void, ArrayList<MapPlace>>(this) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected ServerResponse<ArrayList<MapPlace>> doInBackground(Void... params) {
                ServerResponse<ArrayList<MapPlace>> response = null;
                try {
                    response = OrderModule.getRecentPlacesList();
                    return response;
                } catch (Exception e) {
                    if (e instanceof WebException) exceptionType = ((WebException)e).type;
                    exceptionMessage = e.getMessage();
                    e.printStackTrace();
                    return response;
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(ArrayList<MapPlace> result) {
                // A null result leaves the list with its previous adapter, or empty on the first
                // load.
                if (result != null)
                    list.setAdapter(new RecentPlaceListAdapter(list.getContext(), result));
            }

            @Override
            public void onFail(String exceptionMessage, String exceptionType) {
                // A failure is only logged; the list is left as it was and the current location
                // option still works.
                SWAGLogger.Log("loadRecentPlacesToListView", exceptionMessage);
            }
        };
        getRecentPlacesTask.execute();
    }

    @Override
    public void onLeftButtonClicked() {
        IDrawerFragment container = getParent(IDrawerFragment.class);
        if (container != null) container.onBackPressed();
    }

    @Override
    public void onRightButtonClicked() {
    }
}
