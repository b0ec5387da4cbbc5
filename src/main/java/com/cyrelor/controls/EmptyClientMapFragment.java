/*
 * Gives the empty map screen a client action bar built in code. Its left button asks the nearest
 * IDrawerFragment parent to handle the drawer, and its right button does nothing.
 */
package com.cyrelor.controls;

import android.content.Context;
import android.view.View;

import com.cyrelor.utils.IDrawerFragment;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.map.EmptyMapFragment;

public class EmptyClientMapFragment extends EmptyMapFragment {

	@Override
	protected View getActionBar(Context context) {
		SWAGClientActionBar actionBar;
		actionBar = new SWAGClientActionBar(context, null);
		actionBar.container = new IActionBarContainer() {

			@Override
			public void onRightButtonClicked() {
			}

			@Override
			public void onLeftButtonClicked() {
				IDrawerFragment container = getParent(IDrawerFragment.class);
				// Without an IDrawerFragment parent the left button does nothing.
				if (container != null)
					container.onDrawerButtonPressed();
			}
		};
		return actionBar;
	}

}
