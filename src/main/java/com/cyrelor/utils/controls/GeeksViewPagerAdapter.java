/*
 * Pager adapter that builds one SelectedGeekFragment per geek in the list. It passes the geek as
 * JSON and a remote flag only once the geek carries details; other geeks get a page with no
 * arguments.
 */
package com.cyrelor.utils.controls;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.google.gson.Gson;
import com.cyrelor.utils.FragmentArgs;
import com.cyrelor.utils.controls.map.SelectedGeekFragment;
import com.cyrelor.utils.entities.GeekOnMap;

import java.util.List;

public class GeeksViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<GeekOnMap> geeks;

    private boolean isRemote = false;

    public GeeksViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setGeeks(List<GeekOnMap> geeks){
        this.geeks = geeks;
    }

    public void setRemote(boolean remote) {
        isRemote = remote;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes every notifyDataSetChanged recreate all pages, so the
        // pages pick up newly loaded details.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {

        SelectedGeekFragment frGeek = new SelectedGeekFragment();

        if (geeks != null && position >= 0 && position < geeks.size()) {
            GeekOnMap geek = geeks.get(position);
            if (geek.isAllreadyWithDetails) {
                String jsonGeek = new Gson().toJson(geek);
                FragmentArgs.setFragmentArguments(frGeek, "Geek", jsonGeek);
                // True only when both the geek and this adapter are marked remote.
                FragmentArgs.setFragmentArguments(frGeek, "IsWorkOptionRemote", geek.isRemote && isRemote);
            }
        }

        return frGeek;
    }

    @Override
    public int getCount() {
        return geeks == null ? 0 : geeks.size();
    }
}
