/*
 * Operations that a drawer-hosted fragment offers for its child fragment stack, the drawer button
 * and back handling. DrawerFragmentBase implements it.
 */
package com.cyrelor.utils;

import android.support.v4.app.Fragment;

public interface IDrawerFragment {

	void onDrawerButtonPressed();

	public void AddFragment(final Fragment fragment,
                            final String tag, final boolean addToBackStack);

	public void ReplaceFragment(final Fragment fragment,
                                final String tag);

    public boolean onBackPressed();

    public boolean removeTopFragment();

}
