/*
 * Skills tab of the filter screen. It requests skills (isSkill true), reads preselected IDs under
 * EXTRA_SELECTED_SKILLS, and shows the loaded list even when it is empty.
 */
package com.cyrelor.map;

import android.view.View;

import com.cyrelor.utils.entities.GeekSkillCert;

import java.util.List;

public class FilterGeekSkillsTab1 extends FilterGeekSkillsCerts
{	
	@Override
	public String getSelectedSkillsCertsKey()
	{
		return FilterGeekSkillsFragment.EXTRA_SELECTED_SKILLS;
	}

	@Override
	public boolean isSkill()
	{
		return true;
	}
	
	@Override
	public void onGeekSkillsCertsUploaded(List<GeekSkillCert> groupSkillsList)
	{
	}
	
	@Override
	void fillSkillsCertsData(List<GeekSkillCert> groupSkillsList)
	{
		// An empty list still shows the list view and filter; only a null list or a null adapter
		// hides them.
		if (groupSkillsList != null && geekSkillsCertsListAdapter != null)
		{
			geekSkillsCertsListView.setVisibility(View.VISIBLE);
			filter.setVisibility(View.VISIBLE);
			geekSkillsCertsListAdapter.setSkillsCerts(groupSkillsList);	
			// The preselected IDs are applied after the items are set, then the list is redrawn.
			geekSkillsCertsListAdapter.setSelectedSkillsCertsById(selectedSkillsCerts);
			geekSkillsCertsListAdapter.notifyDataSetChanged();
		}
		else
		{
			geekSkillsCertsListView.setVisibility(View.GONE);
			filter.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAllSkillsCertsUploaded(List<GeekSkillCert> skillsListAll)
	{
		// Caching the list lets a rebuilt view skip reloading. The "all" control is re-enabled
		// here as in onFinished.
		groupSkillsCertsList = skillsListAll;
		progressBar.setVisibility(View.INVISIBLE);
		fillSkillsCertsData(groupSkillsCertsList);		
		enableAll(true);		
	}
}
