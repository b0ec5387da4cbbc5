/*
 * Puts checkboxes only on leaf rows, bound to the IsSelected field, and makes a row bold once its
 * selected-children count is above zero. A check or uncheck is passed to selectOrigin, which moves
 * that count by one on the node's group.
 */
package com.cyrelor.utils.skillscertsadapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;

import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.entities.GeekSkillCert;

public class HiringSkillsAdapter extends GeekSkillsCertsListAdapter {
    public HiringSkillsAdapter(Context context) {
        super(context);
    }

    @Override
    protected void setCheckBoxVisibility(GeekSkillCert geekSkill, CheckBox check) {
        if (geekSkill.IsSubGroup) {
            check.setVisibility(View.GONE);
        } else {
            check.setVisibility(View.VISIBLE);
            check.setChecked(isItemSelected(geekSkill));
        }
    }

    @Override
    protected void setTextTypeForSkill(GeekSkillCert geekSkill) {
        // No reset to normal is needed, because every row view is freshly inflated.
        if (geekSkill.getNumberOfSelectedChildren() > 0) {
            nameTv.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    protected void setSelectionChangesInTree(boolean isChecked, GeekSkillCert geekSkill) {
        SWAGLogger.Log(GeekSkillsCertsListAdapter.class.getSimpleName(), "parent " + (geekSkill.parent == null ? "null" : geekSkill.parent.Name));

        selectOrigin(geekSkill, isChecked);
    }

    /**
     * Reads and writes the IsSelected field directly instead of using the base class accessors.
     */
    @Override
    protected boolean isItemSelected(GeekSkillCert item) {
        return item.IsSelected;
    }

    @Override
    protected void setItemSelected(GeekSkillCert item, boolean value) {
        item.IsSelected = value;
    }
}
