package com.cyrelor.utils.controls.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyrelor.utils.FragmentBase;

/**
 * Special fragment implementation to preserve view state before some call to
 * web service completes.
 */
public abstract class EmptyMapFragment extends FragmentBase {
    /**
     * Creates simple view with action bar and progress bar.
     * @param inflater Layout inflater
     * @param container Container into which view should be drawn
     * @param savedInstanceState Helper parameter required to restore objects state if so
     * @return New view
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The action bar goes on top, and the progress area below takes the rest of the height.
		LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

		// The subclass supplies the bar, so the placeholder keeps the same top bar as the screen
		// it temporarily replaces.
		ll.addView(getActionBar(getActivity()));

		LinearLayout llProgress = new LinearLayout(getActivity());
        llProgress.setOrientation(LinearLayout.VERTICAL);

		ProgressBar pb = new ProgressBar(getActivity());
		llProgress.addView(pb);
		llProgress.setGravity(android.view.Gravity.CENTER);
		// MATCH_PARENT together with CENTER gravity centres the spinner in the space under the
		// action bar.
		ll.addView(llProgress, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return ll;
	}
	
	/**
	 * Returns action bar for fragment.
	 * @param context Context used to create view
	 * @return Action bar for fragment
	 */
	protected abstract View getActionBar(Context context);
}
