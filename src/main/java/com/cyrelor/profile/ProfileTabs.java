/*
 * Hosts two profile tabs, ProfileDrawerFragment and ProfileChangePassword, in a FragmentTabHost
 * with icon-only indicators. It forwards the shared action bar's buttons to whichever child
 * fragment is current. Tab clicks are intercepted: in Edit mode with pending changes, reported by
 * this fragment's flag or by a child implementing EditChanges, an alert is shown instead of
 * switching. setMode reconfigures the action bar for View or Edit, and a tab-change listener hides
 * the right button on the second tab.
 */
package com.cyrelor.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.cyrelor.R;
import com.cyrelor.utils.DrawerFragmentBase;
import com.cyrelor.utils.SWAGLogger;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.controls.profile.ProfileChangePassword;

public class ProfileTabs extends DrawerFragmentBase implements IActionBarContainer
{
	public static final String	TAG	= "ProfileTabs";

	public ProfileTabs()
	{
		super();
	}

	public enum ProfileFragmentMode
	{
		View,
		Edit;
	}

	protected ProfileFragmentMode	mode	= ProfileFragmentMode.View;
	protected boolean				hasChanges = false;

	SWAGActionBar					actionBar;

	FragmentTabHost profileTabHost;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.spinner_item_geek_profile, container, false);

		profileTabHost = (FragmentTabHost) view.findViewById(R.id.go_to_my_location2);
		profileTabHost.setup(getActivity(), getChildFragmentManager(), R.id.confirmation_remote_layout);

		// The empty label leaves only the drawable on each indicator; passing null means the tab
		// fragments get no arguments.
		profileTabHost.addTab(
				profileTabHost.newTabSpec("tab1").setIndicator("", ContextCompat.getDrawable(getActivity(), R.drawable.progress_indeterminate_horizontal_yellow)),
				ProfileDrawerFragment.class, null);

		profileTabHost.addTab(
				profileTabHost.newTabSpec("tab2").setIndicator("", ContextCompat.getDrawable(getActivity(), R.drawable.progress_horizontal_yellow)),
				ProfileChangePassword.class, null);


		// Replacing the tab widget child's click listener overrides the host's built-in switching,
		// so tabs change only through setCurrentTab here. Indices 0 and 1 follow the order the
		// tabs were added.
		profileTabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// For example, in Edit mode with a child reporting changes, the dialog appears and
				// the current tab stays selected; in View mode the click always switches.
				if (mode == ProfileFragmentMode.Edit && hasChanges()) {
					dialog();
				} else {
					profileTabHost.setCurrentTab(0);
				}
			}
		});

		profileTabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mode == ProfileFragmentMode.Edit && hasChanges()) {
					dialog();
				} else {
					profileTabHost.setCurrentTab(1);
				}
			}

		});

		profileTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId)
			{
				// actionBar is assigned in onViewCreated, before any tab change can fire this.
				// INVISIBLE hides the button but keeps its space in the layout.
				if("tab2".contentEquals(tabId)){
					actionBar.setRightButtonVisibility(View.INVISIBLE);
				} else {
					actionBar.setRightButtonVisibility(View.VISIBLE);
				}

			}
		});

		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Unlike the skills screens, super.onViewCreated runs first here and the action bar is
		// looked up afterwards.
		actionBar = (SWAGActionBar) view.findViewById(R.id.action_bar);
		actionBar.container = this;
		actionBar.setRightButtonText(R.string.profile_accoutn_info);
		actionBar.setRightButtonVisibility(View.VISIBLE);
	}

	public boolean hasChanges(){
		// FragmentTabHost tags each tab's fragment with its tab spec tag, so this finds the
		// current child. The result is this fragment's flag ORed with the child's answer when the
		// child implements EditChanges.
		Fragment fr = getChildFragmentManager().findFragmentByTag(profileTabHost.getCurrentTabTag());
		if(fr != null && fr instanceof EditChanges) {
			return hasChanges || ((EditChanges) fr).hasChanges();
		}
		
		return hasChanges;
	}
	
	/**
	 * The OK handler is empty, so closing the alert simply leaves the user on the current tab.
	 */
	void dialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.not_for_me)
		.setMessage(R.string.would_you_mind_helping)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.create().show();
	}
	
	@Override
	public void onLeftButtonClicked()
	{
		// Requires the current tab's fragment to exist and implement IActionBarContainer,
		// otherwise the cast or the call throws.
		IActionBarContainer f = (IActionBarContainer)getChildFragmentManager().findFragmentByTag(profileTabHost.getCurrentTabTag());
		f.onLeftButtonClicked();
	}

	@Override
	public void onRightButtonClicked()
	{
		Fragment f;
		SWAGLogger.LogDebug("ProfileDrawerFragment : onRightButtonClicked() mode = "+mode);
		// A missing child is skipped, but a present child must still implement IActionBarContainer
		// for the cast to succeed.
		if((f = getChildFragmentManager().findFragmentByTag(profileTabHost.getCurrentTabTag())) != null){
			IActionBarContainer c= (IActionBarContainer)f;
			c.onRightButtonClicked();
		}
	}

	/**
	 * Only updates the stored mode and the action bar; View shows the drawer button and hides the
	 * left one, while Edit hides the drawer and shows the left button with its own text.
	 */
	protected void setMode(final ProfileFragmentMode mode)
	{
		this.mode = mode;
		SWAGLogger.LogDebug("ProfileDrawerFragment : setMode mode = "+mode);
		switch (mode)
		{
			case View:

				actionBar.setDrawerButtonVisible(true);
				actionBar.setLeftButtonVisible(View.GONE);
				actionBar.setRightButtonVisibility(View.VISIBLE);
				actionBar.setRightButtonText(R.string.profile_accoutn_info);

				break;

			case Edit:

				actionBar.setDrawerButtonVisible(false);
				actionBar.setLeftButtonVisible(View.VISIBLE);
				actionBar.setLeftButtonText(R.string.time_to_respond_);
				actionBar.setRightButtonVisibility(View.VISIBLE);
				actionBar.setRightButtonText(R.string.profile_caps);

				break;
		}
	}

	/**
	 * Child tabs implement this so hasChanges can ask them about unsaved edits before a tab
	 * switch.
	 */
	public interface EditChanges {
		boolean hasChanges();
	}
	
}
