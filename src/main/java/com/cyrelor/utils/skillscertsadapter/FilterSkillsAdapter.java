/*
 * Skill and certificate list adapter for filtering, where every row, subgroups included, shows a
 * checkbox ticked according to isItemSelected, and names of items with selected children are set
 * bold. Checking a plain item passes it to selectOrigin with the flag. Checking a subgroup goes to
 * setSelectionForSubGroup, which first passes the parent the change in the number of selected
 * children and then selects or clears the whole group.
 */
package com.cyrelor.utils.skillscertsadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;

public class FilterSkillsAdapter extends GeekSkillsCertsListAdapter {

    public FilterSkillsAdapter(Context ctx) {
        super(ctx);

    }

    @Override
    protected void setCheckBoxVisibility(GeekSkillCert gsc, CheckBox checkBox) {
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(isItemSelected(gsc));
    }

    @Override
    protected void setTextTypeForSkill(GeekSkillCert skill) {
        if (skill.getNumberOfSelectedChildren()>0){
            nameTv.setTypeface(null, Typeface.BOLD);
        }
    }
    @Override
    protected void setSelectionChangesInTree(boolean isChecked, GeekSkillCert geekSkillCert) {
        // Plain items go to selectOrigin with the checked flag, while a subgroup toggles all of
        // its children at once.
        if (!geekSkillCert.IsSubGroup) {
            SWAGLogger.Log(GeekSkillsCertsListAdapter.class.getSimpleName(),
                    "parent "+(geekSkillCert.parent==null?"null":geekSkillCert.parent.Name));
            selectOrigin(geekSkillCert, isChecked);
        }
        else {
            setSelectionForSubGroup(isChecked, geekSkillCert);
        }
    }

    /**
     * Sets selection for all children
     * @param isSelected
     * @param gsc group
     */
    public void setSelectionForSubGroup(boolean isSelected, GeekSkillCert gsc){
        SWAGLogger.Log(GeekSkillsCertsListAdapter.class.getSimpleName(),
                "setSelectionForSubGroup : group "+gsc.toString());
        int selectedInGroup = gsc.getNumberOfSelectedChildren();
        SWAGLogger.Log(GeekSkillsCertsListAdapter.class.getSimpleName(),
                "setSelectionForSubGroup : selectedInGroup = " + selectedInGroup);
        // selectedInGroup is read before the group changes, so the delta given to the parent is
        // measured against the old state. For example, with 5 non-subgroup children of which 2 are
        // selected, unchecking passes -2 and checking passes 5 - 2 = 3.
        if (!isSelected) {
            selectOrigin(gsc.parent, -selectedInGroup);
            removeSelectionInGroup(gsc);
        }
        else {
            selectOrigin(gsc.parent, gsc.getCountChildrenNotSubGroup()-selectedInGroup);
            SWAGLogger.Log(GeekSkillsCertsListAdapter.class.getSimpleName(),
                    "setSelectionForSubGroup : CountChildrenNotSubGrou = " + gsc.getCountChildrenNotSubGroup());
            setSelectionInGroup(gsc);
        }
    }

}
