/*
 * Behaves like HiringSkillsAdapter but draws with its own item layout, white text at every tree
 * level and its own expand marker images. Header rows keep the base layout.
 */
package com.cyrelor.utils.skillscertsadapter;

import android.content.Context;

import com.cyrelor.utils.R;

public class HiringSkillsBlueAdapter extends HiringSkillsAdapter {
    public HiringSkillsBlueAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.blue_skills_certs_list_item;
    }

    @Override
    protected int[] getTextColors() {
        return new int[]{R.color.swagWhite, R.color.swagWhite, R.color.swagWhite};
    }

    @Override
    protected int getClosedExpandMarkerResId() {
        return R.drawable.list_closed;
    }

    @Override
    protected int getOpenedExpandMarkerResId() {
        return R.drawable.list_opened;
    }
}
