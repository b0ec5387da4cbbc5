/*
 * The skills tab asks the base class for skills, since isSkill is true. When the upload arrives it
 * stores the list, expands every entry, pushes the list into the shared adapter and hides the
 * progress bar.
 */
package com.cyrelor.utils.controls.map;

import android.view.View;

import com.cyrelor.utils.entities.GeekSkillCert;

import java.util.List;

public class ViewSkillsTab extends ViewSkillsCerts
{
    @Override
    boolean isSkill()
    {
        return true;
    }

    @Override
    void fillSkillsData(View rootView, List<GeekSkillCert> groupSkillsList)
    {
        // A null root view means the fragment's view is gone, so the adapter is left untouched.
        if (rootView != null && groupSkillsList != null)
        {
            geekSkillsCertsListAdapter.setSkillsCerts(groupSkillsList);
            geekSkillsCertsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGeekSkillsCertsUploaded(List<GeekSkillCert> groupSkillslist)
    {
        groupSkillsCertsList = groupSkillslist;
        GeekSkillCert.expandAll(groupSkillsCertsList);
        fillSkillsData(getView(), groupSkillsCertsList);
        progressBar.setVisibility(View.INVISIBLE);
    }
}
