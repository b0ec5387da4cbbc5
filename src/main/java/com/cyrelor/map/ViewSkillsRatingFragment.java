/*
 * Shows the pending request's skills and certifications in a full-screen, frameless dialog with
 * two tabs. Each tab is a static ListFragment that reads the pending request from the app-wide
 * request manager when its view is created. It copies the matching list, links parents and expands
 * every entry, then hands the result to a ViewSkillsAdapter. The close button dismisses the
 * dialog, and the action bar's drawer and left buttons are hidden.
 */
package com.cyrelor.map;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.utils.controls.actionbar.IActionBarContainer;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.entities.GeekSkillCert;
import com.cyrelor.utils.entities.Request;
import com.cyrelor.utils.skillscertsadapter.GeekSkillsCertsListAdapter;
import com.cyrelor.utils.skillscertsadapter.ViewSkillsAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewSkillsRatingFragment extends DialogFragment implements IActionBarContainer
{
	public static final String TAG = ViewSkillsRatingFragment.class.getSimpleName();
	
	public ViewSkillsRatingFragment() {
        // Empty constructor required for DialogFragment
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set in onCreate, before the dialog is built, for the frameless Holo
		// Light look to apply.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Taps outside the dialog do not cancel it; the close button wired in onCreateView calls
		// dismiss().
		dialog.setCanceledOnTouchOutside(false);
		// requestWindowFeature has to be called before the dialog's content is set, which is why
		// it happens here and not in onCreateView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.view_skills_rating_fragment, container, false);
		
		FragmentTabHost tabHost = (FragmentTabHost) view.findViewById(R.id.profile_tabs);
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

		// Both tabs are added unconditionally, even when a list is empty; the arguments are passed
		// on, but the tabs take their data from the pending request.
		tabHost.addTab(
			tabHost.newTabSpec("tab1").setIndicator("Skills"), 
			SkillsTab.class,
			getArguments());
		
		tabHost.addTab(
			tabHost.newTabSpec("tab2").setIndicator("Certifications"), 
			CertificationsTab.class,
			getArguments());
		
		view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return view;
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		SWAGActionBar actionBar = (SWAGActionBar) view.findViewById(com.cyrelor.utils.R.id.action_bar);
		// Linking the container sends action bar clicks to this fragment's handlers at the bottom
		// of the class.
		actionBar.container = this;
		actionBar.setDrawerButtonVisible(false);
		actionBar.setLeftButtonVisible(false);
		super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * Tab classes are public static with the default constructor, so FragmentTabHost can
	 * instantiate them from the class alone.
	 */
	public static class SkillsTab extends ListFragment {
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The adapter is installed before super.onCreateView builds the default list view;
			// ListFragment keeps it and binds it once the list exists.
			GeekSkillsCertsListAdapter adapter = new ViewSkillsAdapter(getActivity());
			adapter.setSkillsCerts(provideSkills());
			setListAdapter(adapter);
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		private List<GeekSkillCert> provideSkills() {

            Request currentRequest = SWAGApp.Instance.RequestManager.getPendingRequest();
            // ArrayList.clone is a shallow copy, so reordering or resizing this list leaves the
            // request's list alone, but the GeekSkillCert objects are shared with the request.
            ArrayList<GeekSkillCert> skills = (ArrayList<GeekSkillCert>) currentRequest.Skills.clone();

			// setParents runs before expandAll; an empty list is replaced by a new empty list so
			// the adapter never receives the original.
			if (skills != null && !skills.isEmpty()) {
				GeekSkillCert.setParents(skills);
				GeekSkillCert.expandAll(skills);
			} else {
				skills = new ArrayList<GeekSkillCert>();
			}
			return skills;
		}
		
	}
	
	public static class CertificationsTab extends ListFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			GeekSkillsCertsListAdapter adapter = new ViewSkillsAdapter(getActivity());
			adapter.setSkillsCerts(provideCertifications());
			setListAdapter(adapter);
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		private List<GeekSkillCert> provideCertifications() {

            Request currentRequest = SWAGApp.Instance.RequestManager.getPendingRequest();

            // Same steps as provideSkills, applied to the request's Certificates list.
            ArrayList<GeekSkillCert> skillsList = (ArrayList<GeekSkillCert>) currentRequest.Certificates.clone();

			if (skillsList != null && !skillsList.isEmpty()) {
				GeekSkillCert.setParents(skillsList);
				GeekSkillCert.expandAll(skillsList);
			} else {
				skillsList = new ArrayList<GeekSkillCert>();
			}

			return skillsList;
		}
		
	}

	@Override
	public void onLeftButtonClicked() {
		// The left button goes back through the activity, not through dismiss().
		getActivity().onBackPressed();
	}

	@Override
	public void onRightButtonClicked() {
	}
	
}
