/*
 * Filter screen with two tabs, skills and certifications, hosted in a FragmentTabHost. Both tabs
 * receive this fragment's arguments, and each picks its own preselected IDs from them. The save
 * button calls onLeftButtonClicked, which reads the current selection from each tab that exists.
 * It then passes both lists to the nearest IMapContainer parent.
 */
package com.cyrelor.map;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyrelor.R;
import com.cyrelor.controls.SWAGClientActionBar;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.tasks.MyAsyncTask;

import java.util.ArrayList;

public class FilterGeekSkillsFragment extends FragmentBase implements IActionBarContainer, MyAsyncTask.IWebServiceExceptionHandler
{		
	FragmentTabHost skillsTabHost;
	Button saveSkillsBtn;
	ArrayList<Long> selectedSkills;
	ArrayList<Long> selectedCerts;

	/**
	 * Argument keys for the preselected skill and certification ID lists; the tabs read the same
	 * keys.
	 */
	public static final String EXTRA_SELECTED_SKILLS = "EXTRA_SELECTED_SKILLS";
	public static final String EXTRA_SELECTED_CERTS = "EXTRA_SELECTED_CERTS";


	public void onStart()
	{
		super.onStart();
		((SWAGUtilsApp)this.getActivity().getApplication()).sendTracker("Filters");	
	}

	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_filter_geek_skills, container, false);
		Bundle args = getArguments();
		if(args != null && args.containsKey(EXTRA_SELECTED_SKILLS))
		{
			// Kept as a fallback: if a tab was never created, this list from the arguments is what
			// gets sent.
			selectedSkills = (ArrayList<Long>)args.getSerializable(EXTRA_SELECTED_SKILLS);
		}
		if(args != null && args.containsKey(EXTRA_SELECTED_CERTS))
		{
			selectedCerts = (ArrayList<Long>)args.getSerializable(EXTRA_SELECTED_CERTS);
		}
	
		skillsTabHost = (FragmentTabHost) view.findViewById(R.id.profile_tabs);
		// The tabs live in the child fragment manager, which is where onLeftButtonClicked looks
		// them up.
		skillsTabHost.setup(this.getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		// The tags "tab1" and "tab2" are what onLeftButtonClicked searches for and casts. Renaming
		// one here breaks that lookup.
		skillsTabHost.addTab(skillsTabHost.newTabSpec("tab1").setIndicator("Skills"), FilterGeekSkillsTab1.class, getArguments());
		skillsTabHost.addTab(skillsTabHost.newTabSpec("tab2").setIndicator("Certifications") , FilterGeekSkillsTab2.class, getArguments());
		
		
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		SWAGClientActionBar actionBar = (SWAGClientActionBar)view.findViewById(R.id.action_bar);
		// Sets this fragment as the action bar's IActionBarContainer; the button callbacks below
		// implement that interface.
		actionBar.container = this;
		
		saveSkillsBtn = (Button)view.findViewById(R.id.save_skills);
		saveSkillsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onLeftButtonClicked();
			}
		});		
		
	}

	@Override
	public boolean isAvailable()
	{
		// Reports the container as available only while the fragment is resumed.
		return isResumed();
	}

	@Override
	public void onLockedException()
	{
	
	}

	@Override
	public void onLeftButtonClicked()
	{
		// A tab never opened has no fragment yet, so its list stays as read from the arguments.
		if(getChildFragmentManager().findFragmentByTag("tab1") != null)
		{
			selectedSkills = ((FilterGeekSkillsTab1)getChildFragmentManager().findFragmentByTag("tab1")).getSelectedSkillsCerts();
		}
		if(getChildFragmentManager().findFragmentByTag("tab2") != null)
		{
			selectedCerts = ((FilterGeekSkillsTab2)getChildFragmentManager().findFragmentByTag("tab2")).getSelectedSkillsCerts();
		}
		// Null lists become empty lists, so the container never receives null.
		if(selectedSkills == null)
		{
			selectedSkills = new ArrayList<Long>();
		}
		if(selectedCerts == null)
		{
			selectedCerts = new ArrayList<Long>();
		}
		// Without such a parent the selection is dropped silently.
		IMapContainer container = getParent(IMapContainer.class);
		if (container != null)
			container.setSelectedSkillsAndCerts(selectedSkills, selectedCerts);
	}

	@Override
	public void onRightButtonClicked()
	{
	
	}
	
	private void enableAll(boolean b)
	{
		View view = getView();
		if (view != null)
			view.findViewById(R.id.profile_content).setEnabled(b);
	}
	
	private void setVisibleAll(boolean visible)
	{
		View view = getView();
		if (view != null)
			view.findViewById(R.id.profile_content).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

}
