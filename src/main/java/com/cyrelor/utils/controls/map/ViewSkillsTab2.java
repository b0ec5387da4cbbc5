/*
 * The certificates tab asks the base class for certificates, since isSkill is false.
 * onGeekSkillsCertsUploaded always hides the progress bar but forwards only a non-empty list. A
 * null or empty upload therefore leaves the list view in whatever state it had. When
 * fillSkillsData is called directly with an empty list, it hides the list view.
 */
package com.cyrelor.utils.controls.map;

import android.view.View;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;

import java.util.List;

public class ViewSkillsTab2 extends ViewSkillsCerts
{
    @Override
    public void onGeekSkillsCertsUploaded(List<GeekSkillCert> certsList)
    {
        progressBar.setVisibility(View.INVISIBLE);
        SWAGLogger.LogDebug("ProfileTab2 : onGeekSkillsCertsUploaded");
        if (certsList != null && !certsList.isEmpty())
        {
            fillSkillsData(getView(), certsList);
        }
    }

    @Override
    boolean isSkill()
    {
        return false;
    }

    @Override
    void fillSkillsData(View v, List<GeekSkillCert> groupSkillslist)
    {
        if (groupSkillslist != null && !groupSkillslist.isEmpty())
        {
            // Every entry is expanded before it reaches the adapter, the same as on the skills
            // tab.
            GeekSkillCert.expandAll(groupSkillslist);
            geekSkillsCertsListView.setVisibility(View.VISIBLE);
            SWAGLogger.LogDebug(
                    "ProfileTab2 : certsList1 size " + groupSkillslist.size());
            geekSkillsCertsListAdapter.setSkillsCerts(groupSkillslist);
            geekSkillsCertsListAdapter.notifyDataSetChanged();
        }
        else
        {
            geekSkillsCertsListView.setVisibility(View.GONE);
        }
    }
}
