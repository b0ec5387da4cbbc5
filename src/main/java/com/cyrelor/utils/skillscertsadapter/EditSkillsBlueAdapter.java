/*
 * Variant of EditSkillsAdapter that keeps its checkbox, bold and selection behaviour and only
 * swaps resources: the blue item layout, its own open and closed expand markers, and white for all
 * three text colours.
 */
package com.cyrelor.utils.skillscertsadapter;

import android.content.Context;

import com.cyrelor.utils.R;

public class EditSkillsBlueAdapter extends EditSkillsAdapter {
    public EditSkillsBlueAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    protected int getClosedExpandMarkerResId() {
        return R.drawable.list_closed;
    }
    @Override
    protected int getOpenedExpandMarkerResId() {
        return R.drawable.list_opened;
    }

    @Override
    protected int[] getTextColors() {
        return new int[] { R.color.swagWhite, R.color.swagWhite, R.color.swagWhite};
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.blue_skills_certs_list_item;
    }
}
