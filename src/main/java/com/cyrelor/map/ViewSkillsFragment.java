/*
 * Shows a skills screen as a tabbed fragment inside a drawer host. onCreateView builds a
 * FragmentTabHost whose tab fragments live in this fragment's child fragment manager, always adds
 * a Skills tab, and adds a Certifications tab only when the arguments carry a positive certificate
 * count; both tabs receive the same arguments bundle. onViewCreated then wires the action bar back
 * to this fragment, so its left button asks the nearest IDrawerFragment parent to go back.
 */
package com.cyrelor.map;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.R;
import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.FragmentBase;
import com.cyrelor.utils.IDrawerFragment;
import com.cyrelor.utils.SWAGUtilsApp;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.controls.map.ViewSkillsTab;
import com.cyrelor.utils.controls.map.ViewSkillsTab2;

public class ViewSkillsFragment extends DrawerFragmentBase implements IActionBarContainer
{
	public static final String	EXTRA_NUMBER_CERTIFICATES	= "EXTRA_NUMBER_CERTIFICATES";

	public static final String	EXTRA_GEEK_ID				= "EXTRA_GEEK_ID";

	public ViewSkillsFragment()
	{
	}
	
	@Override
	public void onStart()
	{
		// The screen-view report is sent on every onStart, so it fires again each time the
		// fragment becomes visible after being stopped.
		super.onStart();
		((SWAGUtilsApp) getActivity().getApplication()).sendTracker("Geek skills & certifications");
	}

	protected FragmentBase.ProfileFragmentMode	mode	= FragmentBase.ProfileFragmentMode.View;

	SWAGActionBar				actionBar;

	FragmentTabHost				skillsTabHost;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_view_skills, container, false);
		
		skillsTabHost = (FragmentTabHost) view.findViewById(R.id.profile_tabs);
		// setup must run before any addTab; tab fragments are attached into the realtabcontent
		// container and, through the child fragment manager, follow this fragment's lifecycle.
		skillsTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		
		skillsTabHost.addTab(skillsTabHost.newTabSpec("tab1")
				.setIndicator("Skills"), 
				ViewSkillsTab.class,
				getArguments());
		
		// A missing bundle or missing key reads as 0, which hides the tab; for example a count of
		// 3 gives two tabs, while 0 or an absent key leaves only Skills.
		if (getArguments() != null && getArguments().getInt(EXTRA_NUMBER_CERTIFICATES, 0) > 0) {
			skillsTabHost.addTab(skillsTabHost.newTabSpec("tab2")
					.setIndicator("Certifications"), 
					ViewSkillsTab2.class,
					getArguments());
		}
	
		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		actionBar = (SWAGActionBar) view.findViewById(com.cyrelor.utils.R.id.action_bar);
		// Setting the container routes action bar clicks to onLeftButtonClicked and
		// onRightButtonClicked below.
		actionBar.container = this;
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onLeftButtonClicked()
	{
		// If no enclosing IDrawerFragment is found, the left button click does nothing.
		IDrawerFragment container = getParent(IDrawerFragment.class);
		if(container != null)
		{
			container.onBackPressed();
		}
	}
	
	

	@Override
	public void onRightButtonClicked()
	{

	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

}
