/*
 * Certifications tab of the filter screen. It requests certifications (isSkill false) and reads
 * preselected IDs under EXTRA_SELECTED_CERTS. Unlike the skills tab, an empty or null list hides
 * the list view and the filter.
 */
package com.cyrelor.map;

import android.view.View;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;

import java.util.List;

public class FilterGeekSkillsTab2 extends FilterGeekSkillsCerts
{
	@Override
	public String getSelectedSkillsCertsKey()
	{
		return FilterGeekSkillsFragment.EXTRA_SELECTED_CERTS;
	}
	
	@Override
	public boolean isSkill()
	{
		return false;
	}
	
	@Override
	void fillSkillsCertsData(List<GeekSkillCert> certsList)
	{
		if (certsList != null && !certsList.isEmpty() && geekSkillsCertsListAdapter != null)
		{
			geekSkillsCertsListView.setVisibility(View.VISIBLE);
			filter.setVisibility(View.VISIBLE);
			geekSkillsCertsListAdapter.setSkillsCerts(certsList);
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
	public void onAllSkillsCertsUploaded(List<GeekSkillCert> skillsCertsListAll)
	{
		// The result is cached even when null or empty. A null cache makes the next onViewCreated
		// request again, while an empty one is redrawn as hidden.
		groupSkillsCertsList = skillsCertsListAll;
		progressBar.setVisibility(View.INVISIBLE);	
		// For a null or empty result the fill is skipped here, so the list and filter keep
		// whatever visibility they had.
		if (skillsCertsListAll != null && !skillsCertsListAll.isEmpty())
		{
			fillSkillsCertsData(skillsCertsListAll);
		}
		enableAll(true);
		
	}

	@Override
	public void onGeekSkillsCertsUploaded(List<GeekSkillCert> certsList)
	{
		// Handles the per-geek upload callback the same way, also skipping the fill on a null or
		// empty result.
		progressBar.setVisibility(View.INVISIBLE);
		SWAGLogger.LogDebug("ProfileTab2 : onGeekSkillsCertsUploaded");
		if(certsList != null && !certsList.isEmpty())
		{
			fillSkillsCertsData(certsList);
		}
	}

}
