/*
 * Shared base for the skills and certifications filter tabs. Each subclass chooses the list kind
 * through isSkill, the argument key for preselected IDs, and how a loaded list is shown.
 * onViewCreated builds a filterable adapter, then either redraws a list kept from an earlier load
 * or starts a loader through SkillsTasks; the subclass load callback stores the result in
 * groupSkillsCertsList. onStartLoad and onFinished wrap the load with the progress bar and the
 * "all" control. onConnectionRecovered reruns a load that could not start or that asked for a
 * retry.
 */
package com.cyrelor.map;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cyrelor.SWAGApp;
import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.R;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.skillscertsadapter.FilterSkillsAdapter;
import com.cyrelor.utils.skillscertsadapter.GeekSkillsCertsListAdapter;
import com.cyrelor.utils.tasks.MyAsyncLoader;
import com.cyrelor.utils.tasks.MyLoaderCallback;
import com.cyrelor.utils.tasks.SkillsTasks;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterGeekSkillsCerts extends DrawerFragmentBase implements SkillsTasks.ISkillsCertsUploaded, MyAsyncLoader.ILoaderHandler
{
	ListView geekSkillsCertsListView;
	EditText filter;
	ProgressBar progressBar;
			
	GeekSkillsCertsListAdapter geekSkillsCertsListAdapter;	
	List<GeekSkillCert> groupSkillsCertsList;
	
	/**
	 * IDs to mark as selected once the list is shown; stays null when the arguments lack the
	 * subclass key.
	 */
	ArrayList<Long> selectedSkillsCerts;
	Long geekId;
	
	public static final String GET_LOADER_TAG = "GetAsyncLoader";
	/**
	 * Loader ID used by getGeekSkillsList to start the loader and by onConnectionRecovered to look
	 * it up.
	 */
	public static final int GET_ASYNC_LOADER = 1;
	MyLoaderCallback<ArrayList<GeekSkillCert>> getLoaderCallback;
	MyAsyncLoader<ArrayList<GeekSkillCert>> getSkillsTask;
	
	abstract void fillSkillsCertsData(List<GeekSkillCert> skillsList);
	abstract boolean isSkill();
	abstract String getSelectedSkillsCertsKey();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
	}
	
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_view_skills_tab, container, false);
		Bundle args = getArguments();
		// The key differs per subclass, so both tabs can receive one shared arguments bundle and
		// each reads only its own list.
		if(args != null && args.containsKey(getSelectedSkillsCertsKey()))
		{
			selectedSkillsCerts = (ArrayList<Long>)args.getSerializable(getSelectedSkillsCertsKey());
		}
		return view;
	}
	
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState)
	 {
	     geekSkillsCertsListView = (ListView)view.findViewById(R.id.SkillsCertsListView);
	     super.onViewCreated(view, savedInstanceState);
	     geekSkillsCertsListAdapter = new FilterSkillsAdapter(getActivity());
	     geekSkillsCertsListView.setAdapter(geekSkillsCertsListAdapter); 
	     progressBar = (ProgressBar)view.findViewById(R.id.progress);
	     filter = (EditText)view.findViewById(R.id.filter);
	     
	     filter.addTextChangedListener(new TextWatcher()
	     {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
			{
				if(geekSkillsCertsListAdapter != null)
				{
					// Filters the list on every text change. After onDetach the adapter is null
					// and typing has no effect.
					geekSkillsCertsListAdapter.getFilter().filter(cs); 
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0)
			{
				
			}
		});
	     
	     if(getActivity() != null)
	     {
	    	 // A list kept from an earlier load is redrawn without a new request, for example when
	    	 // the view is rebuilt while the fragment stays attached.
	    	 if(groupSkillsCertsList == null)
	    	 {
	    		 getGeekSkillsList();
	    	 }
	    	 else
	    	 {
	    		 fillSkillsCertsData(groupSkillsCertsList);
	    	 }
	     }
	 }
	
	@Override
	public void onStartLoad()
	{
		progressBar.setVisibility(View.VISIBLE);
		// Disables the "all" control during loading; onFinished enables it again.
		enableAll(false);
	}
	
	@Override
	public void onGeekSkillsCertsSeted(Boolean result)
	{
		
	}

	@Override
	public void onGeekSkillsCertsAdded(Long result)
	{
		
	}

		
	private void getGeekSkillsList()
	{					
		// isSkill() decides whether skills or certifications are requested, and this fragment is
		// passed in as the result handler.
		getSkillsTask = SkillsTasks.getSkillsCertsTaskInstance(FilterGeekSkillsCerts.this, this, false, null, isSkill(), getActivity());
		getLoaderCallback = new MyLoaderCallback<ArrayList<GeekSkillCert>>(getSkillsTask, GET_LOADER_TAG);
		// Offline, nothing is loaded here; onConnectionRecovered then finds no loader with this ID
		// and calls this method again.
		if(SWAGApp.Instance.checkInternetConnection(getActivity()))
		{
			// restartLoader replaces any earlier loader with this ID, and forceLoad starts it at
			// once.
			Loader<ArrayList<GeekSkillCert>> loader = getLoaderManager().restartLoader(GET_ASYNC_LOADER, null, getLoaderCallback);
			loader.forceLoad();
		}
	}
	
	@Override
	public void onDetach()
	{
		SWAGLogger.LogDebug(" FilterTab1 : onDetach()");
		// Dropping the cached list makes the next onViewCreated load the data again.
		geekSkillsCertsListAdapter = null;
		groupSkillsCertsList = null;
		super.onDetach();
	}
	
	
	public ArrayList<Long> getSelectedSkillsCerts()
	{
		// Reads from the adapter, so it may only be called between onViewCreated and onDetach,
		// while the adapter exists.
		return GeekSkillCert.getSelectedSkillsCertsIds(geekSkillsCertsListAdapter.getRootSkillsCerts());
	}
	
	public void enableAll(boolean value)
	{
		View view = getView();
		if (view != null)
			view.findViewById(R.id.all).setEnabled(value);
	}
	
	@Override
	public void onFinished()
	{
		progressBar.setVisibility(View.GONE);
		enableAll(true);
	}

	@Override
	public void onConnectionRecovered()
	{
		MyAsyncLoader loader =  (MyAsyncLoader)getLoaderManager().getLoader(GET_ASYNC_LOADER);
		// An existing loader reruns only when its retry flag is set. The flag is cleared first so
		// each recovery reruns it once. An existing loader without the flag is left alone.
		if(loader != null && loader.retry)
		{
			SWAGLogger.Log(FilterGeekSkillsCerts.class.getSimpleName(), this.hashCode() + " loader.retry");
			loader.retry = false;
			loader.forceLoad();				
		}
		else if (loader == null)
		{
			getGeekSkillsList();
		}
	}
}
