/*
 * A base fragment that loads one geek's skills or certificates with a loader and shows them in a
 * ListView with a progress bar. onCreateView reads the geek id from the arguments. onViewCreated
 * then binds the list, attaches a ViewSkillsAdapter, finds the progress bar and starts the load.
 * Subclasses choose what to load through isSkill() and render the result through fillSkillsData.
 * The loader reports its start and end through onStartLoad and onFinished. When the connection
 * comes back, onConnectionRecovered either reruns a loader marked for retry or, if no loader
 * exists yet, starts the load from scratch.
 */
package com.cyrelor.utils.controls.map;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.skillscertsadapter.GeekSkillsCertsListAdapter;
import com.cyrelor.utils.skillscertsadapter.ViewSkillsAdapter;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyLoaderCallback;
import com.cyrelor.utils.tasks.SkillsTasks;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewSkillsCerts extends DrawerFragmentBase implements SkillsTasks.ISkillsCertsUploaded,
        MyAsyncLoader.ILoaderHandler
{

    ProgressBar progressBar;
    List<GeekSkillCert> groupSkillsCertsList;
    ListView geekSkillsCertsListView;
    GeekSkillsCertsListAdapter geekSkillsCertsListAdapter;
    /**
     * Stays null when the arguments lack EXTRA_GEEK_ID, and is handed to the task factory as it
     * is.
     */
    Long geekId;

    MyLoaderCallback<ArrayList<GeekSkillCert>> getLoaderCallback;
    MyAsyncLoader<ArrayList<GeekSkillCert>> getSkillsTask;
    public static final String GET_LOADER_TAG = "GetAsyncLoader";
    public static final int GET_ASYNC_LOADER = 1;

    public static final String EXTRA_GEEK_ID = "EXTRA_GEEK_ID";

    abstract void fillSkillsData(final View rootView, List<GeekSkillCert> groupSkillsCertsList);

    abstract boolean isSkill();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_view_skills_tab, container, false);

        Bundle b = getArguments();
        if (b != null && b.containsKey(EXTRA_GEEK_ID))
        {
            geekId = b.getLong(EXTRA_GEEK_ID);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        geekSkillsCertsListView = (ListView) view.findViewById(R.id.SkillsCertsListView);
        super.onViewCreated(view, savedInstanceState);
        geekSkillsCertsListAdapter = new ViewSkillsAdapter(getActivity());

        // The adapter must exist before it is set on the list, so it is created just above this
        // call.
        setGroupAdapter();

        // The progress bar is looked up before the load starts, because onStartLoad and onFinished
        // both use it.
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        getGeekSkillsList();
    }

    @Override
    public void onStartLoad()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void setGroupAdapter()
    {
        geekSkillsCertsListView.setAdapter(geekSkillsCertsListAdapter);
    }

    @Override
    public void onGeekSkillsCertsSeted(Boolean result)
    {
    }

    @Override
    public void onGeekSkillsCertsAdded(Long result)
    {
    }

    @Override
    public void onAllSkillsCertsUploaded(List<GeekSkillCert> skillsCertsListAll)
    {
    }

    private void getGeekSkillsList()
    {
        // This fragment is passed twice, once as the upload listener and once as the loader
        // handler, since it implements both interfaces.
        getSkillsTask = SkillsTasks
                .getSkillsCertsTaskInstance(this,
                        this, true, geekId, isSkill(), getActivity());

        getLoaderCallback = new MyLoaderCallback<>(getSkillsTask, GET_LOADER_TAG);

        // Without a connection no loader is created here, so onConnectionRecovered() later finds
        // none and calls this method again.
        if (((SWAGUtilsApp) getActivity().getApplication()).checkInternetConnection(
                getActivity()))
        {
            // restartLoader replaces any earlier loader with the same id, so each call binds a new
            // loader to the new callback. forceLoad then starts a load at once.
            Loader<ArrayList<GeekSkillCert>> loader = getLoaderManager().
                    restartLoader(GET_ASYNC_LOADER, null, getLoaderCallback);

            loader.forceLoad();
        }
    }

    @Override
    public void onDetach()
    {
        SWAGLogger.LogDebug((" ViewSkillsCerts : onDetach()"));
        // Drops the adapter and the cached list; onViewCreated builds a new adapter when the view
        // is created again.
        geekSkillsCertsListAdapter = null;
        groupSkillsCertsList = null;
        super.onDetach();
    }

    @Override
    public void onFinished()
    {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionRecovered()
    {
        MyAsyncLoader loader = null;
        // getLoader returns null when no loader with this id was created, which is the case when
        // the first attempt happened offline.
        loader = (MyAsyncLoader) getLoaderManager().getLoader(GET_ASYNC_LOADER);
        if (loader != null)
        {
            // Only a loader that flagged itself for retry is reloaded. The flag is cleared first,
            // so a second recovery event does not start a second load.
            if (loader.retry)
            {
                SWAGLogger.Log(ViewSkillsCerts.class.getSimpleName(), hashCode() + " loader.retry");
                loader.retry = false;
                loader.forceLoad();
            }
        }
        else
        {
            getGeekSkillsList();
        }
    }
}
