/*
 * Shows the tree with every checkbox hidden and names in the normal typeface at every level.
 * Selection changes are still forwarded to selectOrigin, as in HiringSkillsAdapter, so group
 * counters track them.
 */
package com.cyrelor.utils.skillscertsadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;

public class ViewSkillsAdapter extends GeekSkillsCertsListAdapter {
    public ViewSkillsAdapter(Context context) {
        super(context);
    }

    @Override
    protected void setCheckBoxVisibility(GeekSkillCert geekSkill, CheckBox check) {
        check.setVisibility(View.GONE);
    }

    @Override
    protected void setTextTypeForSkill(GeekSkillCert geekSkill) {
        // The typeface is set explicitly, so every row uses the normal typeface whatever its
        // selection count.
        nameTv.setTypeface(null, Typeface.NORMAL);
    }

    @Override
    protected void setSelectionChangesInTree(boolean isChecked, GeekSkillCert geekSkill) {
        SWAGLogger.Log(GeekSkillsCertsListAdapter.class.getSimpleName(), "parent " + (geekSkill.parent == null ? "null" : geekSkill.parent.Name));

        selectOrigin(geekSkill, isChecked);
    }
}
