/*
 * Skill and certificate list adapter for editing, where only rows that are not subgroups show a
 * checkbox, ticked according to isItemSelected. Names of items with selected children are set
 * bold, and every check change is logged with the parent's name and passed to selectOrigin.
 */
package com.cyrelor.utils.skillscertsadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;

public class EditSkillsAdapter extends GeekSkillsCertsListAdapter {

    public EditSkillsAdapter(Context ctx) {
        super(ctx);

    }

    @Override
    protected void setCheckBoxVisibility(GeekSkillCert gsc, CheckBox checkBox) {
        // Subgroup rows get no checkbox, so a whole group cannot be toggled at once here, unlike
        // in FilterSkillsAdapter.
        if(gsc.IsSubGroup) {
            checkBox.setVisibility(View.GONE);
        }
        else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(isItemSelected(gsc));
        }
    }

    @Override
    protected void setTextTypeForSkill(GeekSkillCert skill) {
        if (skill.getNumberOfSelectedChildren()>0){
            nameTv.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    protected void setSelectionChangesInTree(boolean isChecked, GeekSkillCert geekSkillCert) {
        SWAGLogger.Log(GeekSkillsCertsListAdapter.class.getSimpleName(),
                "parent "+(geekSkillCert.parent==null?"null":geekSkillCert.parent.Name));
        this.selectOrigin(geekSkillCert, isChecked);
    }

}
