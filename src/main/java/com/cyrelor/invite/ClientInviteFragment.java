/*
 * Client-side invite screen that plugs the shared invite fragment into this app's layout, action
 * bar and application context.
 */
package com.cyrelor.invite;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyrelor.R;
import com.cyrelor.SWAGApp;
import com.cyrelor.utils.controls.actionbar.SWAGActionBar;
import com.cyrelor.utils.controls.invite.AbstractInviteFragment;

public class ClientInviteFragment extends AbstractInviteFragment {
	public static final String TAG = "ClientInviteFragment";
	
	@Override
	public Context getContext(){
		return SWAGApp.Instance;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        // The action bar is found and pointed back at this fragment before the base class's setup
        // runs.
        actionBar = (SWAGActionBar) view.findViewById(R.id.action_bar);
        actionBar.container = this;
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public int getIdLayout(){
		return R.layout.invite_fragment;
	}
}
